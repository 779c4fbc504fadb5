/*
 * Covers the main map screen's startup, camera, status boxes, menu and help under Robolectric,
 * with all permissions granted and the stub server running. Most tests start the screen through
 * StartMap and keep its controller, so tearDown can destroy it once point-of-interest sync has
 * finished. The path singleton outlives the activity, so it is cleared as well. Small helpers tap
 * views, read labels, move the camera while draining the main looper, and read the next started
 * activity or the latest alert dialog. Settings singletons are seeded before start to check
 * restoring, and read back after interaction to check saving.
 */
package com.norvirel.Views;

import static com.norvirel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.norvirel.Constants;
import com.norvirel.Helpers.Settings.DistanceManager;
import com.norvirel.Helpers.Settings.LastKnownPositionManager;
import com.norvirel.Helpers.Settings.PathManager;
import com.norvirel.Helpers.Settings.ShareLocationManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private ActivityController<MapActivity> controller;
    private MapActivity a;
    private MapboxMap map;

    @Before
    public void setUp() {
        Server();
        GrantAll();
    }

    @After
    public void tearDown() {
        // Waits for the background sync so it does not carry into the next test.
        WaitFor(() -> !Constants.IsSyncingPointsOfInterests);
        if (controller != null) controller.pause().stop().destroy();
        PathManager.INSTANCE.Clear();
    }

    private void start() {
        controller = StartMap();
        a = controller.get();
        map = Map(a);
    }

    private void tap(int id) { Tap(a.findViewById(id)); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Each call pops one started intent from the shadow's queue and returns its component class
     * name, or null once the queue is empty.
     */
    private String next() {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Camera listeners run on the main looper, so it is idled before any saved value is read.
     */
    private void camera(CameraPosition.Builder position) {
        map.setCameraPosition(position.build());
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Idles the looper so the button's handler has run before the assertions.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void termsAskedUntilAgreed() {
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        assertEquals(controller.get().getString(R.string.AgreeTitle), shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App()).getBoolean("agreedterms", false));
        controller.pause().stop().destroy();

        // Clears the latest-dialog record, so the null check below reflects only the second
        // launch.
        ShadowAlertDialog.reset();
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        assertNull(dialog());
    }

    @Test
    public void cameraRestoredSavedAndFreeZoomCapped() {
        LastKnownPositionManager.INSTANCE.SetLastKnownPosition(App(), 51.5f, 5.5f, 10);
        start();
        CameraPosition p = map.getCameraPosition();
        // The restored camera must equal the seeded position within 1e-4 on latitude, longitude
        // and zoom.
        assertArrayEquals(new double[]{51.5, 5.5, 10}, new double[]{p.target.getLatitude(), p.target.getLongitude(), p.zoom}, 1e-4);

        // Moving the camera writes the new target and zoom back through LastKnownPositionManager.
        camera(new CameraPosition.Builder().target(new LatLng(52.1, 6.2)).zoom(11));
        assertEquals(52.1f, LastKnownPositionManager.INSTANCE.GetLastKnowLatitude(App()), 1e-4);
        assertEquals(6.2f, LastKnownPositionManager.INSTANCE.GetLastKnowLongitude(App()), 1e-4);
        assertEquals(11, LastKnownPositionManager.INSTANCE.GetLastKnowZoom(App()));

        // Without a subscription, a zoom of 15 is pulled back to MaxZoomFree and the buy screen is
        // started.
        camera(new CameraPosition.Builder().zoom(15));
        assertEquals(Constants.MaxZoomFree, map.getCameraPosition().zoom, 0);
        assertEquals(BuyModal.class.getName(), next());
    }

    @Test
    public void fullVersionZoomsPastTheCap() {
        // The full version expires 86,400,000 ms, one day, from now.
        SubscriptionManager.INSTANCE.SetIsFullVersion(App(), new Date(System.currentTimeMillis() + 86400000L));
        // The loop that follows drains every activity started during startup, so the final null
        // check sees only what the zoom change starts.
        start();
        while (next() != null) ;
        camera(new CameraPosition.Builder().zoom(15));
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertNull(next());
    }

    @Test
    public void locationStartsWithoutStorageWriteOnAndroid13AndLater() {
        shadowOf(App()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // A denied storage write must not trigger a permission request, and exactly one location
        // listener must still be registered.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(1, shadowOf((android.location.LocationManager) a.getSystemService("location")).getLocationUpdateListeners().size());
    }

    @Test
    public void speedBoxCyclesUnitAndConvertsTrip() {
        DistanceManager.INSTANCE.SetDistance(App(), 10);
        start();
        // Each row holds the speed unit, trip unit, format and expected trip for the seeded 10 km.
        // That is 6.21 mi and 5.40 nm with two decimals, and 10.0 km with one.
        String[][] expected = {{"mph", "mi", "%.2f", "6.21"}, {"kn", "nm", "%.2f", "5.40"}, {"km/h", "km", "%.1f", "10.0"}};
        for (String[] unit : expected) {
            tap(R.id.speedcontainer);
            assertEquals(unit[0], text(R.id.SpeedUnitLabel));
            assertEquals(unit[1], text(R.id.TripUnitLabel));
            // The expected string uses the default locale, as the label does, so the decimal
            // separators match.
            assertEquals(String.format(Locale.getDefault(), unit[2], Double.parseDouble(unit[3])), text(R.id.TripLabel));
        }
    }

    @Test
    public void tripBoxResetsOnlyOnYes() {
        DistanceManager.INSTANCE.SetDistance(App(), 10);
        start();
        // Two points give PathManager a drawn line, which is read through its private _line field.
        PathManager.INSTANCE.Add(52, 5);
        PathManager.INSTANCE.Add(52.1, 5.1);

        tap(R.id.tripcontainer);
        // Declining keeps both the distance and the line.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(10, DistanceManager.INSTANCE.GetDistance(App()), 0);
        assertNotNull(ReflectionHelpers.getField(PathManager.INSTANCE, "_line"));

        tap(R.id.tripcontainer);
        // Confirming zeroes the distance, shows 0 with two decimals and removes the line.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, DistanceManager.INSTANCE.GetDistance(App()), 0);
        assertEquals(String.format(Locale.getDefault(), "%.2f", 0.0), text(R.id.TripLabel));
        assertNull(ReflectionHelpers.getField(PathManager.INSTANCE, "_line"));
    }

    @Test
    public void bearingBoxTogglesFollowAnd3dTogglesTilt() {
        // Declares a GPS feature so the bearing box can switch the location component to GPS
        // tracking.
        shadowOf(App().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        start();
        LocationComponent location = map.getLocationComponent();

        tap(R.id.bearingcontainer);
        assertEquals(CameraMode.TRACKING_GPS, location.getCameraMode());
        assertEquals(RenderMode.GPS, location.getRenderMode());
        tap(R.id.bearingcontainer);
        assertEquals(CameraMode.NONE, location.getCameraMode());
        assertEquals(RenderMode.NORMAL, location.getRenderMode());

        tap(R.id.toggle3d);
        // The 3D button switches the camera tilt between 60 and 0 degrees.
        assertEquals(60, map.getCameraPosition().tilt, 0);
        tap(R.id.toggle3d);
        assertEquals(0, map.getCameraPosition().tilt, 0);
    }

    @Test
    public void menuTogglesClosesOnBackAndLeadsToScreens() {
        start();
        tap(R.id.menuimage);
        assertTrue(a._menu.isMenuShowing());
        tap(R.id.menuimage);
        assertFalse(a._menu.isMenuShowing());

        // entries and screens are parallel arrays: entry i must start screens[i] and then close
        // the menu.
        int[] entries = {R.id.menu_download, R.id.menu_preferences, R.id.menu_about, R.id.menu_contact};
        Class<?>[] screens = {DownloadActivity.class, PreferencesActivity.class, AboutActivity.class, ContactActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // The menu key opens the menu and reports the event as handled.
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
            a._menu.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), next());
            assertFalse(a._menu.isMenuShowing());
        }

        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // With the menu open, back only closes it; a second back finishes the activity.
        a.onBackPressed();
        assertFalse(a._menu.isMenuShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpOpensPreferencesThatSharingReads() {
        start();
        tap(R.id.onlineHelp);
        assertEquals(PreferencesActivity.class.getName(), next());

        // Values set on this preferences screen must be visible to ShareLocationManager.
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ((CheckBoxPreference) prefs.findPreference(ShareLocationManager.KEY_SHARE_LOCATION)).setChecked(true);
        ((EditTextPreference) prefs.findPreference(ShareLocationManager.KEY_SHIP_NAME)).setText("Nautilus");
        ((CheckBoxPreference) prefs.findPreference(ShareLocationManager.KEY_HIDE_AIS)).setChecked(true);
        assertTrue(ShareLocationManager.INSTANCE.HideAis(App()));
        assertEquals("Nautilus", ShareLocationManager.INSTANCE.GetShipName());
    }
}
