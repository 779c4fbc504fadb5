/*
 * Drives AboutActivity against the StubServer and BillingClient's test hooks, whose state tearDown
 * resets after each test. Start builds the activity and idles so its start-up billing and
 * subscription work settles before labels are read; Text and Str compare what a view shows with
 * the activity's string resources. The tests cover the free-version label and the offline error,
 * the end-date label after a purchase made through BuyModal, and the promotion panel opened by
 * repeated taps with its licence check.
 */
package com.norvirel.Views;

import static com.norvirel.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.norvirel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity about;

    @Before
    public void setUp() { Server(); }

    @After
    public void tearDown() { BillingClient.resetTestState(); }

    private void Start() {
        about = Robolectric.setupActivity(AboutActivity.class);
        // 200 ms of idling lets posted start-up work finish; anything slower would still be
        // pending when the test reads labels.
        Idle(200);
    }

    private String Text(int id) { return ((TextView) about.findViewById(id)).getText().toString(); }

    private String Str(int id) { return about.getString(id); }

    @Test
    public void freeUserRefreshesAndIsToldOffline() {
        Start();
        assertEquals(Str(R.string.about_freeversion), Text(R.id.subscriptionbuttonlabel));

        // An online refresh keeps the free label and leaves the error text empty.
        Tap(about.findViewById(R.id.subscriptionbutton));
        Idle(200);
        assertEquals(Str(R.string.about_freeversion), Text(R.id.subscriptionbuttonlabel));
        assertEquals("", Text(R.id.error));

        SetOnline(false);
        Tap(about.findViewById(R.id.subscriptionbutton));
        // Read without idling, so the offline error is set during the tap itself.
        assertEquals(Str(R.string.about_notavailable), Text(R.id.error));
    }

    // Bought in BuyModal, then no longer listed by billing (as for a licence): the refresh that
    // onStart delivers still shows the stored end date.
    @Test
    public void fullVersionUserSeesEndDate() throws Exception {
        // The purchase goes through BuyModal so its end date is stored; waiting for the modal to
        // finish confirms this before billing is told to list no purchases.
        BuyModal modal = Robolectric.setupActivity(BuyModal.class);
        Idle(200);
        long bought = System.currentTimeMillis();
        BillingClient.setTestLaunchResult(BillingResponseCode.OK, BuyModalTest.Bought(bought));
        Tap(modal.findViewById(R.id.buybutton));
        assertTrue(WaitFor(modal::isFinishing));
        BillingClient.setTestPurchases(Collections.emptyList());

        Start();
        // The expected end is one calendar year after the purchase time, shown as day and month
        // only, so the year never appears in the label.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(bought);
        end.add(Calendar.YEAR, 1);
        assertEquals(Str(R.string.about_fullversion) + " (" + Str(R.string.about_until) + " "
                + new SimpleDateFormat("dd-MM", Locale.getDefault()).format(end.getTime()) + ")", Text(R.id.subscriptionbuttonlabel));
    }

    @Test
    public void tenTapsOpenPromotionAndLicenceServerRefuses() {
        Start();
        View panel = about.findViewById(R.id.promotionpanel);
        // Nine taps leave the panel invisible and the tenth shows it, so the threshold is exactly
        // ten taps.
        for (int i = 0; i < 9; i++) Tap(about.findViewById(R.id.subscriptionbutton));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        Tap(about.findViewById(R.id.subscriptionbutton));
        assertEquals(View.VISIBLE, panel.getVisibility());

        View activate = about.findViewById(R.id.promotionButton);
        // With the code field empty the button reports an incorrect licence at once, before any
        // wait.
        Tap(activate);
        assertEquals(Str(R.string.license_incorrect), Text(R.id.licenseError));

        ((EditText) about.findViewById(R.id.promotionEditText)).setText("ABC123");
        Tap(activate);
        // The loading text is set during the tap; WaitFor then waits until the server's reply
        // replaces it with its refusal message.
        assertEquals(Str(R.string.about_loading), Text(R.id.licenseError));
        WaitFor(() -> !Text(R.id.licenseError).equals(Str(R.string.about_loading)));
        assertEquals("Deze licentiecode is niet geldig.", Text(R.id.licenseError));

        SetOnline(false);
        // Offline, the same tap gives the not-available error without waiting.
        Tap(activate);
        assertEquals(Str(R.string.about_notavailable), Text(R.id.licenseError));
    }
}
