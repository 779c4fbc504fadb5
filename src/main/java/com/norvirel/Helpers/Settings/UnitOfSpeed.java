package com.norvirel.Helpers.Settings;

/**
 * The units speed can be shown in; the trip distance follows (km, mi, nm).
 */
public enum UnitOfSpeed {
    /**
     * The order is the toggle cycle in UnitOfSpeedManager; a new value joins it.
     */
    Kmh,
    Mph,
    Knots
}
