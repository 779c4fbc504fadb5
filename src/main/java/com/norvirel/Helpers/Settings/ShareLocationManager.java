/*
 * Reads the sharing settings from the default shared preferences. When sharing is on and a ship
 * name is set, it posts the position as JSON through AsyncHttpPost to api/ais/position under
 * Constants.ServiceUrl. Every prefs call stores the application context, and GetShipName reads
 * through that stored context, so GetShipName gives null until a method that takes a context has
 * run.
 */
package com.norvirel.Helpers.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvirel.Constants;
import com.norvirel.Frameworks.Tasks.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing the own position as an AIS-like ship, set on the preferences screen.
 */
public enum ShareLocationManager {
    INSTANCE;

    public static final String KEY_SHARE_LOCATION = "sharelocation";
    public static final String KEY_SHIP_NAME = "shipname";
    public static final String KEY_HIDE_AIS = "hideais";

    private static final String TAG = "ShareLocationManager";

    /**
     * Set by prefs, and the only context that GetShipName has.
     */
    private Context _context;

    public boolean HideAis(Context context) {
        return prefs(context).getBoolean(KEY_HIDE_AIS, false);
    }

    /** The ship name, read through the context of the last call; null when none is set. */
    public String GetShipName() {
        if (_context == null) {
            return null;
        }
        String name = PreferenceManager.getDefaultSharedPreferences(_context).getString(KEY_SHIP_NAME, null);
        // Blank names count as unset; a name with surrounding spaces comes back trimmed.
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }

    /** Posts the position when sharing is on and a ship name is set. */
    public void SendLocation(Context context, float speed, float orientation, Location location) {
        // prefs runs here before GetShipName and so makes the stored context current; a null
        // location returns before that happens.
        if (location == null || !prefs(context).getBoolean(KEY_SHARE_LOCATION, false)) {
            return;
        }
        String name = GetShipName();
        if (name == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("userId", UserSettingsManager.INSTANCE.GetUniqueUserId(context));
            body.put("lat", location.getLatitude());
            body.put("lon", location.getLongitude());
            // A NaN or infinite speed or orientation makes put throw JSONException, which the
            // catch below handles.
            body.put("speed", (double) speed);
            body.put("orientation", (double) orientation);

            AsyncHttpPost post = new AsyncHttpPost(body.toString());
            post.setListener(data -> {
                // Any answer other than the exact text true, null included, is logged as a
                // failure.
                if (!"true".equals(data)) {
                    Log.w(TAG, "Position not shared: '" + data + "'");
                }
            });
            post.execute(Constants.ServiceUrl + "api/ais/position");
        } catch (JSONException ex) {
            Log.w(TAG, "Position not shared: " + ex.getMessage());
        }
    }

    private SharedPreferences prefs(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return PreferenceManager.getDefaultSharedPreferences(_context);
    }
}
