// Stand-in for Google Play Billing (com.android.billingclient.api, 3.x subset): answers unpaid
// (connection OK, no SKU details, no purchases, purchases fail) unless a test changes it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Built from the store's JSON, e.g. {"productId":"subscription_year","type":"subs","price":"€ 9,99"}. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException { json = new JSONObject(jsonSkuDetails); }

    public String getSku() { return json.optString("productId"); }
    public String getPrice() { return json.optString("price"); }
}
