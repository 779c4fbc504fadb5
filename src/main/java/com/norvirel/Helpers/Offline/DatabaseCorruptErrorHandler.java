package com.norvirel.Helpers.Offline;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Log;

import com.microsoft.appcenter.crashes.Crashes;

// Replaces SQLite's default handler, which deletes a corrupt database file: this one only
// reports it, so the caller decides (the splash screen asks the user).
public class DatabaseCorruptErrorHandler implements DatabaseErrorHandler {
    private static final String TAG = "DatabaseCorrupt";

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        // A null database logs as "unknown".
        String path = dbObj != null ? dbObj.getPath() : "unknown";
        Log.e(TAG, "Corrupt database: " + path);
        // The exception is built, not thrown, so it is reported with a stack trace without
        // stopping the app; the file is left in place.
        Crashes.trackError(new SQLiteDatabaseCorruptException("Corrupt database: " + path));
    }
}
