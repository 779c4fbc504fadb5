/*
 * Drives BuyModal against the StubServer through BillingClient's test hooks: setTestSkuDetails
 * supplies the price, setTestLaunchResult the outcome of the buy flow, and setTestPurchases what
 * billing lists when the modal starts; tearDown resets them. Buy taps the buy button, idles, and
 * returns the message of the latest dialog. Bought builds one subscription purchase with a given
 * purchase time and is also used by AboutActivityTest.
 */
package com.norvirel.Views;

import static com.norvirel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuyModalTest {

    /**
     * 365 days in milliseconds, ignoring leap days; the long literal makes the whole product long,
     * as 31,536,000,000 would overflow int.
     */
    private static final long YEAR = 365L * 24 * 3600 * 1000;
    private BuyModal modal;

    @Before
    public void setUp() { Server(); }

    @After
    public void tearDown() { BillingClient.resetTestState(); }

    private void Start() {
        modal = Robolectric.setupActivity(BuyModal.class);
        Idle(200);
    }

    static List<Purchase> Bought(long time) throws Exception {
        // time becomes purchaseTime, so callers set how old the purchase is, e.g. now minus 2 ×
        // YEAR for one that has run out.
        return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"subscription_year\",\"purchaseToken\":\"t1\",\"purchaseTime\":" + time + "}", ""));
    }

    private String Buy() {
        Tap(modal.findViewById(R.id.buybutton));
        Idle(200);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns an earlier dialog if a tap shows none, so a second
        // Buy in one test only passes when it opens a new dialog.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void priceShownOnlyWhenBillingGivesOne() throws Exception {
        Start();
        // With no SKU details the price label is hidden altogether, not just left empty.
        assertEquals(View.GONE, modal.findViewById(R.id.pricelabel).getVisibility());

        BillingClient.setTestSkuDetails(Collections.singletonList(
                new SkuDetails("{\"productId\":\"subscription_year\",\"price\":\"€ 9,99\"}")));
        // A new modal is built so it reads the SKU details set just before.
        Start();
        TextView price = modal.findViewById(R.id.pricelabel);
        assertEquals(View.VISIBLE, price.getVisibility());
        assertEquals(modal.getString(R.string.buy_price, "€ 9,99"), price.getText().toString());
    }

    @Test
    public void unpaidAndCancelledPurchasesSayWhy() {
        Start();
        // With no launch result set, buying reports that it is unavailable.
        assertEquals(modal.getString(R.string.buy_unavailable), Buy());
        BillingClient.setTestLaunchResult(BillingResponseCode.USER_CANCELED, null);
        assertEquals(modal.getString(R.string.buy_canceled), Buy());
        // Neither failure closes the modal.
        assertFalse(modal.isFinishing());
    }

    @Test
    public void successfulPurchaseUnlocksAndCloses() throws Exception {
        Start();
        List<Purchase> bought = Bought(System.currentTimeMillis());
        BillingClient.setTestLaunchResult(BillingResponseCode.OK, bought);
        // A successful purchase shows no dialog at all.
        assertNull(Buy());
        assertTrue(modal.isFinishing());
        assertTrue(SubscriptionManager.INSTANCE.IsFullVersion(modal));
        // Acknowledgement happens in the background, so it is awaited rather than asserted at
        // once.
        assertTrue(WaitFor(() -> bought.get(0).isAcknowledged()));
    }

    // A missing or past expiry leaves the modal open; a future one stores the full version and closes it.
    @Test
    public void receivedPurchaseClosesOnlyWhenInForce() throws Exception {
        Start();
        assertFalse(modal.isFinishing());
        // Bought two years back; with the one-year term shown in AboutActivityTest the end lies a
        // year in the past, so the modal stays open and no full version is stored.
        BillingClient.setTestPurchases(Bought(System.currentTimeMillis() - 2 * YEAR));
        Start();
        assertFalse(modal.isFinishing());
        assertFalse(SubscriptionManager.INSTANCE.IsFullVersion(modal));

        // Bought now, the end lies ahead, so starting the modal stores the full version and
        // finishes it.
        BillingClient.setTestPurchases(Bought(System.currentTimeMillis()));
        Start();
        assertTrue(modal.isFinishing());
        assertTrue(SubscriptionManager.INSTANCE.IsFullVersion(modal));
    }
}
