package com.norvirel.Helpers;

// Implemented by the activity that hosts MapViewHelper; called after a route line was drawn.
public interface IMapViewHelper {
    /**
     * Carries no route data; it only signals that the drawing finished.
     */
    void OnRouteLoaded();
}
