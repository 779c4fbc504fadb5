package com.norvirel.Helpers.Offline;

// Answers of the DownloadManager, always on the main thread.
public interface IDownloadListener {
    void onDownloadFinished();

    // val: bytes so far, split: percent, max: total bytes (0 when unknown)
    void onDownloadProgress(int val, int split, int max);

    void onFileVersionAvailable(String status);

    // binary: true when the file download itself failed
    void onError(String status, Boolean binary);

    void onFileUrlAvailable(String url);
}
