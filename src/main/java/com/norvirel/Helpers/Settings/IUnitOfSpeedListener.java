/*
 * Callback for a change of the chosen speed unit, with its label.
 */
package com.norvirel.Helpers.Settings;

public interface IUnitOfSpeedListener {
    void onUnitOfSpeedChanged(UnitOfSpeed unitOfSpeed, String text);
}
