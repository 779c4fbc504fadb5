/*
 * Drives the yearly subscription purchase through Play Billing for one listener at a time. Init
 * builds a single BillingClient and connects it. Once it is connected and a listener is set,
 * LoadPrices queries the subscription's details, keeps them for the purchase flow and reports the
 * price. StartPurchase launches the billing flow from the last Activity passed to Init. The
 * outcome returns through OnPurchasesUpdated, which acknowledges completed purchases, stores the
 * expiry through SubscriptionManager and tells the listener. Purchase failures reach the listener
 * as a BuyResponseStatus through Fail, while a failed price query stays silent.
 */
package com.norvirel.Helpers.Subscription;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The yearly subscription in Play Billing: its price, the purchase flow and the current purchases. */
public enum BuyManager {
    INSTANCE;

    static final String SUBSCRIPTION_SKU = "subscription_year";

    private BillingClient _client;
    /**
     * True from startConnection until the setup callback or a disconnect, so repeated Init calls
     * do not start a second connection.
     */
    private boolean _connecting;
    private Context _context;
    /**
     * Weak, so the singleton does not hold an Activity alive. It starts empty, so StartPurchase
     * fails until an Activity has been passed to Init.
     */
    private WeakReference<Activity> _activity = new WeakReference<>(null);
    private IBuyListener _listener;
    /**
     * Details from the last successful price query. While this is null, StartPurchase builds the
     * flow params without details.
     */
    private SkuDetails _skuDetails;

    // Builds the client once and (re)connects it; an Activity context is kept for the purchase flow.
    public void Init(Context ctx) {
        // A non-Activity context leaves the earlier Activity in place.
        if (ctx instanceof Activity) _activity = new WeakReference<>((Activity) ctx);
        // Only the application context is kept strongly; the Activity is reachable solely through
        // the weak reference.
        _context = ctx.getApplicationContext();
        if (_client == null)
            _client = BillingClient.newBuilder(_context).setListener(this::OnPurchasesUpdated).enablePendingPurchases().build();
        // A ready or connecting client needs nothing more, so Init can be called any number of
        // times.
        if (_client.isReady() || _connecting) return;
        _connecting = true;
        _client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                _connecting = false;
                // Prices load here only when someone listens; otherwise a later LoadPrices call
                // fetches them.
                if (result.getResponseCode() == BillingResponseCode.OK && _listener != null) LoadPrices();
            }

            @Override
            public void onBillingServiceDisconnected() {
                _connecting = false; // the next Init, LoadPrices or StartPurchase reconnects
            }
        });
    }

    /**
     * Holds one listener; a second call replaces the first.
     */
    public void StartListening(IBuyListener listener) { _listener = listener; }

    public void StopListening() { _listener = null; }

    public void LoadPrices() {
        // While connecting, the connection callback loads the prices.
        if (!Connect() || !_client.isReady()) return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SUBSCRIPTION_SKU)).setType(BillingClient.SkuType.SUBS).build();
        _client.querySkuDetailsAsync(params, (result, details) -> {
            // A failed query returns without a report and keeps any earlier details.
            if (result.getResponseCode() != BillingResponseCode.OK || details == null) return;
            for (SkuDetails sku : details)
                if (SUBSCRIPTION_SKU.equals(sku.getSku())) {
                    _skuDetails = sku;
                    if (_listener != null) _listener.onPriceUpdate(sku.getPrice());
                }
        });
    }

    public void StartPurchase() {
        Activity activity = _activity.get();
        // Fails at once when there is no client, the client is still connecting, or the Activity
        // is gone. In the connecting case, Connect has already started the connection for the next
        // attempt.
        if (!Connect() || !_client.isReady() || activity == null) {
            Fail(BuyResponseStatus.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
            return;
        }
        try {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            if (_skuDetails != null) params.setSkuDetails(_skuDetails);
            // The outcome, failures included, arrives through OnPurchasesUpdated.
            _client.launchBillingFlow(activity, params.build());
        } catch (Exception ex) {
            // A throwing launchBillingFlow ends as the general error status.
            Fail(BuyResponseStatus.BILLING_RESPONSE_RESULT_ERROR);
        }
    }

    /**
     * Never returns null: an unready client, a non-OK code or a null list all give an empty list.
     */
    public List<Purchase> GetPurchases() {
        if (_client == null || !_client.isReady()) return Collections.emptyList();
        Purchase.PurchasesResult result = _client.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = result.getPurchasesList();
        return result.getResponseCode() == BillingResponseCode.OK && purchases != null ? purchases : Collections.<Purchase>emptyList();
    }

    // Without Init (BuyModal opened directly) the listener, an Activity, gives the context.
    private boolean Connect() {
        if (_listener instanceof Context) Init((Context) _listener);
        else if (_context != null) Init(_context);
        // True as soon as a client exists, even while it is still connecting, so callers also
        // check isReady.
        return _client != null;
    }

    private void OnPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // Needs OK plus at least one purchase. OK with an empty list falls through to
        // ToStatus(OK), which maps to the general error.
        if (code == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            // Null when no purchase in the list is completed, for example when all are pending.
            Date expiry = PurchaseManager.GetExpiryDate(purchases);
            if (expiry == null) {
                Fail(BuyResponseStatus.IABHELPER_INVALID_CONSUMPTION); // only pending purchases
                return;
            }
            // Play refunds a purchase that is not acknowledged within three days.
            for (Purchase purchase : purchases)
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
                    _client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            ackResult -> { });
            // Stored before the listener hears, so the listener's IsFullVersion check already sees
            // the new date.
            if (_context != null) SubscriptionManager.INSTANCE.SetIsFullVersion(_context, expiry);
            if (_listener != null) _listener.onPurchaseSuccess();
            return;
        }
        Fail(ToStatus(code));
    }

    /**
     * Several service codes collapse into one status. ITEM_ALREADY_OWNED shares the
     * invalid-consumption status with the pending-only case, and unlisted codes, OK included, give
     * the general error.
     */
    private static BuyResponseStatus ToStatus(int code) {
        switch (code) {
            case BillingResponseCode.USER_CANCELED: return BuyResponseStatus.BILLING_RESPONSE_RESULT_USER_CANCELED;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_TIMEOUT: return BuyResponseStatus.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
            case BillingResponseCode.BILLING_UNAVAILABLE: return BuyResponseStatus.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            case BillingResponseCode.ITEM_ALREADY_OWNED: return BuyResponseStatus.IABHELPER_INVALID_CONSUMPTION;
            case BillingResponseCode.ITEM_UNAVAILABLE: return BuyResponseStatus.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
            case BillingResponseCode.DEVELOPER_ERROR: return BuyResponseStatus.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
            default: return BuyResponseStatus.BILLING_RESPONSE_RESULT_ERROR;
        }
    }

    /**
     * Without a listener, the failure is dropped.
     */
    private void Fail(BuyResponseStatus status) {
        if (_listener != null) _listener.onPurchaseFailed(status);
    }
}
