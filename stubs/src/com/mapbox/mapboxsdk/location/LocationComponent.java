// Stand-in for the Mapbox Maps SDK: the user-location component (no location engine; fixes are forced in).
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {

    private final MapboxMap map;
    private LocationComponentActivationOptions options;
    private boolean enabled;
    private int renderMode = RenderMode.NORMAL;
    private int cameraMode = CameraMode.NONE;
    private Location lastKnownLocation;

    public LocationComponent(MapboxMap map) {
        this.map = map;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        // Only a missing style is rejected here; the SDK also rejects a style that is not fully
        // loaded.
        if (options.style == null)
            throw new IllegalStateException("Style is not fully loaded");
        this.options = options;
    }

    public boolean isLocationComponentActivated() { return options != null; }
    public boolean isLocationComponentEnabled() { return enabled; }

    // Like the SDK, everything below needs an activated component.
    private void checkActivated() {
        if (options == null)
            throw new IllegalStateException("The LocationComponent has to be activated first");
    }

    public void setLocationComponentEnabled(boolean enabled) { checkActivated(); this.enabled = enabled; }
    public void setRenderMode(int renderMode) { checkActivated(); this.renderMode = renderMode; }
    public int getRenderMode() { checkActivated(); return renderMode; }
    public void setCameraMode(int cameraMode) { checkActivated(); this.cameraMode = cameraMode; }
    public int getCameraMode() { checkActivated(); return cameraMode; }
    public Location getLastKnownLocation() { checkActivated(); return lastKnownLocation; }

    // A fix; in a tracking camera mode the map follows it (TRACKING_GPS also takes the GPS bearing).
    public void forceLocationUpdate(Location location) {
        checkActivated();
        lastKnownLocation = location;
        if (location == null || !enabled)
            return;
        // The camera jumps straight to the fix here, while the SDK animates the move to it.
        if (cameraMode >= CameraMode.TRACKING) { // the TRACKING* modes
            CameraPosition.Builder camera = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()));
            if (cameraMode == CameraMode.TRACKING_GPS && location.hasBearing())
                camera.bearing(location.getBearing());
            map.setCameraPosition(camera.build());
        }
    }
}
