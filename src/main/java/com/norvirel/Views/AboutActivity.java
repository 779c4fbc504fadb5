/*
 * Shows the about screen with the current subscription state, lets the user refresh the
 * subscription and, after a hidden tap sequence, redeem a promotion code. onStart registers this
 * activity with the license and purchase managers and requests a status refresh; onStop
 * unregisters it, so results reach the listener callbacks only while the screen is visible.
 * onResume wires the touch handlers each time, resetting the tap counter and hiding the promotion
 * panel. The callbacks update the label and message views and store new end dates through the
 * subscription manager, while _isloadinglicense blocks a second activation until a license result
 * arrives.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Frameworks.Utils.FontUtils;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.Subscription.ILicenseListener;
import com.norvirel.Helpers.Subscription.IPurchaseListener;
import com.norvirel.Helpers.Subscription.LicenseManager;
import com.norvirel.Helpers.Subscription.PurchaseManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends Activity implements IPurchaseListener, ILicenseListener
{
    /**
     * Set while an activation is pending so further taps on the promotion button are ignored; both
     * license callbacks clear it.
     */
    private boolean _isloadinglicense = false;
    /**
     * Counts subscription-button taps since the last onResume; the tenth tap reveals the promotion
     * panel.
     */
    private int _buttonClickCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even though it contains a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try
        {
            setContentView(R.layout.activity_about);
        }
        catch ( Exception ex )
        {
            // A layout failure is shown with the exception message and reported to App Center
            // Crashes.
            new AlertDialog.Builder(this).setMessage(getString(R.string.UnkownErrorDescription) + ex.getMessage()).setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError(ex);
        }
    }

    @Override
    public void onStart()
    {
        try
        {
            super.onStart();
            // Listeners are registered before the refresh is requested, so its result can reach
            // onPurchaseReceived or the error callbacks.
            LicenseManager.INSTANCE.StartListening(this);
            PurchaseManager.INSTANCE.StartListening(this);
            PurchaseManager.INSTANCE.RefreshSubscriptionStatus(this);
        }
        catch ( Exception ex )
        {
            Crashes.trackError(ex);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            // Navigation bar colouring needs API 21; older devices keep their default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.navbar_color_dark));
            }

            // Applied on every resume to all text under the content view.
            FontUtils.SetRobotoTypeFaceToView(this, getWindow().getDecorView().findViewById(android.R.id.content));

            final RelativeLayout topbar = (RelativeLayout) findViewById(R.id.topbar);
            final RelativeLayout subscriptionbutton = (RelativeLayout) findViewById(R.id.subscriptionbutton);
            final RelativeLayout promotionbutton = (RelativeLayout) findViewById(R.id.promotionButton);
            final EditText promotionEditText = (EditText) findViewById(R.id.promotionEditText);
            final TextView licensetext = (TextView) findViewById(R.id.licenseError);
            final TextView subscriptionbuttonlabel = (TextView) findViewById(R.id.subscriptionbuttonlabel);
            final TextView error = (TextView) findViewById(R.id.error);

            final LinearLayout promotionpanel = (LinearLayout) findViewById(R.id.promotionpanel);
            // Hidden again on each resume, so the ten-tap unlock must be repeated after leaving
            // the screen.
            promotionpanel.setVisibility(View.INVISIBLE);

            _buttonClickCount = 0;

            if (!SubscriptionManager.INSTANCE.IsFullVersion(this)) {
                subscriptionbuttonlabel.setText(R.string.about_freeversion);
            } else {
                // Shows only day and month, e.g. 31-12 for an end date of 31 December, after the
                // full-version text and the until text.
                String strDate = new SimpleDateFormat("dd-MM", Locale.getDefault()).format(SubscriptionManager.INSTANCE.GetSubscriptionEndDate(this));
                String endsat = getResources().getString(R.string.about_until);
                subscriptionbuttonlabel.setText(String.format("%s (%s %s)", getResources().getString(R.string.about_fullversion), endsat, strDate));
            }

            final AboutActivity activity = this;

            // Lifting a touch anywhere on the top bar closes the screen; returning true consumes
            // the whole gesture.
            topbar.setOnTouchListener( (View v, MotionEvent event) -> {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    activity.finish();
                }

                return true;
            });

            // Acts only on ACTION_UP with no activation pending; an empty code shows the
            // incorrect-license message without contacting the license manager.
            promotionbutton.setOnTouchListener((View v, MotionEvent event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!_isloadinglicense)
                    {
                        if (!NetworkUtils.isOnline(activity))
                        {
                            licensetext.setText(R.string.about_notavailable);
                        }
                        else
                        {
                            if ( !promotionEditText.getText().toString().equals("")) {
                                _isloadinglicense = true;
                                // The result arrives later through OnLicenseFailed or
                                // onLicenseOke, which clear the loading flag.
                                LicenseManager.INSTANCE.ActivateLicense(promotionEditText.getText().toString());
                                licensetext.setText(R.string.about_loading);
                            }
                            else
                            {
                                licensetext.setText(R.string.license_incorrect);
                            }
                        }
                    }
                }

                return true;
            });

            subscriptionbutton.setOnTouchListener((View v, MotionEvent event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    _buttonClickCount++;
                    // The panel appears on the tenth tap and stays visible on later taps.
                    if ( _buttonClickCount >= 10 ) promotionpanel.setVisibility(View.VISIBLE);

                    Date now = new Date();
                    Date subscription_enddate = SubscriptionManager.INSTANCE.GetSubscriptionEndDate(activity);
                    // Refreshes only when there is no end date or it is not after now, so an end
                    // date equal to this instant counts as expired; an active subscription just
                    // increments the counter.
                    if ( subscription_enddate == null || !subscription_enddate.after(now))
                    {
                        if (!NetworkUtils.isOnline(activity))
                        {
                            error.setText(R.string.about_notavailable);
                        }
                        else
                        {
                            //Purchasemanagerlistener will notify with result!
                            PurchaseManager.INSTANCE.RefreshSubscriptionStatus(activity);
                            // Clears an earlier error; the outcome is shown later by the purchase
                            // callbacks.
                            error.setText("");
                        }
                    }
                }

                return true;
            });
        }
        catch (Exception ex)
        {
            new AlertDialog.Builder(this).setMessage(R.string.UnkownErrorDescription).setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError(ex);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Exception ex)
        {
            new AlertDialog.Builder(this).setMessage(R.string.UnkownErrorDescription).setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError(ex);
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            // Pairs with the registration in onStart so callbacks stop once the activity is no
            // longer visible.
            PurchaseManager.INSTANCE.StopListening();
            LicenseManager.INSTANCE.StopListening(this);
        }
        catch (Exception ex)
        {
            new AlertDialog.Builder(this).setMessage(R.string.UnkownErrorDescription).setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError(ex);
        }
    }

    @Override
    public void onPurchasesNotAvailable(String error)
    {
        final TextView error_view = (TextView)findViewById(R.id.error);
        // Both failure callbacks show the same not-available text; the error detail passed in is
        // not displayed.
        error_view.setText(R.string.about_notavailable);
    }

    @Override
    public void onError()
    {
        final TextView error_view = (TextView)findViewById(R.id.error);
        error_view.setText(R.string.about_notavailable);
    }

    @Override
    public void onPurchaseReceived(Date subscriptionenddate)
    {
        final TextView subscriptionbuttonlabel = (TextView) findViewById(R.id.subscriptionbuttonlabel);
        // Stores the received date before updating the label, so later IsFullVersion checks agree
        // with it; a null date shows the free-version label.
        SubscriptionManager.INSTANCE.SetIsFullVersion( this, subscriptionenddate);
        if ( subscriptionenddate == null)
        {
            subscriptionbuttonlabel.setText( R.string.about_freeversion );
        }
        else
        {
            String strDate = new SimpleDateFormat("dd-MM", Locale.getDefault()).format(subscriptionenddate);
            String endsat = getResources().getString(R.string.about_until);
            subscriptionbuttonlabel.setText( String.format( "%s (%s %s)", getResources().getString(R.string.about_fullversion), endsat, strDate ));
        }
    }

    @Override
    public void OnLicenseFailed( String message)
    {
        // Clearing the flag re-enables the promotion button; the message from the license manager
        // is shown as given.
        _isloadinglicense = false;
        final TextView licensemessage = (TextView)findViewById(R.id.licenseError);
        licensemessage.setText(message);
    }

    @Override
    public void onLicenseOke( Date subscriptionEndDate)
    {
        _isloadinglicense = false;
        final EditText promotionEditText = (EditText) findViewById(R.id.promotionEditText);
        final TextView licensemessage = (TextView)findViewById(R.id.licenseError);
        licensemessage.setText("");
        promotionEditText.setText("");

        Date current_subscriptionEndDate = SubscriptionManager.INSTANCE.GetSubscriptionEndDate(this);
        // Stores the license date only if no end date exists or it is later, e.g. a license ending
        // in March does not shorten a subscription ending in June; the inputs are cleared either
        // way.
        if ( current_subscriptionEndDate == null || subscriptionEndDate.after( current_subscriptionEndDate ))
        {
            SubscriptionManager.INSTANCE.SetIsFullVersion(this, subscriptionEndDate);
            onPurchaseReceived(subscriptionEndDate);
        }
    }
}
