package com.norvirel.Helpers.Route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The route log: one row per GPS fix, kept until the server has it (MapActivity sends it in
 * batches and removes what was confirmed).
 */
public class RouteDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "route.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "RouteLog";

    public RouteDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so ids only grow, and Remove's "id <= ?" relies on
        // that.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lon REAL, "
                + "speed REAL, bearing INTEGER, time INTEGER, userid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table loses every row not yet sent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Stores a fix: speed in m/s, time in epoch milliseconds. Returns the row id. */
    public long Insert(double lat, double lon, double speed, int bearing, long time, String userId) {
        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("speed", speed);
        values.put("bearing", bearing);
        values.put("time", time);
        values.put("userid", userId);
        // insert returns -1 when the row could not be stored.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** At most limit rows, oldest first. */
    public List<RouteModel> Get(int limit) {
        List<RouteModel> models = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"id", "lat", "lon", "speed", "bearing", "time", "userid"},
                null, null, null, null, "id ASC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                RouteModel model = new RouteModel();
                model.Id = cursor.getLong(0);
                model.Lat = cursor.getDouble(1);
                model.Lon = cursor.getDouble(2);
                model.Speed = cursor.getDouble(3);
                model.Bearing = cursor.getInt(4);
                model.Time = cursor.getLong(5);
                model.UserId = cursor.getString(6);
                models.add(model);
            }
        }
        return models;
    }

    /** Deletes every row up to and including id. */
    public int Remove(long id) {
        // Pass the last id of a confirmed batch. Rows stored while it was sent have larger ids and
        // stay.
        return getWritableDatabase().delete(TABLE, "id <= ?", new String[]{String.valueOf(id)});
    }
}
