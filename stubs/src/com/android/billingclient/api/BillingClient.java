// Stand-in for Google Play Billing (com.android.billingclient.api, 3.x subset): answers unpaid
// (connection OK, no SKU details, no purchases, purchases fail) unless a test changes it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // Test hooks (not in the real library; nothing in src/main calls them). Default: unpaid.
    private static List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static List<Purchase> testPurchases = new ArrayList<>();
    private static int testLaunchCode = BillingResponseCode.BILLING_UNAVAILABLE;
    private static List<Purchase> testLaunchPurchases;

    public static void setTestSkuDetails(List<SkuDetails> details) { testSkuDetails = new ArrayList<>(details); }
    public static void setTestPurchases(List<Purchase> purchases) { testPurchases = new ArrayList<>(purchases); }
    public static void setTestLaunchResult(int responseCode, List<Purchase> purchases) {
        testLaunchCode = responseCode;
        testLaunchPurchases = purchases;
    }
    public static void resetTestState() {
        setTestSkuDetails(new ArrayList<>());
        setTestPurchases(new ArrayList<>());
        setTestLaunchResult(BillingResponseCode.BILLING_UNAVAILABLE, null);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() { }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() { ready = false; }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : testSkuDetails)
            if (params.getSkusList().contains(details.getSku())) found.add(details);
        BillingResult res = ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        post(() -> responseListener.onSkuDetailsResponse(res, ready ? found : null));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(testPurchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean found = false;
        for (Purchase purchase : testPurchases)
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) found = purchase.acknowledge();
        BillingResult res = result(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        post(() -> responseListener.onAcknowledgePurchaseResponse(res));
    }

    // Failures are also reported to the PurchasesUpdatedListener, as the real library does.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = ready ? testLaunchCode : BillingResponseCode.SERVICE_DISCONNECTED;
        BillingResult res = result(code, code == BillingResponseCode.BILLING_UNAVAILABLE ? "Billing is unavailable (stand-in)" : "");
        List<Purchase> bought = code == BillingResponseCode.OK ? testLaunchPurchases : null;
        if (bought != null) testPurchases.addAll(bought);
        post(() -> listener.onPurchasesUpdated(res, bought));
        return res;
    }
}
