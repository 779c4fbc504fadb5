/*
 * Chains three DownloadManager requests for the offline map file. _step records which answer is
 * awaited, so each callback acts only when its step matches, and stale or repeated answers are
 * ignored. The screen listens only between onStart and onStop. Progress updates the bar and text,
 * success closes the screen, and an error resets to idle, re-enables the button and shows the file
 * state again.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvirel.Helpers.Offline.DownloadManager;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.Helpers.Offline.IDownloadListener;
import com.norvirel.R;

// Downloads the offline map: latest version -> file URL -> download with progress, then back
// to the map (which restarts on the local tile server, DownloadManager asks it to).
public class DownloadActivity extends Activity implements IDownloadListener {

    /**
     * Idle means no run is active; each other value names the answer the screen is waiting for.
     */
    private enum Step { Idle, Version, Url, Download }

    private Step _step = Step.Idle;
    private TextView _status, _progressText;
    private Button _button;
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        _status = findViewById(R.id.download_status);
        _progressText = findViewById(R.id.download_progresstext);
        _button = (Button) findViewById(R.id.download_button);
        _progressBar = findViewById(R.id.download_progressbar);
        _button.setOnClickListener(v -> StartDownload());
        // Shows whether the file is present, with its version, before any download.
        ShowFileState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with StopListening in onStop.
        DownloadManager.INSTANCE.StartListening(this);
    }

    @Override
    protected void onStop() {
        DownloadManager.INSTANCE.StopListening(this);
        super.onStop();
    }

    private void ShowFileState() {
        if (FileManager.INSTANCE.FileExists(FileManager.MAPFILE_NAME)) {
            String version = FileManager.INSTANCE.GetFileVersion(FileManager.MAPFILE_NAME);
            _status.setText(getString(R.string.downloadpage_state_present,
                    version != null ? version : getString(R.string.downloadpage_version_unknown)));
        } else {
            _status.setText(R.string.downloadpage_state_missing);
        }
    }

    private void StartDownload() {
        _step = Step.Version;
        // Disabled until an error resets the step, so a second run cannot start alongside the
        // first.
        _button.setEnabled(false);
        _progressBar.setProgress(0);
        _progressText.setTextColor(Color.DKGRAY);
        _progressText.setText(R.string.downloadpage_checking);
        DownloadManager.INSTANCE.GetLatestFileVersion(FileManager.MAPFILE_NAME);
    }

    // region IDownloadListener
    @Override
    public void onFileVersionAvailable(String status) {
        // Ignores a version answer that arrives outside the Version step.
        if (_step != Step.Version) return;
        _step = Step.Url;
        _progressText.setText(getString(R.string.downloadpage_starting, status));
        DownloadManager.INSTANCE.GetFileUrl(FileManager.MAPFILE_NAME);
    }

    @Override
    public void onFileUrlAvailable(String url) {
        if (_step != Step.Url) return;
        _step = Step.Download;
        DownloadManager.INSTANCE.DownloadFile(url, FileManager.MAPFILE_NAME);
    }

    @Override
    public void onDownloadProgress(int val, int split, int max) {
        // split drives the bar. val and max are divided by 1024 with integer division, so a val of
        // 1536000 shows as 1500.
        _progressBar.setProgress(split);
        // A max of zero or less means the total is unknown, so only the received amount is shown.
        _progressText.setText(max > 0
                ? getString(R.string.downloadpage_progress, split, val / 1024, max / 1024)
                : getString(R.string.downloadpage_progress_unknown, val / 1024));
    }

    @Override
    public void onDownloadFinished() {
        _step = Step.Idle;
        // Ends this screen and returns to the previous one.
        finish();
    }

    @Override
    public void onError(String status, Boolean binary) {
        // Errors that arrive after a finish or reset change nothing.
        if (_step == Step.Idle) return;
        _step = Step.Idle;
        _button.setEnabled(true);
        _progressText.setTextColor(Color.RED);
        _progressText.setText(getString(R.string.downloadpage_error, status));
        ShowFileState();
    }
    // endregion
}
