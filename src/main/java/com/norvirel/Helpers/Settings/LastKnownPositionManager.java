/*
 * Reads and writes the last map position in the default shared preferences under three keys. Each
 * getter falls back to its own default independently, so a missing key gives that default instead
 * of failing.
 */
package com.norvirel.Helpers.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the last camera position of the map, so the next start opens there.
 * Without a stored position the map opens on Amsterdam.
 */
public enum LastKnownPositionManager {
    INSTANCE;

    private static final String KEY_LAT = "lastknownlatitude";
    private static final String KEY_LON = "lastknownlongitude";
    private static final String KEY_ZOOM = "lastknownzoom";

    /**
     * Stored as float, so about seven significant digits of each coordinate survive.
     */
    public static final float DEFAULT_LAT = 52.37f;
    public static final float DEFAULT_LON = 4.89f;
    public static final int DEFAULT_ZOOM = 12;

    public float GetLastKnowLatitude(Context context) {
        return prefs(context).getFloat(KEY_LAT, DEFAULT_LAT);
    }

    public float GetLastKnowLongitude(Context context) {
        return prefs(context).getFloat(KEY_LON, DEFAULT_LON);
    }

    public int GetLastKnowZoom(Context context) {
        return prefs(context).getInt(KEY_ZOOM, DEFAULT_ZOOM);
    }

    public void SetLastKnownPosition(Context context, float lat, float lon, int zoom) {
        // One editor writes all three keys together; apply updates memory at once and writes to
        // disk in the background.
        prefs(context).edit()
                .putFloat(KEY_LAT, lat)
                .putFloat(KEY_LON, lon)
                .putInt(KEY_ZOOM, zoom)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
