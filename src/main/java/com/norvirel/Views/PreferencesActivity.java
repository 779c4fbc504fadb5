package com.norvirel.Views;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.norvirel.R;

/**
 * Settings screen: share the own position (with a ship name) and hide AIS ships.
 * The keys are read by ShareLocationManager.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other classes read the keys in this resource, so renaming one detaches that setting from
        // its readers.
        addPreferencesFromResource(R.xml.preferences);
    }
}
