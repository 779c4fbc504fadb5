package com.norvirel.Helpers.DynamicMarkers.Models;

// One moving object (a ship): its icon name, name, page url, position and heading in degrees.
public class Record {
    private String icon;
    private String name;
    private String url;
    /**
     * Gson leaves a missing lat, lon or heading at 0.
     */
    private double lat;
    private double lon;
    private double heading;

    /**
     * Field names are the server's JSON keys; renaming one stops Gson filling it.
     */
    public String getIcon() { return icon; }

    public String getName() { return name; }

    public String getUrl() { return url; }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public double getHeading() { return heading; }
}
