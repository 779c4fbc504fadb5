/*
 * Robolectric tests of the AIS ship symbols and the water-name label on the map screen. Each test
 * starts the test server, stores a subscription end date one day ahead so the map runs as the full
 * version, and opens MapActivity. tearDown runs the activity through pause, stop and destroy.
 * Helpers move the camera, read the ship symbols by reflection, tap with synthetic touches and
 * count server requests by substring. The tests check ship visibility by zoom and settings, a
 * single ship-icon download, the page a tap opens, and the label and signs at the centre.
 */
package com.norvirel.Helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.norvirel.R;
import com.norvirel.TestSupport;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.Views.MapActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AisTest {
    ActivityController<MapActivity> controller;
    MapActivity activity;
    MapboxMap map;

    @Before
    public void setUp() {
        TestSupport.Server();
        // 86400000 ms is 24 hours, so IsFullVersion stays true for the whole test.
        SubscriptionManager.INSTANCE.SetIsFullVersion(TestSupport.App(), new Date(System.currentTimeMillis() + 86400000L));
        controller = TestSupport.StartMap();
        activity = controller.get();
        map = TestSupport.Map(activity);
    }

    @After
    public void tearDown() { controller.pause().stop().destroy(); }

    android.content.SharedPreferences.Editor Prefs() { return PreferenceManager.getDefaultSharedPreferences(activity).edit(); }

    void Move(double lat, double zoom) {
        // Longitude stays at 4.9, so tests vary only latitude and zoom.
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, 4.9)).zoom(zoom).build());
        TestSupport.Idle(1000);
    }

    // The ship symbols (those with a page link) as "page/label ".
    String Ships() throws Exception {
        // Reflection reaches MapActivity's MapViewHelper field and then that helper's private
        // _symbolManager.
        Field f = MapViewHelper.class.getDeclaredField("_symbolManager"), h = MapActivity.class.getDeclaredField("MapViewHelper");
        f.setAccessible(true);
        h.setAccessible(true);
        // Keeps only symbols with data and drops everything up to the last slash. For example,
        // data ending in /244123456 with text Amstelveer gives "244123456/Amstelveer ", and a
        // symbol without text gives "null".
        StringBuilder ships = new StringBuilder();
        ((SymbolManager) f.get(h.get(activity))).getAnnotations().stream().filter(s -> s.getData() != null)
                .forEach(s -> ships.append(s.getData().getAsString().replaceAll(".*/", "")).append("/").append(s.getTextField()).append(" "));
        return ships.toString();
    }

    void Tap(double lat, double lon) {
        PointF p = map.getProjection().toScreenLocation(new LatLng(lat, lon));
        // A down and an up at the same screen point, both at time 0, form a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            TestSupport.MapView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
        // Waits until the progress bar is no longer visible, so any lookup started by the tap has
        // ended.
        TestSupport.WaitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    static long Count(String request) {
        // Counts logged requests whose text contains the substring.
        return TestSupport.Server.requests().stream().filter(r -> r.contains(request)).count();
    }

    @Test
    public void shipsInViewShowWithDownloadedIconAndATapOpensTheirPage() throws Exception {
        // Counts taken before the move, so the assertions compare increases rather than totals.
        long icons = Count("icons/ship"), lookups = Count("mapobject");
        Move(52.379, 16);
        TestSupport.WaitFor(() -> map.getStyle().getImage("ship") != null); // the ship follows its icon
        assertEquals("244123456/Amstelveer ", Ships());
        assertNotNull(map.getStyle().getImage("ship"));
        // The ship icon was fetched exactly once during this test.
        assertEquals(icons + 1, Count("icons/ship"));

        Tap(52.379, 4.9);
        // A tap on the ship opens its page on the server. The unchanged lookup count below shows
        // that no map-object request was made.
        assertEquals(TestSupport.Server.baseUrl() + "ships/244123456", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(lookups, Count("mapobject"));
        Tap(52.3795, 4.8995); // beside the ship: the map object there is looked up
        assertTrue(TestSupport.WaitFor(() -> Count("mapobject") > lookups));
    }

    @Test
    public void ownShipLeftOutHiddenAisAndLowZoomShowNone() throws Exception {
        // Sets the own ship name so that ship is left out, leaving only 244123456.
        Prefs().putString("shipname", "Zuiderzee").commit();
        Move(52.372, 14);
        assertEquals("244123456/null ", Ships()); // no names up to zoom 15
        Prefs().putBoolean("hideais", true).commit();
        Move(52.373, 14);
        assertEquals("", Ships());
        Prefs().putBoolean("hideais", false).commit();
        // At zoom 10 no ships show, even with AIS visible again.
        Move(52.372, 10);
        assertEquals("", Ships());
    }

    @Test
    public void waterNameAndSignsAtTheMapCentre() {
        // The feature carries two signs, but only A1 is added to the style. That gives one sign
        // view, and VISIBLE prints as 0, hence "Amstel 0 1".
        Feature water = Feature.fromJson("{\"type\":\"Feature\",\"properties\":{\"name\":\"Amstel\",\"signs\":\"A1,B2\"}}");
        map.setRenderedFeatures(Collections.singletonList(water));
        map.getStyle().addImage("A1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        TextView label = activity.findViewById(R.id.waternamelabel);
        ViewGroup signs = activity.findViewById(R.id.signContainer);
        Move(52.38, 12);
        assertEquals("Amstel 0 1", label.getText() + " " + label.getVisibility() + " " + signs.getChildCount());

        map.setRenderedFeatures(null);
        Move(52.39, 12);
        // Without rendered features, the label is hidden and the signs are cleared, so the
        // expected text is GONE's value followed by 0.
        assertEquals(View.GONE + " 0", label.getVisibility() + " " + signs.getChildCount());
    }
}
