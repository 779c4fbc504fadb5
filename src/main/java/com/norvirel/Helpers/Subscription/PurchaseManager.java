/*
 * Reads the subscription purchases held by Play Billing and reports the resulting expiry date to
 * one listener. RefreshSubscriptionStatus opens its own BillingClient, queries subscriptions once
 * setup finishes, and ends that connection after the setup callback. GetExpiryDate, which
 * BuyManager also uses, turns the newest completed purchase into an expiry one year later. Every
 * result, failure or error passes through Deliver. Deliver posts to the main thread and drops the
 * call when no listener is set by then.
 */
package com.norvirel.Helpers.Subscription;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Reads the subscription purchases from Play Billing and reports the expiry date (a year after purchase,
 * else the stored end date while it lies ahead). */
public enum PurchaseManager {
    INSTANCE;

    /**
     * One listener method, deferred so that Deliver can choose the listener at delivery time.
     */
    private interface Call { void On(IPurchaseListener listener); }

    private IPurchaseListener _listener;

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void StartListening(IPurchaseListener listener) { _listener = listener; }

    public void StopListening() { _listener = null; }

    public void RefreshSubscriptionStatus(Context ctx) {
        try {
            // A short-lived connection of its own; purchases made in the app arrive through BuyManager.
            final BillingClient client = BillingClient.newBuilder(ctx.getApplicationContext())
                    .setListener((result, purchases) -> { /* not used for queries */ })
                    .enablePendingPurchases().build();
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    try {
                        // A failed setup is reported with billing's own debug message.
                        if (result.getResponseCode() != BillingResponseCode.OK) {
                            Deliver(l -> l.onPurchasesNotAvailable(result.getDebugMessage()));
                            return;
                        }
                        // Runs synchronously inside the setup callback, before the finally block
                        // ends the connection.
                        Purchase.PurchasesResult purchases = client.queryPurchases(BillingClient.SkuType.SUBS);
                        if (purchases.getResponseCode() != BillingResponseCode.OK)
                            Deliver(l -> l.onPurchasesNotAvailable(purchases.getBillingResult().getDebugMessage()));
                        else {
                            // No completed purchase: an end date stored from elsewhere (a licence) still counts.
                            Date billed = GetExpiryDate(purchases.getPurchasesList());
                            // There are three cases. A completed purchase gives its expiry. With
                            // no purchase and no full version, the result is null. With no
                            // purchase but a stored end date still ahead, the stored date is used.
                            Date expiry = billed != null || !SubscriptionManager.INSTANCE.IsFullVersion(ctx)
                                    ? billed : SubscriptionManager.INSTANCE.GetSubscriptionEndDate(ctx);
                            Deliver(l -> l.onPurchaseReceived(expiry));
                        }
                    } catch (Exception ex) {
                        // Any exception while querying becomes onError; the finally block still
                        // ends the connection.
                        Deliver(IPurchaseListener::onError);
                    } finally {
                        client.endConnection();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // No endConnection is called on this path.
                    Deliver(l -> l.onPurchasesNotAvailable("Billing service disconnected"));
                }
            });
        } catch (Exception ex) {
            // Building or starting the client failed before any callback.
            Deliver(IPurchaseListener::onError);
        }
    }

    // Purchase time + one year of the latest completed purchase; null when there is none.
    static Date GetExpiryDate(List<Purchase> purchases) {
        // Starts at -1 to mark "none", since purchase times are positive epoch millis.
        long latest = -1;
        if (purchases != null)
            for (Purchase purchase : purchases)
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    latest = Math.max(latest, purchase.getPurchaseTime());
        // An empty list, a null list or only pending purchases give null.
        if (latest < 0) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(latest);
        // Adds a calendar year in the default time zone. A purchase on a leap day therefore
        // expires on the last day of February the next year.
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTime();
    }

    private void Deliver(Call call) {
        // Every result reaches the listener on the main thread. The listener is read when the post
        // runs, so a listener that stopped in between gets nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_listener != null) call.On(_listener);
        });
    }
}
