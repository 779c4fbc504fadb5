package com.norvirel.Helpers.MapObjects;

import com.norvirel.Helpers.MapObjects.Model.Marker;

/**
 * Implemented by the caller of MapObjectManager.GetMapObject.
 */
public interface IMapObjectTask {
    // Called on the main thread; marker is null when the server could not be asked.
    void MapObjectReceived(Marker marker);
}
