package com.norvirel.Helpers.DynamicInfo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.DynamicInfo.Models.DynamicInfo;

import java.util.Locale;

/**
 * Fetches the live information for a map object (position and type) on a background thread and
 * answers on the main thread; null when offline or the request failed.
 */
public class GetDynamicDataTask {

    public static void GetDynamicInfo(double latitude, double longitude, String type, Context context, IGetDynamicDataTask task) {
        // Checked on the calling thread; when offline no request is made and the task still gets
        // null on the main thread.
        boolean online = NetworkUtils.isOnline(context);
        // Locale.US keeps a decimal point, e.g. lat=52.1234567, on any device language; a null
        // type is sent empty.
        String url = String.format(Locale.US, "%sapi/dynamicinfo?lat=%.7f&lon=%.7f&type=%s",
                Constants.BaseUrl, latitude, longitude, type == null ? "" : Uri.encode(type));

        new Thread(() -> {
            DynamicInfo answer = online ? NetworkUtils.httpGetJson(url, DynamicInfo.class) : null;
            new Handler(Looper.getMainLooper()).post(() -> task.DynamicDataReceived(answer));
        }).start();
    }
}
