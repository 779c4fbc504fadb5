package com.norvirel.Helpers.Settings;

import android.location.Location;

/**
 * accuracy is Location.getAccuracy, in metres.
 */
public interface ILocationListener {
    /** speed is in the chosen unit (unitText); bearing is 0-359 with its compass text. */
    void onLocationChanged(Location location, double accuracy, double speed, String unitText, int bearing, String bearingText);
}
