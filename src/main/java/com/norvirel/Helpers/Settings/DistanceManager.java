package com.norvirel.Helpers.Settings;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The trip distance, always stored in km; the listeners convert for display.
 */
public enum DistanceManager {
    INSTANCE;

    private static final String KEY_DISTANCE = "tripdistance";

    private final List<IDistanceListener> _listeners = new ArrayList<>();

    public float GetDistance(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_DISTANCE, 0f);
    }

    /** The distance unit that goes with the chosen unit of speed. */
    public String GetDistanceUnitText(Context context) {
        switch (UnitOfSpeedManager.INSTANCE.GetUnitOfSpeed(context)) {
            case Mph: return "mi";
            case Knots: return "nm";
            default: return "km";
        }
    }

    public void SetDistance(Context context, float km) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_DISTANCE, km).apply();
        String text = GetDistanceUnitText(context);
        // Iterates over a copy, so a listener can stop listening from inside its callback.
        for (IDistanceListener listener : new ArrayList<>(_listeners)) {
            listener.onDistanceChanged(km, text);
        }
    }

    public void AddDistance(Context context, float km) {
        // apply updates the in-memory value at once, so back-to-back adds build on each other.
        SetDistance(context, GetDistance(context) + km);
    }

    /** The new listener gets the current distance right away (the listener is the activity). */
    public void StartListening(IDistanceListener listener) {
        if (listener == null) {
            return;
        }
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
        // Only a listener that is a Context gets the current value right away. Others wait for the
        // next SetDistance.
        if (listener instanceof Context) {
            Context context = (Context) listener;
            listener.onDistanceChanged(GetDistance(context), GetDistanceUnitText(context));
        }
    }

    public void StopListening(IDistanceListener listener) {
        _listeners.remove(listener);
    }
}
