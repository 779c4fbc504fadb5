/*
 * Drives the contact screen under Robolectric against the stub server and checks what each button
 * starts. The mail helper taps the contact button and unwraps the chooser to get the email body.
 * That body is checked first for device details, then again once a fake purchase has reached the
 * buy manager and an order line should appear. Other tests cover the review dialog, the support
 * page, closing by the top bar, and the rating thresholds, which are seeded before the map screen
 * starts. Billing test state is global, so it is reset after each test.
 */
package com.norvirel.Views;

import static com.norvirel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norvirel.Constants;
import com.norvirel.Helpers.Settings.UserSettingsManager;
import com.norvirel.Helpers.Subscription.BuyManager;
import com.norvirel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private ContactActivity contact;

    @Before
    public void setUp() {
        Server();
        contact = Robolectric.setupActivity(ContactActivity.class);
    }

    @After
    public void tearDown() { BillingClient.resetTestState(); }

    /**
     * Each call consumes one started intent, so it must follow a fresh tap; it checks the
     * recipient against Constants.Email and returns the mail's EXTRA_TEXT.
     */
    private String Mail() {
        Tap(contact.findViewById(R.id.contactbutton));
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{Constants.Email}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void mailCarriesDeviceDetailsAndOrderId() throws Exception {
        String text = Mail();
        assertTrue(text.contains("Android " + Build.VERSION.SDK_INT));
        assertTrue(text.contains("3.3.0"));
        assertTrue(text.contains(UserSettingsManager.INSTANCE.GetUniqueUserId(contact)));
        // Before any purchase is known, the body carries no subscription line.
        assertFalse(text.contains("Abonnement"));

        // MapActivity initialises the billing side on start.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"orderId\":\"GPA.42\"}", "")));
        BuyManager.INSTANCE.Init(App());
        // Init delivers purchases asynchronously, so the second mail is built only once the buy
        // manager reports one.
        WaitFor(() -> !BuyManager.INSTANCE.GetPurchases().isEmpty());
        assertTrue(Mail().contains("Abonnement: GPA.42"));
    }

    @Test
    public void reviewSupportAndTopBar() {
        Tap(contact.findViewById(R.id.reviewbutton));
        // Gives the dialog fragment time to be attached before it is looked up by its tag.
        Idle(100);
        DialogFragment rate = (DialogFragment) contact.getFragmentManager().findFragmentByTag("plain-dialog");
        assertTrue(rate.getDialog().isShowing());

        Tap(contact.findViewById(R.id.supportbutton));
        Intent page = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.charts.example/android/ondersteuning/", page.getDataString());

        Tap(contact.findViewById(R.id.topbar));
        assertTrue(contact.isFinishing());
    }

    // MapActivity asks for a rating from the 7th launch once 30 days have passed since install, not before.
    @Test
    public void rateMePromptOnMapStartAfterThresholds() {
        // One day in milliseconds. The first case is one hour short of 30 days, the second has one
        // launch too few, and only the third meets both thresholds.
        long day = 24L * 3600 * 1000;
        assertFalse(RateOnMapStart(30 * day - 3600000, 6));
        assertFalse(RateOnMapStart(30 * day, 5));
        assertTrue(RateOnMapStart(30 * day, 6));
    }

    private boolean RateOnMapStart(long installedAgo, int launches) {
        // Seeds the counters directly, so the install time lies installedAgo milliseconds in the
        // past; commit writes synchronously before the map starts.
        App().getSharedPreferences("androidsx_rate_me", Context.MODE_PRIVATE).edit()
                .putLong("rateme_install_date", System.currentTimeMillis() - installedAgo)
                .putInt("rateme_launch_times", launches).commit();
        MapActivity map = StartMap().get();
        return map.getFragmentManager().findFragmentByTag("plain-dialog") != null;
    }
}
