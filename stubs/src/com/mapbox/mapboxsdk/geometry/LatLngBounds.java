// Stand-in for the Mapbox Maps SDK: a north/east/south/west box.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    private final double latNorth, lonEast, latSouth, lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    /**
     * Any box is accepted here, while the SDK throws when the north latitude lies below the south
     * one.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() { return latNorth; }
    public double getLonEast() { return lonEast; }
    public double getLatSouth() { return latSouth; }
    public double getLonWest() { return lonWest; }

    public boolean contains(LatLng latLng) {
        return latLng.getLatitude() <= latNorth && latLng.getLatitude() >= latSouth
                && latLng.getLongitude() <= lonEast && latLng.getLongitude() >= lonWest;
    }
}
