/*
 * Plain latitude and longitude pair; the empty constructor leaves both at 0.
 */
package com.norvirel.Helpers.Routing;

/**
 * A route point.
 */
public class Point {
    public double Lat;
    public double Lng;

    public Point() {
    }

    public Point(double lat, double lng) {
        Lat = lat;
        Lng = lng;
    }
}
