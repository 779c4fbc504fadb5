package com.norvirel.Helpers.Settings;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The chosen unit of speed (default km/h), stored in the preferences.
 */
public enum UnitOfSpeedManager {
    INSTANCE;

    /**
     * The stored value is the enum name, so renaming a value makes the saved setting fall back to
     * Kmh.
     */
    private static final String KEY_UNIT = "unitofspeed";

    private final List<IUnitOfSpeedListener> _listeners = new ArrayList<>();

    public UnitOfSpeed GetUnitOfSpeed(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_UNIT, UnitOfSpeed.Kmh.name());
        try {
            return UnitOfSpeed.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return UnitOfSpeed.Kmh;
        }
    }

    /** Kmh -> Mph -> Knots -> Kmh; stores the new unit and tells the listeners. */
    public void ToggleUnitOfSpeed(Context context) {
        UnitOfSpeed[] units = UnitOfSpeed.values();
        // The next ordinal wraps around: Knots is 2, (2 + 1) % 3 = 0, which gives Kmh.
        UnitOfSpeed next = units[(GetUnitOfSpeed(context).ordinal() + 1) % units.length];
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_UNIT, next.name()).apply();
        // Iterates over a copy, so a listener may stop listening from inside its callback.
        for (IUnitOfSpeedListener listener : new ArrayList<>(_listeners)) {
            listener.onUnitOfSpeedChanged(next, GetText(next));
        }
    }

    /** The new listener gets the current unit right away (the listener is the activity). */
    public void StartListening(IUnitOfSpeedListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
        // Only a Context can read the preference, so other listeners get no immediate call.
        if (listener instanceof Context) {
            UnitOfSpeed unit = GetUnitOfSpeed((Context) listener);
            listener.onUnitOfSpeedChanged(unit, GetText(unit));
        }
    }

    public void StopListening(IUnitOfSpeedListener listener) {
        _listeners.remove(listener);
    }

    static String GetText(UnitOfSpeed unit) {
        switch (unit) {
            case Mph: return "mph";
            case Knots: return "kn";
            default: return "km/h";
        }
    }

    /** Factor from metres per second to the unit. */
    static double FromMetersPerSecond(UnitOfSpeed unit) {
        switch (unit) {
            // Example: 10 m/s gives 36 km/h, 22.37 mph or 19.44 kn.
            case Mph: return 2.2369363;
            case Knots: return 1.9438445;
            default: return 3.6;
        }
    }
}
