// Stand-in for Google Play Billing (com.android.billingclient.api, 3.x subset): answers unpaid
// (connection OK, no SKU details, no purchases, purchases fail) unless a test changes it.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
