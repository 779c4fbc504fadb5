// Stand-in for Google Play Billing (com.android.billingclient.api, 3.x subset): answers unpaid
// (connection OK, no SKU details, no purchases, purchases fail) unless a test changes it.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails details) { params.skuDetails = details; return this; }
        public BillingFlowParams build() { return params; }
    }
}
