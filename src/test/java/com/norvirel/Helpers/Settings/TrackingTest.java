/*
 * Feeds simulated GPS locations into a running MapActivity and checks that two of them update the
 * on-screen readouts, the map's location component, the drawn path and course line, the trip
 * distance, the route database and the position shared with the server. setUp turns on location
 * sharing with a ship name in the default preferences, grants permissions, declares the GPS system
 * feature and starts the map. tearDown destroys the activity and clears PathManager's path, a
 * singleton that would otherwise carry points into the next test.
 */
package com.norvirel.Helpers.Settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.norvirel.R;
import com.norvirel.TestSupport;
import com.norvirel.Helpers.Route.RouteDBHelper;
import com.norvirel.Views.MapActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    ActivityController<MapActivity> controller;
    MapActivity activity;
    /**
     * Base for location timestamps; each Fix call adds 2000 ms before using it, so successive
     * locations are exactly 2 s apart.
     */
    long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TestSupport.Server();
        TestSupport.GrantAll();
        PreferenceManager.getDefaultSharedPreferences(TestSupport.App()).edit()
                .putBoolean("sharelocation", true).putString("shipname", "Eigen").commit();
        // Cleared before StartMap so the map starts without a route database held from before.
        Field(LocationManager.INSTANCE, "_routeDb").set(LocationManager.INSTANCE, null); // an earlier test's app
        shadowOf(TestSupport.App().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        controller = TestSupport.StartMap();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        PathManager.INSTANCE.Clear();
    }

    /**
     * Looks the name up on the owner's runtime class, so only fields declared on that exact class
     * are found, not inherited ones.
     */
    static Field Field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Latitude stays at 51.5 and bearing at 90, due east, so only longitude and speed vary;
     * elapsed realtime is the same millisecond time in nanoseconds, keeping both clocks in step.
     */
    void Fix(double lon, float speed) {
        Location l = new Location("gps");
        l.setLatitude(51.5);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(90);
        l.setAccuracy(3);
        l.setTime(time += 2000);
        l.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((android.location.LocationManager) activity.getSystemService("location")).simulateLocation(l);
        TestSupport.Idle(100);
    }

    String Text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    @Test
    public void gpsFixUpdatesScreenMapTripLogAndSharedPosition() throws Exception {
        Fix(3.6, 5);
        Fix(3.601, 5);
        // Worked values: 5 m/s × 3.6 = 18 km/h, and 0.001° of longitude at latitude 51.5 is about
        // 111.3 km × cos 51.5° × 0.001 ≈ 0.069 km, which the trip label rounds to 0.07.
        assertEquals("18 km/h 90º LAT 51.500000  |  LON 3.601000 0.07", Text(R.id.CurrentSpeedLabel) + " " + Text(R.id.SpeedUnitLabel)
                + " " + Text(R.id.bearingLabel) + " " + Text(R.id.latlngText) + " " + Text(R.id.TripLabel));
        assertFalse(((ImageView) activity.findViewById(R.id.bearingImageView)).getImageMatrix().isIdentity());
        assertEquals(3.601, TestSupport.Map(activity).getLocationComponent().getLastKnownLocation().getLongitude(), 1e-9);
        List<LatLng> path = ((Line) Field(PathManager.INSTANCE, "_line").get(PathManager.INSTANCE)).getLatLngs();
        List<LatLng> course = ((Line) Field(LocationManager.INSTANCE, "_directionsLine").get(LocationManager.INSTANCE)).getLatLngs();
        // The path holds both locations in order, and the course line starts at the latest one.
        assertEquals("3.6 3.601 3.601", path.get(0).getLongitude() + " " + path.get(1).getLongitude() + " " + course.get(0).getLongitude());
        assertTrue(course.get(1).getLongitude() > 3.61); // 1 km ahead, east
        assertEquals(0.069, DistanceManager.INSTANCE.GetDistance(activity), 0.001);
        // Both simulated locations are expected among the route rows read back with Get(9).
        assertEquals(2, new RouteDBHelper(activity).Get(9).size());
        // Position sharing runs in the background, so this waits for the server to record one with
        // the ship name, the latest longitude and the speed in km/h.
        assertTrue(TestSupport.WaitFor(() -> TestSupport.Server.sharedPositions().stream().anyMatch(p -> p.get("name").getAsString()
                .equals("Eigen") && p.get("lon").getAsDouble() == 3.601 && p.get("speed").getAsDouble() == 18)));
    }
}
