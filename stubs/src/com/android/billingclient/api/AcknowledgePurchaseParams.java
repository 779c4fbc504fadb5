// Stand-in for Google Play Billing (com.android.billingclient.api, 3.x subset): answers unpaid
// (connection OK, no SKU details, no purchases, purchases fail) unless a test changes it.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private String purchaseToken;

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) { params.purchaseToken = purchaseToken; return this; }
        public AcknowledgePurchaseParams build() { return params; }
    }
}
