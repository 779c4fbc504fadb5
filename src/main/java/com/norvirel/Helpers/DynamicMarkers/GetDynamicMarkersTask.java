package com.norvirel.Helpers.DynamicMarkers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.DynamicMarkers.Models.DynamicMarkers;

import java.util.Locale;

/**
 * Fetches the dynamic (AIS) markers inside a box from the server on a background thread and answers
 * on the main thread; null when offline or the request failed.
 */
public class GetDynamicMarkersTask {

    public static void GetDynamicMarkers(double north, double east, double south, double west, IGetDynamicMarkersTask task, Context context) {
        // Checked on the calling thread; when offline no request is made and the task still gets
        // null.
        boolean online = NetworkUtils.isOnline(context);
        // Locale.US keeps a decimal point in the coordinates, e.g. north=52.1234567, on any device
        // language.
        String url = String.format(Locale.US, "%sapi/dynamicmarkers?north=%.7f&east=%.7f&south=%.7f&west=%.7f",
                Constants.BaseUrl, north, east, south, west);

        new Thread(() -> {
            DynamicMarkers answer = online ? NetworkUtils.httpGetJson(url, DynamicMarkers.class) : null;
            new Handler(Looper.getMainLooper()).post(() -> task.DynamicMarkersReceived(answer));
        }).start();
    }
}
