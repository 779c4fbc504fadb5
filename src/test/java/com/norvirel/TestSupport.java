/*
 * Static helpers the tests share to run Robolectric activities against one StubServer, which is
 * kept in a static field for the whole JVM. WaitFor underlies Idle, StartMap and Map: it
 * alternates 50 ms of main-looper time with a short real sleep, so real background threads and
 * main-thread work both move forward. StartMap relies on Map to reach the MapboxMap and on the
 * syncing flag that Server resets, so the tests here call Server in setUp before StartMap.
 */
package com.norvirel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;
import com.microsoft.appcenter.AppCenter;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.norvirel.Views.MapActivity;
import com.norvirel.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: the server stand-in, waiting for background work, taps, permissions, network. */
public final class TestSupport {

    /**
     * Null until Server() first runs; afterwards the same server is reused by every later test in
     * the JVM.
     */
    public static StubServer Server;

    /** Starts the server stand-in once and points the app at it; clears the app's static state; keeps
     * App Center (started by the splash screen) from calling its servers outside this machine. */
    public static StubServer Server() {
        AppCenter.setNetworkRequestsAllowed(false);
        if (Server == null) Server = StubServer.start();
        Constants.BaseUrl = Server.baseUrl();
        Constants.ServiceUrl = Server.baseUrl();
        // Reset because a flag left set by an earlier test would make StartMap's wait run out and
        // throw.
        Constants.IsSyncingPointsOfInterests = false;
        return Server;
    }

    public static Application App() { return RuntimeEnvironment.getApplication(); }

    /** Idles the main looper (and its clock) until the condition holds, letting background threads run. */
    public static boolean WaitFor(BooleanSupplier condition) {
        // At most 300 rounds, each 50 ms of looper time plus a 30 ms real sleep: about 15 s of
        // looper time and at least 9 s of wall clock; false when the condition never holds or the
        // thread is interrupted.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after idling, so work already posted to the main looper runs before the
            // first check.
            if (condition.getAsBoolean()) return true;
            SystemClock.sleep(0);
            try { Thread.sleep(30); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /**
     * Waits on wall-clock time, e.g. Idle(100) returns once 100 ms of real time have passed, which
     * takes at least one 50 ms looper round; a wait longer than WaitFor's cap can end early.
     */
    public static void Idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        WaitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Touches at (1, 1), inside any non-empty view, with a down and an up at event time 0, enough
     * for a clickable view to run its click listener.
     */
    public static void Tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    public static void GrantAll() {
        shadowOf(App()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void SetOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) App().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is modelled as no active network info at all, not as a disconnected network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts MapActivity with the terms agreed, and waits until its map has loaded a style. */
    public static ActivityController<MapActivity> StartMap() {
        // Committed before the build so MapActivity reads the agreed terms during setup.
        PreferenceManager.getDefaultSharedPreferences(App()).edit().putBoolean("agreedterms", true).commit();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, new Intent(App(), MapActivity.class)).setup();
        MapboxMap map = Map(controller.get());
        // Also waits for the syncing flag to clear, so callers begin after any start-up sync; a
        // timeout throws instead of returning a half-loaded map.
        if (!WaitFor(() -> map.getStyle() != null && !Constants.IsSyncingPointsOfInterests))
            throw new AssertionError("The map's style did not load or its sync did not finish");
        return controller;
    }

    public static MapView MapView(MapActivity activity) {
        // The MapView is taken to be the first child of the container.
        return ((MapView) ((android.view.ViewGroup) activity.findViewById(R.id.mapviewcontainer)).getChildAt(0));
    }

    public static MapboxMap Map(MapActivity activity) {
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        // The callback may arrive later on the main looper, so WaitFor idles until the reference
        // is set; after a timeout this returns null.
        MapView(activity).getMapAsync(map::set);
        WaitFor(() -> map.get() != null);
        return map.get();
    }
}
