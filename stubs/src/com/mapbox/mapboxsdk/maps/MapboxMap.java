// Stand-in for the Mapbox Maps SDK: the map behind a MapView (camera, style loading, listeners, taps).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public final class MapboxMap {

    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    private final MapView mapView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private List<Feature> renderedFeatures = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;
    private int styleRequest;
    private LocationComponent locationComponent;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() { return camera; }

    // Fields left unset in the new position (null, NaN or -1) keep their current values.
    public void setCameraPosition(CameraPosition position) {
        camera = new CameraPosition(
                position.target != null ? position.target : camera.target,
                unset(position.zoom) ? camera.zoom : Math.max(0, Math.min(25.5, position.zoom)),
                unset(position.tilt) ? camera.tilt : Math.max(0, Math.min(60, position.tilt)),
                unset(position.bearing) ? camera.bearing : position.bearing);
        main.post(() -> {
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners))
                listener.onCameraIdle();
        });
    }

    // Nothing is animated: the camera is at its end position at once.
    public void easeCamera(CameraUpdate update, int durationMs) {
        setCameraPosition(update.getCameraPosition(this));
    }

    private static boolean unset(double value) { return Double.isNaN(value) || value == -1; }
    public void setStyle(Style.Builder builder) { setStyle(builder, null); }

    // Fetches the style document off the main thread, then reports the style on the main looper.
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        final int request = ++styleRequest;
        style = null;
        Thread worker = new Thread(() -> {
            String json = fetch(builder.getUri());
            main.post(() -> {
                if (request != styleRequest)
                    return; // a newer style was set meanwhile
                style = new Style(builder.getUri(), json);
                if (callback != null)
                    callback.onStyleLoaded(style);
                List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleWaiters);
                styleWaiters.clear();
                for (Style.OnStyleLoaded waiter : waiting)
                    waiter.onStyleLoaded(style);
            });
        }, "mapbox-style");
        worker.setDaemon(true);
        worker.start();
    }

    // The stand-in reaches only this machine (the local tile server, a test's server): a style on
    // another host is not looked up and loads empty, as the renderer would show it offline.
    private static String fetch(String uri) {
        try {
            String host = new URL(uri).getHost();
            if (!host.equals("localhost") && !host.startsWith("127.") && !host.equals("[::1]"))
                return "{}";
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            try {
                if (connection.getResponseCode() / 100 != 2)
                    return "{}";
                try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
                    return text.useDelimiter("\\A").hasNext() ? text.next() : "";
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return "{}";
        }
    }

    // The loaded style, or null while it loads.
    public Style getStyle() { return style; }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null)
            callback.onStyleLoaded(style);
        else
            styleWaiters.add(callback);
    }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }
    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

    // A tap at a screen point: the first listener returning true consumes it.
    void onTap(PointF point) {
        LatLng latLng = getProjection().fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners))
            if (listener.onMapClick(latLng))
                return;
    }

    public float getWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    public float getHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    public Projection getProjection() { return new Projection(this); }

    public LocationComponent getLocationComponent() {
        if (locationComponent == null)
            locationComponent = new LocationComponent(this);
        return locationComponent;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    // The stand-in renders nothing, so the features "under" any point are the ones handed in.
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        return new ArrayList<>(renderedFeatures);
    }

    // Test hook: the features queryRenderedFeatures reports.
    public void setRenderedFeatures(List<Feature> features) {
        renderedFeatures = features != null ? new ArrayList<>(features) : new ArrayList<>();
    }
}
