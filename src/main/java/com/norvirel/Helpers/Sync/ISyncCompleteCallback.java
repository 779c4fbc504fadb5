package com.norvirel.Helpers.Sync;

// Called on the main thread when a SyncManager run ended, whether it succeeded or not.
public interface ISyncCompleteCallback {
    /**
     * Receives no success flag; a failed run looks the same as a good one.
     */
    void onFinished();
}
