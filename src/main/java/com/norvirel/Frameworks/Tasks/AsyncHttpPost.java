package com.norvirel.Frameworks.Tasks;

import android.os.Handler;
import android.os.Looper;

import com.norvirel.Frameworks.Utils.NetworkUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body off the main thread and hands the reply text to the listener on the main
 * thread: trimmed, or "" when the request failed or the server answered an HTTP error.
 */
public class AsyncHttpPost {

    public interface Listener {
        void onResult(String data);
    }

    private final String _jsonBody;
    private Listener _listener;

    public AsyncHttpPost(String jsonBody) {
        // A null body is sent as an empty one.
        _jsonBody = jsonBody == null ? "" : jsonBody;
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    public void execute(String url) {
        new Thread(() -> {
            String reply = Post(url);
            // The listener is read when the reply arrives on the main thread, so one set after
            // execute still gets it.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (_listener != null)
                    _listener.onResult(reply);
            });
        }).start();
    }

    private String Post(String url) {
        HttpURLConnection connection = null;
        try {
            byte[] body = _jsonBody.getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(NetworkUtils.TIMEOUT);
            connection.setReadTimeout(NetworkUtils.TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The UTF-8 byte count, not the character count; they differ for non-ASCII text.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            // Any non-2xx status is answered like a failed request; the body is not read.
            if (connection.getResponseCode() / 100 != 2)
                return "";

            try (InputStream in = connection.getInputStream()) {
                return new String(NetworkUtils.readAll(in), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ex) {
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
