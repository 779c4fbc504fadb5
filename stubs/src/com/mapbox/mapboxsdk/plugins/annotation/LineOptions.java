// Stand-in for the Mapbox annotation plugin: the values a line is created with.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LineOptions {

    List<LatLng> latLngs = new ArrayList<>();
    /**
     * Line keeps neither of these, unlike the plugin's.
     */
    Float lineWidth;
    String lineColor;

    public LineOptions withLatLngs(List<LatLng> latLngs) { this.latLngs = new ArrayList<>(latLngs); return this; }
    public LineOptions withLineWidth(Float lineWidth) { this.lineWidth = lineWidth; return this; }
    public LineOptions withLineColor(String lineColor) { this.lineColor = lineColor; return this; }
}
