package com.norvirel.Helpers.DynamicMarkers.Models;

import java.util.List;

// A marker source: shown from zoomLevel on; a record's url is relative to baseUrl.
public class Source {
    /**
     * A double, so a fractional zoom such as 12.5 is accepted.
     */
    private double zoomLevel;
    private String baseUrl;
    private List<Record> records;

    public double getZoomLevel() { return zoomLevel; }

    public String getBaseUrl() { return baseUrl; }

    public List<Record> getRecords() { return records; }
}
