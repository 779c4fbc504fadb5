// Stand-in for the Mapbox Maps SDK: a classic marker annotation on the map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    private final LatLng position;

    Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() { return position; }
}
