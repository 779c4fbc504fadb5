package com.norvirel.Helpers.Offline;

import android.os.Handler;
import android.os.Looper;

import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Asks the server for a file's version and URL and downloads it into MAPFILE_DIR. The work runs
// on one background thread (requests are handled in order), the answers go to the listeners on
// the main thread.
public enum DownloadManager {
    INSTANCE;

    private final List<IDownloadListener> _listeners = new ArrayList<>();
    private final Map<String, String> _latestVersions = new HashMap<>();
    /**
     * One thread runs every request in order, so a DownloadFile queued after GetLatestFileVersion
     * finds the version it stored. Daemon, so it never holds the process open.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DownloadManager");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile: it is written on the download thread and read from other threads.
     */
    private volatile boolean _restartActivity = false;

    /**
     * A listener already added is not added again, so it gets each event once.
     */
    public void StartListening(IDownloadListener listener) {
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) _listeners.add(listener);
        }
    }

    public void StopListening(IDownloadListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    public boolean GetRestartActivity() {
        return _restartActivity;
    }

    public void SetRestartActivity(boolean restart) {
        _restartActivity = restart;
    }

    // GET api/file/version/<name> -> onFileVersionAvailable(version)
    public void GetLatestFileVersion(String name) {
        _executor.execute(() -> {
            try {
                String version = FetchVersion(name);
                Notify(l -> l.onFileVersionAvailable(version));
            } catch (Exception e) {
                Fail(e, false);
            }
        });
    }

    // GET api/file/url/<name> -> onFileUrlAvailable(url)
    public void GetFileUrl(String name) {
        _executor.execute(() -> {
            try {
                String url = GetText(Constants.BaseUrl + "api/file/url/" + name);
                Notify(l -> l.onFileUrlAvailable(url));
            } catch (Exception e) {
                Fail(e, false);
            }
        });
    }

    // Downloads url to a temporary file, then puts it in place of <name> with its version.
    public void DownloadFile(String url, String name) {
        _executor.execute(() -> {
            // The download goes to a side file, so the current file stays usable until the
            // download is complete.
            File temporary = FileManager.INSTANCE.GetFile(name + FileManager.TEMPORARY_SUFFIX);
            try {
                String version;
                synchronized (_latestVersions) {
                    version = _latestVersions.get(name);
                }
                // The version is fixed before the download starts and is stored with the file
                // afterwards.
                if (version == null) version = FetchVersion(name);

                // A failed mkdirs is not checked; the FileOutputStream then throws and the failure
                // is reported.
                FileManager.MAPFILE_DIR.mkdirs();
                HttpURLConnection connection = Open(url);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temporary)) {
                    // getContentLength gives -1 when the server sends no length; then percent
                    // stays 0.
                    long total = connection.getContentLength();
                    long done = 0;
                    int lastPercent = -1;
                    long lastReported = 0;
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    // read gives -1 at the end, and never 0 with a non-empty buffer.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // done * 100 is a long, so no overflow: 5 MB of 20 MB gives 25.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // report each new percent (or each MB when the size is unknown)
                        if (percent != lastPercent || (total <= 0 && done - lastReported >= 1024 * 1024)) {
                            lastPercent = percent;
                            lastReported = done;
                            Progress(done, percent, total);
                        }
                    }
                    // A cut connection leaves a short file: throwing deletes the temporary file
                    // and keeps the old one.
                    if (total > 0 && done != total) throw new IOException("Download incomplete: " + done + " of " + total + " bytes");
                    // A final report, so listeners see the last byte count.
                    if (lastReported != done) Progress(done, total > 0 ? 100 : 0, total);
                } finally {
                    // Runs after the streams are closed.
                    connection.disconnect();
                }

                File target = FileManager.INSTANCE.GetFile(name);
                // When renameTo cannot overwrite an existing file, the old file is deleted and the
                // rename tried once more.
                if (!temporary.renameTo(target) && !(target.delete() && temporary.renameTo(target)))
                    throw new IOException("Cannot move the download to " + target);
                // The version is saved only once the new file is in place.
                FileManager.INSTANCE.SetFileVersion(name, version);
                SetRestartActivity(true);
                Notify(IDownloadListener::onDownloadFinished);
            } catch (Exception e) {
                temporary.delete();
                // binary is true only for a failed file download, false for the version and URL
                // requests.
                Fail(e, true);
            }
        });
    }

    private String FetchVersion(String name) throws IOException {
        String version = GetText(Constants.BaseUrl + "api/file/version/" + name);
        synchronized (_latestVersions) {
            _latestVersions.put(name, version);
        }
        return version;
    }

    private static HttpURLConnection Open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Longer than NetworkUtils.TIMEOUT; the read timeout applies to each read, not to the
        // whole download.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request; a non-2xx status disconnects before throwing.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private static String GetText(String url) throws IOException {
        HttpURLConnection connection = Open(url);
        try (InputStream in = connection.getInputStream()) {
            String text = new String(NetworkUtils.readAll(in), StandardCharsets.UTF_8).trim();
            // Throws, so listeners never get an empty version or URL.
            if (text.isEmpty()) throw new IOException("Empty answer from " + url);
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private void Progress(long done, int percent, long total) {
        // The listener takes ints, so values are capped at Integer.MAX_VALUE; max is 0 when the
        // size is unknown.
        int max = total > 0 ? (int) Math.min(total, Integer.MAX_VALUE) : 0;
        int val = (int) Math.min(done, Integer.MAX_VALUE);
        Notify(l -> l.onDownloadProgress(val, percent, max));
    }

    private void Fail(Exception e, boolean binary) {
        Crashes.trackError(e);
        // getMessage can be null; toString at least gives the exception class.
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        Notify(l -> l.onError(message, binary));
    }

    private interface Call { void On(IDownloadListener listener); }

    // Calls every listener on the main thread, on a copy of the list (listeners may stop listening).
    private void Notify(Call call) {
        // The list is copied when the post runs, so a listener added between the event and its
        // delivery also gets it.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<IDownloadListener> snapshot;
            synchronized (_listeners) {
                snapshot = new ArrayList<>(_listeners);
            }
            for (IDownloadListener listener : snapshot) call.On(listener);
        });
    }
}
