// Stand-in for the Mapbox Maps SDK: factory of camera updates.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() { }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }
}
