package com.norvirel.Helpers.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * User settings that are not shown on the preferences screen.
 */
public enum UserSettingsManager {
    INSTANCE;

    private static final String KEY_USER_ID = "uniqueuserid";

    /**
     * A random id made on first use and kept, so the route log and shared positions of this
     * installation belong together.
     */
    public synchronized String GetUniqueUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // commit, not apply: the id is written before it is returned and used.
            prefs.edit().putString(KEY_USER_ID, id).commit();
        }
        return id;
    }
}
