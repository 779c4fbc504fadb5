/*
 * Serves the downloaded MBTiles file over HTTP: a generated style whose one raster source points
 * back at this server, and PNG tiles looked up by zoom, column and row. Every request opens the
 * SQLite file read-only and closes it before answering, so no handle is held between requests. A
 * missing file or an unknown path gives 404, and an exception while serving gives 500 with its
 * message.
 */
package com.norvirel.Helpers.Offline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

// Serves the downloaded map file (MBTiles) on localhost:8080 for the map view:
// /style/style.json a raster style over this server's tiles, /tiles/{z}/{x}/{y}.png the tiles.
public class TileServer extends NanoHTTPD {
    public static final int PORT = 8080;
    private static final String TAG = "TileServer";
    /**
     * Tile template placed in the style; the map view fills in z, x and y and requests those paths
     * from serve.
     */
    private static final String TILES_URL = "http://localhost:" + PORT + "/tiles/{z}/{x}/{y}.png";

    public TileServer() {
        super("localhost", PORT);
    }

    // Starts the server once; a running server is left alone.
    public synchronized void StartIfNotRunning() {
        // Synchronized together with isAlive, so two concurrent callers cannot both call start.
        if (isAlive()) return;
        try {
            // Uses daemon threads. On an IOException the server stays down and a later call tries
            // again.
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "Cannot start the tile server", e);
            Crashes.trackError(e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        File file = FileManager.INSTANCE.GetFile(FileManager.MAPFILE_NAME);
        if (!file.exists()) return NotFound();

        SQLiteDatabase db = null;
        try {
            // Each request opens its own read-only connection, and the finally block closes it.
            db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseCorruptErrorHandler());
            if (uri.equals("/style/style.json")) return Style(db);
            if (uri.startsWith("/tiles/")) return Tile(db, uri);
            return NotFound();
        } catch (Exception e) {
            Log.e(TAG, "Cannot serve " + uri, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        } finally {
            if (db != null) db.close();
        }
    }

    // A raster style over this server's tiles, with the zoom range of the file.
    private Response Style(SQLiteDatabase db) {
        int minZoom = 0, maxZoom = 22;
        try (Cursor c = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
            // MIN and MAX over an empty tiles table return one row of NULLs, so the defaults 0 and
            // 22 stay.
            if (c.moveToFirst() && !c.isNull(0)) {
                minZoom = c.getInt(0);
                maxZoom = c.getInt(1);
            }
        }
        // Locale.US keeps the numbers in ASCII digits whatever the device locale is.
        String json = String.format(Locale.US,
                "{\"version\":8,\"name\":\"Norvirel offline chart\","
                        + "\"sources\":{\"chart\":{\"type\":\"raster\",\"tiles\":[\"%s\"],\"tileSize\":256,\"minzoom\":%d,\"maxzoom\":%d}},"
                        + "\"layers\":[{\"id\":\"chart\",\"type\":\"raster\",\"source\":\"chart\"}]}",
                TILES_URL, minZoom, maxZoom);
        return newFixedLengthResponse(Response.Status.OK, "application/json", json);
    }

    // /tiles/z/x/y.png; MBTiles rows count from the south (TMS), so y is flipped.
    private Response Tile(SQLiteDatabase db, String uri) {
        String[] parts = uri.substring("/tiles/".length()).split("/");
        if (parts.length != 3) return NotFound();
        int z, x, y;
        try {
            z = Integer.parseInt(parts[0]);
            x = Integer.parseInt(parts[1]);
            int dot = parts[2].indexOf('.');
            // The extension is cut off and not checked: 2.png and 2.jpg both give y 2.
            y = Integer.parseInt(dot >= 0 ? parts[2].substring(0, dot) : parts[2]);
        } catch (NumberFormatException e) {
            return NotFound();
        }
        // Only zoom levels 0..30 are looked up, which also keeps the shift below well inside a
        // long.
        if (z < 0 || z > 30) return NotFound();
        // Example: /tiles/3/4/2.png gives row (1 << 3) - 1 - 2 = 5; a y above 2^z - 1 gives a
        // negative row, no match and a 404.
        long row = (1L << z) - 1 - y;
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(row)})) {
            if (!c.moveToFirst() || c.isNull(0)) return NotFound();
            byte[] data = c.getBlob(0);
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(data), data.length);
        }
    }

    private Response NotFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
