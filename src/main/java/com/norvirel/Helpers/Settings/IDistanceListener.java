package com.norvirel.Helpers.Settings;

/**
 * The value is never converted: the text may say mi or nm while the value is in km.
 */
public interface IDistanceListener {
    /** value is the trip distance in km, text the unit label of the chosen speed unit. */
    void onDistanceChanged(float value, String text);
}
