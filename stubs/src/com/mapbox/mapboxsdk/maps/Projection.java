// Stand-in for the Mapbox Maps SDK: screen <-> map conversion (web mercator, 256 px tiles, north up, flat).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    private static final double MAX_LAT = 85.05112878;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    private double worldSize() { return 256 * Math.pow(2, map.getCameraPosition().zoom); }
    private static double x(double lon, double world) { return (lon + 180) / 360 * world; }

    private static double y(double lat, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize();
        return new PointF(
                (float) (x(latLng.getLongitude(), world) - x(camera.target.getLongitude(), world) + map.getWidth() / 2),
                (float) (y(latLng.getLatitude(), world) - y(camera.target.getLatitude(), world) + map.getHeight() / 2));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize();
        double px = x(camera.target.getLongitude(), world) + point.x - map.getWidth() / 2;
        double py = y(camera.target.getLatitude(), world) + point.y - map.getHeight() / 2;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        return new LatLng(lat, px / world * 360 - 180);
    }

    /**
     * The region holds only these bounds, unlike the SDK's, which also carries the four corner
     * points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new PointF(0, 0));
        LatLng bottomRight = fromScreenLocation(new PointF(map.getWidth(), map.getHeight()));
        return new VisibleRegion(LatLngBounds.from(topLeft.getLatitude(), bottomRight.getLongitude(),
                bottomRight.getLatitude(), topLeft.getLongitude()));
    }
}
