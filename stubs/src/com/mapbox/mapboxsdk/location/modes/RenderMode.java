// Stand-in for the Mapbox Maps SDK: location render modes (the SDK's values).
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int COMPASS = 4;
    public static final int GPS = 8;
    public static final int NORMAL = 18;

    private RenderMode() { }
}
