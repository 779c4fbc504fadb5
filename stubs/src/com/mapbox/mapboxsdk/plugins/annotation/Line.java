// Stand-in for the Mapbox annotation plugin: a line on the map.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Line {

    private final List<LatLng> latLngs;

    Line(LineOptions options) {
        this.latLngs = new ArrayList<>(options.latLngs);
    }

    public List<LatLng> getLatLngs() { return new ArrayList<>(latLngs); }
}
