// Stand-in for the Mapbox annotation plugin: a symbol (icon and/or text) on the map.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Values are fixed at creation; the real Symbol also has setters and an id.
 */
public class Symbol {

    private final LatLng latLng;
    private final String iconImage;
    private final Float iconRotate;
    private final String textField;
    private final JsonElement data;

    Symbol(SymbolOptions options) {
        this.latLng = options.latLng;
        this.iconImage = options.iconImage;
        this.iconRotate = options.iconRotate;
        this.textField = options.textField;
        this.data = options.data;
    }

    public LatLng getLatLng() { return latLng; }
    public String getIconImage() { return iconImage; }
    public Float getIconRotate() { return iconRotate; }
    public String getTextField() { return textField; }
    public JsonElement getData() { return data; }
}
