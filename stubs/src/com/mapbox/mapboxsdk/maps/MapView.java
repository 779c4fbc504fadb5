// Stand-in for the Mapbox Maps SDK: the map view (a plain FrameLayout; the native renderer is left out).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapboxMap map;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String state = "created";
    private boolean lowMemory;

    public MapView(Context context, MapboxMapOptions options) {
        // The options only concern drawing (logo, compass, gestures), which the stand-in leaves out.
        super(context);
        this.map = new MapboxMap(this);
    }

    // The map is handed over on the main looper, after the caller's current work (e.g. onCreate).
    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> {
            if (!"destroyed".equals(state))
                callback.onMapReady(map);
        });
    }

    // Lifecycle: only the state is tracked.
    public void onStart() { state = "started"; }
    public void onResume() { state = "resumed"; }
    public void onPause() { state = "paused"; }
    public void onStop() { state = "stopped"; }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mapbox_mapview_state", state);
        outState.putBoolean("mapbox_mapview_lowmemory", lowMemory);
    }

    public void onLowMemory() { lowMemory = true; }
    public void onDestroy() { state = "destroyed"; }

    // A tap (down then up) goes to the map: a symbol under it, else the map click listeners.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            map.onTap(new PointF(event.getX(), event.getY()));
        return true;
    }
}
