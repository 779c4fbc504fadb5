/*
 * Checks the sync MapActivity runs at start: it reads icons, properties and points of interest
 * from the StubServer into sync.db, then on a later start asks only for changes since the stored
 * modification dates. Each start's requests are sliced from the server's log using its size before
 * that start, so only that start's calls are compared. Db and Count open the database file
 * directly, and Count closes it after each query.
 */
package com.norvirel.Helpers.Sync;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;

import com.norvirel.Constants;
import com.norvirel.R;
import com.norvirel.TestSupport;
import com.norvirel.Views.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    @Before
    public void setUp() { TestSupport.Server(); }

    private static SQLiteDatabase Db() {
        return SQLiteDatabase.openDatabase(TestSupport.App().getDatabasePath("sync.db").getPath(), null, 0);
    }

    /**
     * where is appended as is after FROM, so it takes a table name optionally followed by a WHERE
     * clause.
     */
    private static long Count(String where) {
        SQLiteDatabase db = Db();
        try { return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + where, null); } finally { db.close(); }
    }

    @Test
    public void mapStartSyncsPagesThenOnlyChanges() {
        int before = TestSupport.Server.requests().size();
        MapActivity map = TestSupport.StartMap().get();
        List<String> first = TestSupport.Server.requests().subList(before, TestSupport.Server.requests().size());

        // Two icon requests, from 0 and from 1002, show that more than one page is read on a first
        // start.
        assertTrue(first.containsAll(List.of("GET /api/sync/Android/icons/0", "GET /api/sync/Android/icons/1002",
                "GET /api/sync/Android/properties/2002", "GET /api/sync/Android/pointsofinterest/3002")));
        assertEquals(3, Count("Icons"));
        assertEquals(3, Count("Properties"));
        assertEquals(3, Count("PointsOfInterests"));
        assertEquals(2, Count("PointsOfInterests WHERE until = 4102444800"));
        // A finished sync must hide the spinner and clear the global syncing flag that StartMap
        // also waits on.
        assertEquals(View.GONE, map.findViewById(R.id.spinner).getVisibility());
        assertFalse(Constants.IsSyncingPointsOfInterests);

        // A point the server has since deleted: the next run asks from the stored date and removes it.
        SQLiteDatabase db = Db();
        // Row id 4 is inserted directly, and the stored modification date of 3003 makes the next
        // start ask for changes from there.
        db.execSQL("INSERT INTO PointsOfInterests (id, lat, lon, [from], until, deleted, icon) VALUES (4, 52.39, 4.9, 0, 0, 0, 'bridge')");
        db.close();
        PreferenceManager.getDefaultSharedPreferences(map).edit().putLong("lastmodificationdate_PointsOfInterests", 3003).commit();
        before = TestSupport.Server.requests().size();
        TestSupport.StartMap();
        List<String> next = TestSupport.Server.requests().subList(before, TestSupport.Server.requests().size());

        assertTrue(next.containsAll(List.of("GET /api/sync/Android/icons/1003", "GET /api/sync/Android/properties/2004",
                "GET /api/sync/Android/pointsofinterest/3003")));
        // Exactly three sync requests means each kind is asked once, from its stored date, with no
        // paging from 0.
        assertEquals(3, next.stream().filter(r -> r.contains("/api/sync/")).count());
        // After the change sync, row 4 must be gone from the table.
        assertEquals(0, Count("PointsOfInterests WHERE id = 4"));
    }
}
