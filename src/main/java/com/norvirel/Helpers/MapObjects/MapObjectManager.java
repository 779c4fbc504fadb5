package com.norvirel.Helpers.MapObjects;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.MapObjects.Model.Marker;
import com.norvirel.Helpers.Sync.PointsOfInterestManager;

import java.util.Locale;

/**
 * Finds the object under a map tap: the nearest local point of interest first, else the server's
 * map object.
 */
public class MapObjectManager {

    // Runs on the caller's thread (MapViewHelper's background executor); answers on the main thread.
    public void GetMapObject(String countryFolder, double latitude, double longitude, int zoomLevel, IMapObjectTask task, Context context) {
        // Both lookups block (the local one, then maybe the network), so this must not run on the
        // main thread.
        Marker marker = PointsOfInterestManager.INSTANCE.GetMapObject(latitude, longitude, zoomLevel, context);

        // No local point of interest found (or the lookup failed): ask the server.
        if (marker == null || !marker.IsSucces || marker.IsEmpty) {
            // Locale.US keeps a decimal point in the coordinates; zoomLevel fills %d as an int.
            String url = String.format(Locale.US, "%sapi/mapobject/%s?lat=%.7f&lon=%.7f&zoom=%d",
                    Constants.BaseUrl, countryFolder, latitude, longitude, zoomLevel);
            // Null when the request or the parsing fails; the task then gets null.
            marker = NetworkUtils.httpGetJson(url, Marker.class);
        }

        // A final copy for the lambda, since marker is reassigned.
        Marker answer = marker;
        new Handler(Looper.getMainLooper()).post(() -> task.MapObjectReceived(answer));
    }
}
