package com.norvirel.Frameworks.Tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.norvirel.Frameworks.Utils.NetworkUtils;

/**
 * Downloads and decodes an image off the main thread. The listener is called on the main thread,
 * and only when a bitmap was decoded: a failed download or a non-image is dropped silently.
 */
public class DownloadImageTask {

    public interface Listener {
        void onDownloaded(Bitmap icon);
    }

    private final Listener _listener;

    public DownloadImageTask(Listener listener) {
        _listener = listener;
    }

    public void execute(String url) {
        // A new thread per image.
        new Thread(() -> {
            byte[] data = NetworkUtils.httpGet(url);
            // decodeByteArray yields null for data that is not an image, so that case never
            // reaches the listener.
            Bitmap icon = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (icon != null && _listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> _listener.onDownloaded(icon));
            }
        }).start();
    }
}
