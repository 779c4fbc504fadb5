/*
 * Keeps the travelled points in memory and shows them as one line. Every Add deletes the line and
 * creates it again from all the points, so points added before Init are drawn when Init runs.
 */
package com.norvirel.Helpers.Settings;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The travelled path: one line through every fix since the last trip reset.
 */
public enum PathManager {
    INSTANCE;

    private final List<LatLng> _points = new ArrayList<>();
    private LineManager _lineManager;
    private Line _line;

    /** A new style (or map) gets a new line manager; the kept points are drawn again. */
    public void Init(MapView mapView, MapboxMap map, Style style) {
        _lineManager = new LineManager(mapView, map, style);
        // The old line belonged to the previous manager and is not deleted through the new one.
        _line = null;
        Draw();
    }

    public void Add(double lat, double lon) {
        _points.add(new LatLng(lat, lon));
        Draw();
    }

    public void Clear() {
        if (_lineManager != null && _line != null) {
            _lineManager.delete(_line);
        }
        _line = null;
        _points.clear();
    }

    private void Draw() {
        if (_lineManager == null) {
            return;
        }
        if (_line != null) {
            _lineManager.delete(_line);
            _line = null;
        }
        // A single point makes no line; any old line is already gone at this point.
        if (_points.size() < 2) {
            return;
        }
        // A copy of the points is passed, so later Adds do not change the list that was handed
        // over.
        _line = _lineManager.create(new LineOptions()
                .withLatLngs(new ArrayList<>(_points))
                .withLineWidth(3f)
                .withLineColor("#0000FF"));
    }
}
