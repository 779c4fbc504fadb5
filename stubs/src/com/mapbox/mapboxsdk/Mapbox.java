// Stand-in for the Mapbox Maps SDK: the Mapbox entry point (access token and connectivity switch).
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    private static Boolean connected;

    private final String accessToken;

    private Mapbox(String accessToken) { this.accessToken = accessToken; }

    // One instance per process, remade only for another token.
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !String.valueOf(accessToken).equals(String.valueOf(instance.accessToken)))
            instance = new Mapbox(accessToken);
        return instance;
    }

    // null follows the device's connectivity; true or false forces it.
    public static synchronized void setConnected(Boolean isConnected) { connected = isConnected; }
}
