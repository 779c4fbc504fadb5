// Stand-in for the Mapbox Maps SDK: style property values.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";

    private Property() { }
}
