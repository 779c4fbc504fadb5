/*
 * Shows a contact screen with four touch targets. The top bar closes it, the contact button opens
 * an email composer prefilled with device and account details, the review button shows a rating
 * dialog, and the support button opens a support web page. onCreate only styles the navigation bar
 * and sets the layout; onResume attaches all listeners and applies the Roboto font to the content
 * view. When a lifecycle step throws, it shows a generic error dialog and reports the error to App
 * Center.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.androidsx.rateme.RateMeDialog;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.FontUtils;
import com.norvirel.Helpers.Settings.UserSettingsManager;
import com.norvirel.Helpers.Subscription.BuyManager;
import com.norvirel.R;

import java.util.List;

public class ContactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // setNavigationBarColor exists from Lollipop on, and the color only takes effect with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the flag is added first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setNavigationBarColor(getResources().getColor(R.color.navbar_color_dark));
            }

            setContentView(R.layout.activity_contact);
        }
        catch (Exception ex) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.UnkownErrorDescription) + ex.getMessage())
                    .setTitle(R.string.UnkownErrorTitle)
                    .setCancelable(true)
                    .show();

            Crashes.trackError(ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            RelativeLayout topbar = findViewById(R.id.topbar);
            RelativeLayout contactButton = this.findViewById(R.id.contactbutton);
            RelativeLayout reviewButton = this.findViewById(R.id.reviewbutton);
            RelativeLayout supportButton = this.findViewById(R.id.supportbutton);

            // Each listener reacts only on ACTION_UP and returns true, so the view keeps receiving
            // the gesture after the down event. Inside these lambdas, this is the activity itself,
            // unlike in an anonymous class.
            final Activity activity = this;

            topbar.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    activity.finish();
                }

                return true;
            });

            contactButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The leading blank lines leave room at the top of the body for the user's own
                    // text above the device details.
                    String message = "\n\n\n\n\n\n\n\n\n\n\n";
                    message += "TOESTEL INFORMATIE:\n";
                    message += "Platform: " + "Android " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")" + "\n";
                    message += "App versie: " + "3.3.0" + "\n";
                    // The body lists the SDK level with its release name, a fixed app version
                    // string, the unique user id and, when purchases exist, an order id.
                    message += "Gebruikerskenmerk: " + UserSettingsManager.INSTANCE.GetUniqueUserId(this) + "\n";

                    List<Purchase> iabPurchases = BuyManager.INSTANCE.GetPurchases();
                    // A null or empty list adds no subscription line. Otherwise the last entry is
                    // used, so with three purchases the entry at index 2 supplies the order id; no
                    // newline follows it because it is the final line.
                    if (iabPurchases != null && iabPurchases.size() > 0)
                    {
                        int latestIndex = iabPurchases.size() - 1;
                        Purchase latestPurchase = iabPurchases.get(latestIndex);
                        message += "Abonnement: " + latestPurchase.getOrderId();
                    }

                    Intent email = new Intent(Intent.ACTION_SEND);
                    // The wildcard type, shown through a chooser, lets the user pick any app that
                    // accepts ACTION_SEND.
                    email.setType("*/*");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{Constants.Email});
                    email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                    email.putExtra(Intent.EXTRA_TEXT, message);

                    try {
                        //start email intent
                        startActivity(Intent.createChooser(email, getString(R.string.email_send)));
                    }
                    catch (ActivityNotFoundException ex) {
                        // If starting the chooser throws ActivityNotFoundException, a short toast
                        // with the email_noclient text is shown instead and the screen stays open.
                        Toast.makeText(activity, getText(R.string.email_noclient), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            });

            reviewButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // The rating dialog is colored to the app's palette and shows the launcher
                        // icon and a share button. It offers feedback by email to the same address
                        // the contact button uses.
                        RateMeDialog.Builder builder = new RateMeDialog.Builder(this.getPackageName(),"Waterway Charts")
                                .setHeaderBackgroundColor(Color.parseColor("#266DA1"))
                                .setBodyBackgroundColor(Color.parseColor("#FFFFFF"))
                                .setBodyTextColor(Color.parseColor("#002E4F"))
                                .setRateButtonBackgroundColor(Color.parseColor("#266DA1"))
                                .setRateButtonPressedBackgroundColor(Color.parseColor("#FFFFFF"))
                                .enableFeedbackByEmail(Constants.Email)
                                .showAppIcon(R.drawable.ic_launcher)
                                .setShowShareButton(true);

                        RateMeDialog d = builder.build();

                        // Shown through the platform fragment manager under a fixed tag.
                        d.show(this.getFragmentManager(), "plain-dialog");
                    }
                    catch (Exception ex) {
                        // Failures here are only reported to App Center, with no dialog, and the
                        // screen is left as it was.
                        Crashes.trackError(ex);
                    }
                }

                return true;
            });

            supportButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // Opens the page in whatever app handles ACTION_VIEW for that address; any
                        // exception, including a missing handler, is only reported.
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.charts.example/android/ondersteuning/"));
                    startActivity(browser);
                } catch (Exception ex) {
                    Crashes.trackError(ex);
                }
                }

                return true;
            });

            // Applied after the listeners are attached, on every resume, to the whole content
            // view.
            FontUtils.SetRobotoTypeFaceToView(this, getWindow().getDecorView().findViewById(android.R.id.content));
        }
        catch (Exception ex) {
            // Unlike the dialog in onCreate, this one omits the exception message.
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
            // onPause and onStop only forward to the superclass, wrapped in the same
            // dialog-and-report handling.
            super.onPause();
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
    public void onStop() {
        try {
            super.onStop();
        } catch (Exception ex) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle)
                    .setCancelable(true)
                    .show();

            Crashes.trackError(ex);
        }
    }
}
