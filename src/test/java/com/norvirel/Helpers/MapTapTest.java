/*
 * Drives MapActivity under Robolectric against the local StubServer to check which points of
 * interest are drawn at each camera zoom and what a tap on the map starts. setUp starts the
 * server, grants permissions, starts the map and gets its MapboxMap. Camera moves the view and
 * idles so work triggered by the move can run, and PoiIcons reads the SymbolManager's symbols
 * through reflection. Tap centres the camera on a coordinate, projects it to pixels, sends a touch
 * down and up, waits for the progress bar to hide and returns the next started Intent.
 * DetailActivity.Marker is static, so tearDown clears it between tests.
 */
package com.norvirel.Helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.norvirel.R;
import com.norvirel.TestSupport;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.Views.BuyModal;
import com.norvirel.Views.DetailActivity;
import com.norvirel.Views.MapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MapTapTest {

    private MapActivity activity;
    private MapboxMap map;

    @After
    public void tearDown() { DetailActivity.Marker = null; }

    @Before
    public void setUp() {
        TestSupport.Server();
        TestSupport.GrantAll();
        activity = TestSupport.StartMap().get();
        map = TestSupport.Map(activity);
    }

    /**
     * Sets the camera at once, with no animation, then idles 100 ms of main-looper time so
     * whatever the map does after the move runs before the caller asserts.
     */
    private void Camera(double lat, double lon, int zoom) {
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom).build());
        TestSupport.Idle(100);
    }

    /**
     * getDeclaredField finds only fields declared on exactly the given type, so the caller passes
     * the declaring class, e.g. MapViewHelper for _symbolManager, rather than the owner's runtime
     * class.
     */
    private static Object Get(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Only icon names made entirely of digits are kept, so symbols with other icon names drop out;
     * the names sort as strings, so "10" would come before "2".
     */
    private List<String> PoiIcons() throws Exception {
        Object helper = Get(activity, MapActivity.class, "MapViewHelper");
        return ((SymbolManager) Get(helper, MapViewHelper.class, "_symbolManager")).getAnnotations().stream()
                .map(s -> s.getIconImage()).filter(i -> i.matches("\\d+")).sorted().collect(Collectors.toList());
    }

    // Taps the map at the spot and waits for what the tap starts (null when nothing is started).
    private Intent Tap(double lat, double lon) {
        Camera(lat, lon, 13);
        // Projects only after the camera is centred on the coordinate at zoom 13, so the touch
        // lands on that map spot whatever the view's size.
        PointF p = map.getProjection().toScreenLocation(new LatLng(lat, lon));
        View view = TestSupport.MapView(activity);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The wait assumes the tap's handling ends with progressBar GONE; if WaitFor gives up, the
        // intent is still read.
        TestSupport.WaitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // getNextStartedActivity removes the intent it returns, so each Tap sees only what its own
        // touch started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cameraStopShowsLivePointsOfInterestFromZoom12() throws Exception {
        Camera(52.371, 4.891, 12);
        // At zoom 12 around this centre two numeric icons are expected, and the style must already
        // hold the image registered under icon name "1".
        assertEquals(List.of("1", "2"), PoiIcons());
        assertNotNull(map.getStyle().getImage("1"));
        Camera(52.37, 4.91, 13);
        assertEquals(List.of("1"), PoiIcons());

        // At zoom 11 no numeric symbols remain, even though the centre barely moved from the first
        // view.
        Camera(52.372, 4.892, 11);
        assertEquals(List.of(), PoiIcons());
    }

    @Test
    public void tapOnPointOfInterestOpensDetailsButOtherObjectsNeedFullVersion() {
        // A free user's tap on this point of interest opens DetailActivity, whose first section's
        // first field holds the name.
        Intent poi = Tap(52.37, 4.91);
        assertEquals(DetailActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals("Jachthaven Oostelijke Eilanden", DetailActivity.Marker.Sections.get(0).Fields.get(0).Value);
        // The same kind of tap on another object routes a free user to BuyModal instead.
        assertEquals(BuyModal.class.getName(), Tap(52.3634, 4.9022).getComponent().getClassName());
    }

    @Test
    public void fullVersionTapFollowsTheServersObject() {
        // Stores a full-version end one day from now, so the taps below get past the BuyModal
        // gate.
        SubscriptionManager.INSTANCE.SetIsFullVersion(activity, new Date(System.currentTimeMillis() + 86400000L));

        assertEquals(DetailActivity.class.getName(), Tap(52.3634, 4.9022).getComponent().getClassName());
        assertEquals("Magere Brug", DetailActivity.Marker.Memo);
        // For this object the started intent carries a web address as its data rather than naming
        // DetailActivity.
        assertEquals("https://www.norvirel.example/sluizen/oranjesluizen", Tap(52.385, 4.958).getDataString());
        // Null means no activity started; this object is shown as an AlertDialog whose title is
        // checked next.
        assertNull(Tap(52.386, 4.885));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Let op: ondiepte in het Westerdok", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // A tap where there is no object starts nothing and opens no dialog, so the latest dialog
        // is still the dismissed one.
        assertNull(Tap(52.30, 4.80));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
