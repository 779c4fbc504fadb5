/*
 * Checks that route log rows stored offline are posted to the stub server in bulk once the network
 * returns, and are kept when the server fails. The test toggles the shadow connectivity manager
 * and broadcasts a connectivity change so the map activity reacts. It then watches both the local
 * RouteDBHelper table and the server's request log. The server's row count before each test is
 * saved as a baseline.
 */
package com.norvirel.Views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.norvirel.Constants;
import com.norvirel.R;
import com.norvirel.TestSupport;
import com.norvirel.Helpers.Route.RouteDBHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RouteLogTest {
    ActivityController<MapActivity> controller;
    MapActivity activity;
    RouteDBHelper db;
    ConnectivityManager cm;
    NetworkInfo network;
    int sent;

    @Before
    public void setUp() {
        sent = TestSupport.Server().routeLogRows().size();
        controller = TestSupport.StartMap();
        activity = controller.get();
        db = new RouteDBHelper(activity);
        cm = (ConnectivityManager) activity.getSystemService("connectivity");
        // Kept so Network(true) can restore the original active network.
        network = cm.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        TestSupport.Server.setFailing(false);
        controller.pause().stop().destroy();
    }

    void Network(boolean online) {
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
        // Changing the shadow alone sends no event, so the broadcast is sent by hand.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.Idle(100);
    }

    void Rows(int n) {
        for (int i = 0; i < n; i++) db.Insert(52.37, 4.89, 2, 90, i, "u");
    }

    static long Bulks() {
        return TestSupport.Server.requests().stream().filter(r -> r.equals("POST /api/routelog/bulk")).count();
    }

    @Test
    public void networkReturnSendsRouteLogInBatchesAndShowsOnlineIcons() {
        View help = activity.findViewById(R.id.onlineHelp), journal = activity.findViewById(R.id.onlineJournal);
        Network(false);
        assertEquals("4 4", help.getVisibility() + " " + journal.getVisibility()); // invisible
        Rows(450);
        long bulks = Bulks();

        Network(true);
        assertEquals("0 0", help.getVisibility() + " " + journal.getVisibility()); // visible
        // Waits until the local table returns no row.
        assertTrue(TestSupport.WaitFor(() -> db.Get(1).isEmpty()));
        assertEquals(450, TestSupport.Server.routeLogRows().size() - sent);
        // 450 rows took exactly three bulk posts, so one post carries between 150 and 224 rows.
        assertEquals(bulks + 3, Bulks());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uniqueuserid", "abc").commit();
        TestSupport.Tap(journal);
        // The journal link ends in the user id "abc" followed by one more fixed segment.
        assertEquals(Constants.ServiceUrl + "app/routelog/adm/abc/900150983cd24fb0d6963f7d28e17f72",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void failingServerKeepsTheRows() {
        Rows(3);
        TestSupport.Server.setFailing(true);
        long bulks = Bulks();
        Network(true);
        assertTrue(TestSupport.WaitFor(() -> Bulks() > bulks));
        // Extra idle time lets any retry run; the three rows must still be local, and nothing new
        // may reach the server.
        TestSupport.Idle(300);
        assertEquals(3, db.Get(9).size());
        assertEquals(sent, TestSupport.Server.routeLogRows().size());
    }
}
