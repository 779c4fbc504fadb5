// Stand-in for the Mapbox Maps SDK: the location permission check.
package com.mapbox.mapboxsdk.location.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionsManager {

    private PermissionsManager() { }

    public static boolean areLocationPermissionsGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
