// Stand-in for Google Play Billing (com.android.billingclient.api, 3.x subset): answers unpaid
// (connection OK, no SKU details, no purchases, purchases fail) unless a test changes it.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() { return responseCode; }
    public String getDebugMessage() { return debugMessage; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int code) { result.responseCode = code; return this; }
        public Builder setDebugMessage(String message) { result.debugMessage = message; return this; }
        public BillingResult build() { return result; }
    }
}
