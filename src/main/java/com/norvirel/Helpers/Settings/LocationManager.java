/*
 * Receives GPS fixes, requested every second and delivered on the main thread. For each one it
 * adds the distance from the previous fix to the trip distance, stores a route log row, and passes
 * the speed in the chosen unit and a compass bearing to the single listener. Start must run before
 * any fix is handled, because it sets the context and the route database; Stop and a new Start
 * reset the previous fix. GetDirections separately draws a short course line on a map.
 */
package com.norvirel.Helpers.Settings;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.norvirel.Helpers.Route.RouteDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS fixes from the system location service, turned into speed, bearing, trip distance and
 * route log rows for the one listener (the map screen).
 */
public enum LocationManager {
    INSTANCE;

    private static final String TAG = "LocationManager";
    private static final long MIN_TIME_MS = 1000;
    private static final double COURSE_LINE_KM = 1.0;
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private ILocationListener _listener;
    private Context _context;
    private android.location.LocationManager _systemManager;
    /**
     * Last handled fix, the start point of the next distance step; null after Stop.
     */
    private Location _previous;
    private RouteDBHelper _routeDb;

    /**
     * The map that the line manager was made for; a different map gets a new manager.
     */
    private MapboxMap _directionsMap;
    private LineManager _directionsManager;
    private Line _directionsLine;

    // An anonymous class, not a lambda: before API 30 the provider and status methods have no defaults.
    private final LocationListener _gpsListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { OnFix(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    public void StartListening(ILocationListener listener) {
        _listener = listener;
    }

    public void StopListening() {
        _listener = null;
    }

    /** Requests GPS updates on the main looper; without permission nothing happens. */
    public void Start(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (_routeDb == null) {
            _routeDb = new RouteDBHelper(_context);
        }
        // Removes an earlier registration and clears the previous fix, so a second Start neither
        // doubles the updates nor adds the distance across the gap.
        Stop();
        _systemManager = (android.location.LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_systemManager == null) {
            return;
        }
        try {
            _systemManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                    MIN_TIME_MS, 0f, _gpsListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ex) {
            Log.w(TAG, "No GPS updates: " + ex.getMessage());
            _systemManager = null;
        }
    }

    public void Stop() {
        if (_systemManager != null) {
            _systemManager.removeUpdates(_gpsListener);
            _systemManager = null;
        }
        _previous = null;
    }

    private void OnFix(Location location) {
        // _context stays null until Start has run.
        if (location == null || _context == null) {
            return;
        }
        UnitOfSpeed unit = UnitOfSpeedManager.INSTANCE.GetUnitOfSpeed(_context);
        double speed = location.getSpeed() * UnitOfSpeedManager.FromMetersPerSecond(unit);
        // Rounds and wraps into 0..359: 359.7 rounds to 360 and becomes 0, and the added 360
        // handles negative values.
        int bearing = ((int) Math.round(location.getBearing()) % 360 + 360) % 360;
        String bearingText = GetBearingText(bearing);

        // Trip distance from the previous fix
        if (_previous != null) {
            // distanceTo gives metres, divided into km: a 250 m step adds 0.25.
            DistanceManager.INSTANCE.AddDistance(_context, _previous.distanceTo(location) / 1000f);
        }
        // Kept as its own copy for the next distance step.
        _previous = new Location(location);

        // Route log row (speed in m/s, as the GPS gives it)
        try {
            _routeDb.Insert(location.getLatitude(), location.getLongitude(), location.getSpeed(), bearing,
                    location.getTime(), UserSettingsManager.INSTANCE.GetUniqueUserId(_context));
        } catch (RuntimeException ex) {
            Log.w(TAG, "Route log row not stored: " + ex.getMessage());
        }

        if (_listener != null) {
            _listener.onLocationChanged(location, location.getAccuracy(), speed,
                    UnitOfSpeedManager.GetText(unit), bearing, bearingText);
        }
    }

    /** Compass text (8 points) for a bearing in degrees. */
    public static String GetBearingText(int bearing) {
        // Nearest of 8 points, 45 degrees apart: 22 gives 0.49 and N, 23 gives 0.51 and NE, 350
        // gives 7.78, rounds to 8 and wraps to N.
        return COMPASS[(int) Math.round(((bearing % 360 + 360) % 360) / 45.0) % 8];
    }

    /** Draws the course line ahead of the location along its bearing, replacing the last one. */
    public void GetDirections(MapView mapView, MapboxMap map, Location location) {
        // A loaded style is required, because the line manager is built on it.
        if (map == null || location == null || map.getStyle() == null) {
            return;
        }
        if (_directionsManager == null || _directionsMap != map) {
            _directionsManager = new LineManager(mapView, map, map.getStyle());
            _directionsMap = map;
            _directionsLine = null;
        }
        if (_directionsLine != null) {
            _directionsManager.delete(_directionsLine);
            _directionsLine = null;
        }

        // Spherical destination point COURSE_LINE_KM ahead
        double d = COURSE_LINE_KM / EARTH_RADIUS_KM;
        // d is the angular distance in radians, 1 / 6371.
        double brng = Math.toRadians(location.getBearing());
        double lat1 = Math.toRadians(location.getLatitude());
        double lon1 = Math.toRadians(location.getLongitude());
        // Great-circle destination point: bearing 0 raises the latitude by about 0.009 degrees (1
        // km) and keeps the longitude.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));

        List<LatLng> points = new ArrayList<>();
        points.add(new LatLng(location.getLatitude(), location.getLongitude()));
        // Wraps the longitude into -180..180: 181 becomes (181 + 540) % 360 - 180 = -179.
        points.add(new LatLng(Math.toDegrees(lat2), ((Math.toDegrees(lon2) + 540) % 360) - 180));
        _directionsLine = _directionsManager.create(new LineOptions()
                .withLatLngs(points)
                .withLineWidth(2f)
                .withLineColor("#000000"));
    }
}
