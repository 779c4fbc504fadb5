package com.norvirel.Helpers.DynamicMarkers;

import com.norvirel.Helpers.DynamicMarkers.Models.DynamicMarkers;

/**
 * Implemented by the caller of GetDynamicMarkersTask.GetDynamicMarkers.
 */
public interface IGetDynamicMarkersTask {
    // Called on the main thread; null when offline or the request failed.
    void DynamicMarkersReceived(DynamicMarkers dynamics);
}
