// Stand-in for the Mapbox annotation plugin: keeps the lines it creates.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class LineManager {

    private final List<Line> lines = new ArrayList<>();

    public LineManager(MapView mapView, MapboxMap map, Style style) {
        // Lines are only kept: the stand-in draws nothing, so the views are not needed.
    }

    public Line create(LineOptions options) {
        Line line = new Line(options);
        lines.add(line);
        return line;
    }

    public void delete(Line line) { lines.remove(line); }
    public void deleteAll() { lines.clear(); }
    public List<Line> getAnnotations() { return new ArrayList<>(lines); }
}
