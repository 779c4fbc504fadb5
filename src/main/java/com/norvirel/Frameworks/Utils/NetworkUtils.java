package com.norvirel.Frameworks.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtils {

    // Connect and read timeout of every request the app makes, in milliseconds.
    public static final int TIMEOUT = 10000;

    // True when the active network is connected.
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;

        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null: offline.
        return info != null && info.isConnected();
    }

    // A blocking GET (call it off the main thread): the body, or null on a failure or an HTTP error.
    public static byte[] httpGet(String url) {
        // Stays null when openConnection throws, so finally only disconnects an opened connection.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request; a non-2xx status returns before the body is read.
            if (connection.getResponseCode() / 100 != 2)
                return null;

            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // A blocking GET of JSON parsed into the given type (call it off the main thread): null on any failure.
    public static <T> T httpGetJson(String url, Class<T> type) {
        try {
            byte[] data = httpGet(url);
            // A Gson parse error on malformed JSON is caught below and also gives null.
            return data == null ? null : new Gson().fromJson(new String(data, StandardCharsets.UTF_8), type);
        } catch (Exception ex) {
            return null;
        }
    }

    // Reads a stream to its end.
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end; short reads just loop again.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
