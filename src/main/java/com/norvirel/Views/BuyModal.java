/*
 * Presents a purchase screen that lets the user buy the full version through BuyManager, and
 * closes itself once a purchase is confirmed. onCreate sets up the title-less layout and the
 * analytics screen name. onStart registers this activity as a listener with BuyManager and
 * PurchaseManager, then requests prices and, when the user is not yet full version, a subscription
 * refresh; onStop unregisters both. The buy button starts a purchase, and results come back
 * through onPriceUpdate, onPurchaseFailed, onPurchaseSuccess and onPurchaseReceived, which update
 * the price label, show an error dialog or finish the activity.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Frameworks.Utils.FontUtils;
import com.norvirel.Helpers.Subscription.BuyManager;
import com.norvirel.Helpers.Subscription.BuyResponseStatus;
import com.norvirel.Helpers.Subscription.IBuyListener;
import com.norvirel.Helpers.Subscription.IPurchaseListener;
import com.norvirel.Helpers.Subscription.PurchaseManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;

import java.util.Date;

public class BuyModal extends Activity implements IBuyListener, IPurchaseListener {

    /**
     * Firebase client obtained in onCreate; onPurchaseFailed uses it to log failure reasons that
     * have no dedicated message.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Must run before setContentView, since Android rejects window feature requests once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.modal_buy);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, "Kopen", null);
        }
        catch (Exception ex) {
            // The dialog appends the exception message to the generic text, and the same error is
            // also reported to App Center.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.UnkownErrorDescription) + ex.getMessage())
                    .setTitle(R.string.UnkownErrorTitle)
                    .setCancelable(true)
                    .show();

            Crashes.trackError(ex);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            BuyManager.INSTANCE.StartListening(this);

            BuyManager.INSTANCE.LoadPrices();

            PurchaseManager.INSTANCE.StartListening(this);

            // The refresh is requested only for users not already marked full version, so a stored
            // full-version state skips the status check.
            if (!SubscriptionManager.INSTANCE.IsFullVersion(this)) {
                PurchaseManager.INSTANCE.RefreshSubscriptionStatus(this);
            }
        } catch (Exception ex) { }
    }

    @Override
    protected void onResume() {
        try{
            super.onResume();

            FontUtils.SetRobotoTypeFaceToView(this, getWindow().getDecorView().findViewById(android.R.id.content));

            RelativeLayout buyButton = (RelativeLayout) findViewById(R.id.buybutton);
            RelativeLayout cancelButton = (RelativeLayout) this.findViewById(R.id.cancelbutton);

            // Listeners are set on every resume, and each call replaces the previous one.
            // Returning true consumes the whole gesture, so after the down event this view keeps
            // receiving the stream and the purchase starts only on release.
            buyButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        BuyManager.INSTANCE.StartPurchase();
                    }

                    return true;
                }
            });

            // Inside the anonymous listener, this refers to the listener object, so the activity
            // is captured here to call finish.
            final Context ctx = this;

            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((Activity)ctx).finish();
                    }

                    return true;
                }
            });
        }
        catch (Exception ex) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle)
                    .setCancelable(true)
                    .show();

            Crashes.trackError(ex);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception ex) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle)
                    .setCancelable(true)
                    .show();

            Crashes.trackError(ex);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();

            // Pairs with the StartListening calls in onStart, so registration spans only the
            // started period of the activity.
            BuyManager.INSTANCE.StopListening();

            PurchaseManager.INSTANCE.StopListening();
        } catch (Exception ex) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle)
                    .setCancelable(true)
                    .show();

            Crashes.trackError(ex);
        }
    }

    @Override
    public void onPurchaseFailed(BuyResponseStatus reason) {
        String errorDescription;
        // Unavailability and cancellation reasons map to their own string resources, while the
        // pending-consumption case uses a message written inline.
        switch (reason)
        {
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                errorDescription = getString(R.string.buy_unavailable);

                break;

            case BILLING_RESPONSE_RESULT_USER_CANCELED:
            case IABHELPER_USER_CANCELLED:
                errorDescription = getString(R.string.buy_canceled);
                break;

            case IABHELPER_INVALID_CONSUMPTION:
                errorDescription = "U heeft momenteel nog een aankoop lopen welke in behandeling is. Wanneer deze succesvol afgerond is zal het abonnement toegepast worden. Mocht deze mislukken kan het aankoop proces opnieuw gestart worden.";
                break;

            // Only reasons without a dedicated message are reported, to Firebase as a "ga_event"
            // and to App Center as "iap_error". For a reason named X, the Firebase bundle carries
            // action "error_X" and label "X".
            default:
                Bundle bundle = new Bundle();
                bundle.putString("category", "in_app_purchase");
                bundle.putString("action", "error_" + reason.toString());
                bundle.putString("label", reason.toString());
                mFirebaseAnalytics.logEvent("ga_event", bundle);
                Analytics.trackEvent("iap_error");

                errorDescription = getString(R.string.buy_failure);
                break;
        }

        // Every branch ends in this same dialog, so a cancellation also shows a message rather
        // than closing silently.
        new AlertDialog.Builder(this)
                .setMessage(errorDescription)
                .setTitle(R.string.buy_title)
                .setCancelable(true)
                .show();
    }

    @Override
    public void onPurchaseSuccess()
    {
        this.finish();
    }

    @Override
    public void onPriceUpdate(String price) {
        TextView priceLabel = (TextView) findViewById(R.id.pricelabel);

        // The buy_price resource acts as a format string, with the price string substituted as its
        // argument.
        priceLabel.setText(String.format(getResources().getString(R.string.buy_price), price));

        //The label is only shown once its text is set.
        priceLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchaseReceived(Date expiryDate) {
        Date today = new Date();
        // A missing or past expiry leaves the activity open and stores nothing; for example, an
        // expiry of yesterday fails the after(today) test. Only a future expiry is saved through
        // SetIsFullVersion before the activity finishes.
        if (expiryDate != null && expiryDate.after(today))
        {
            SubscriptionManager.INSTANCE.SetIsFullVersion(this, expiryDate);

            this.finish();
        }
    }

    @Override
    public void onError() {

    }

    @Override
    public void onPurchasesNotAvailable(String message) {
        
    }
}
