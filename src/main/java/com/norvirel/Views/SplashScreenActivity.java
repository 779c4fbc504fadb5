/*
 * Shows a splash screen, starts crash and analytics reporting, checks the offline map file and
 * then opens MapActivity. onResume chooses the path. Without storage write permission it moves
 * straight on. If the map file exists, it is opened read-only and its highest tile zoom level is
 * read; a missing level or a failed open shows a dialog offering to delete temporary files and
 * quit. Otherwise MapActivity opens after the full splash delay. Done opens MapActivity after half
 * that delay and closes the splash.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.core.content.PermissionChecker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Constants;
import com.norvirel.Helpers.Offline.DatabaseCorruptErrorHandler;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.R;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            // Colouring the navigation bar needs API 21, matching the routing screen.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.navbar_color_dark));
            }

            // Keeps the screen on while the splash is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.spashscreen);
            // Starts App Center before anything else reports through Crashes.
            AppCenter.start(getApplication(), "YOUR_APPCENTER_APP_SECRET", Analytics.class, Crashes.class);

            /*It is called very early to be able to tag errors as early as possible*/
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, "Splashscreen",null);

        } catch (Exception ex) {
            // Appends the exception message so the user sees why startup failed. The activity
            // stays open.
            new AlertDialog.Builder(this).setMessage(
                    getString(R.string.UnkownErrorDescription) + ex.getMessage())
                    .setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError( ex);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

        }catch (Exception e){
           Crashes.trackError( e);
        }
    }

    @Override
    protected void onResume() {

        try {
            super.onResume();

            // Without write permission the map checks are skipped, and MapActivity opens after the
            // short delay.
            if(selfPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                Done();
                return;
            }

            // If a file under ORG_MAPFILE_NAME exists, the tile cache is deleted, with false
            // passed, before the map file is checked.
            if( FileManager.INSTANCE.FileExists(FileManager.ORG_MAPFILE_NAME)){
                FileManager.INSTANCE.DeleteTileCache(false);
            }

            if(FileManager.INSTANCE.FileExists(FileManager.MAPFILE_NAME)){
                int maxzoom = -1;
                DatabaseCorruptErrorHandler handler = new DatabaseCorruptErrorHandler(); //to prevent default handler, clearing the database
                // Opens the file read-only. Try-with-resources closes both the cursor and the
                // database on every path, including the early returns.
                try(SQLiteDatabase db = SQLiteDatabase.openDatabase(FileManager.INSTANCE.GetFile(FileManager.MAPFILE_NAME).toString(), null,SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, handler);
                    Cursor cursor = db.rawQuery("SELECT MAX(zoom_level) FROM tiles;", new String[]{})){
                    // An empty tiles table gives one NULL row: no zoom level.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        maxzoom = cursor.getInt(0);
                    }

                    // A value of -1 means no zoom level could be read, so the map file is treated
                    // as unusable.
                    if( maxzoom == -1) {
                        ShowDialog();
                        return;
                    }
                }catch(Exception e){
                    // Failures to open or query the file, such as a missing tiles table, are also
                    // treated as an unusable map.
                    ShowDialog();
                    return;
                }

                // A usable map file takes the shorter Done path instead of the full splash delay.
                Done();
                return;
            }

            // With no map file present, waits the full splash duration before opening the map.
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(SplashScreenActivity.this, MapActivity.class);
                startActivity(intent);
                finish();
            }, Constants.SplashDuration.intValue());

        }catch (Exception e){
            Crashes.trackError( e);
            // After reporting, any unexpected error still moves on to MapActivity.
            Done();
        }
    }
    /**
     * Returns true below API 23, where permissions are granted at install. On newer devices it
     * uses Context.checkSelfPermission when the app targets API 23 or higher, and
     * PermissionChecker otherwise. If the package lookup fails, targetSdkVersion stays 0 and the
     * PermissionChecker branch is used.
     */
    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        int targetSdkVersion = 0;

        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(this, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }
    /**
     * The negative button continues to the map through Done. The positive button deletes temporary
     * files, with false passed, finishes the activity and ends the process with System.exit(0).
     */
    public void ShowDialog(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.splasherror_alert_titel)
                .setMessage(R.string.splasherror_alert_text)
                .setNegativeButton(R.string.splasherror_alert_no, (dialog, which) -> Done()).setPositiveButton(R.string.splasherror_alert_yes, (dialog, which) -> {
                    FileManager.INSTANCE.DeleteAllTemporaryFiles(false);
                    finish();
                    System.exit(0);
                }).show();
    }
    @Override
    protected void onPause() {
        try {
            super.onPause();

        } catch (Exception e) {
            new AlertDialog.Builder(this).setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError( e);
            // Even after a failed pause, startup continues to MapActivity.
            Done();
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            new AlertDialog.Builder(this).setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle).setCancelable(true).show();
            Crashes.trackError( e);
        }
    }

    /**
     * Delays by half of SplashDuration, for example 1000 ms when that value is 2000. Handler()
     * binds to the calling thread's looper; every caller here runs on the main thread.
     */
    public void Done(){
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(SplashScreenActivity.this, MapActivity.class);
            startActivity(intent);
            finish();
        }, Constants.SplashDuration/2);
    }
}
