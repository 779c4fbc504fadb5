/*
 * Exercises the offline chart download end to end against the stub server. A successful download
 * must store a file the same length as the stub chart, report its version and set a restart flag.
 * The next map start consumes that flag by finishing and relaunching. After that, the map style
 * must be served by a local tile server whose tiles equal rows of the same MBTiles file. A failing
 * or missing download must leave neither the chart nor its temporary file and must not finish the
 * screen; shared singletons are reset after each test.
 */
package com.norvirel.Views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.Offline.DownloadManager;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.Helpers.Offline.TileServerManager;
import com.norvirel.R;
import com.norvirel.TestSupport;
import com.norvirel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private StubServer server;
    private DownloadActivity download;
    private final String name = FileManager.MAPFILE_NAME;

    @Before
    public void setUp() {
        server = TestSupport.Server();
        TestSupport.GrantAll();
        download = Robolectric.setupActivity(DownloadActivity.class);
    }

    @After
    public void tearDown() {
        server.setFailing(false);
        DownloadManager.INSTANCE.SetRestartActivity(false);
        FileManager.INSTANCE.DeleteAllTemporaryFiles(false);
        // The tile server is a singleton, so it is stopped here to keep the next test from finding
        // it running.
        TileServerManager.INSTANCE.TileServer.stop();
    }

    private static String Text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadedMapIsServedByLocalTileServerAfterRestart() {
        assertEquals("No chart downloaded yet", Text(download, R.id.download_status));
        download.findViewById(R.id.download_button).performClick();
        // The activity finishes itself once the download completes.
        assertTrue(TestSupport.WaitFor(download::isFinishing));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.download_progressbar)).getProgress());
        assertEquals(new File("stubs/server/chart.mbtiles").length(), FileManager.INSTANCE.GetFile(name).length());
        assertTrue(DownloadManager.INSTANCE.GetRestartActivity());
        assertEquals("Chart downloaded, version 2024.06.1",
                Text(Robolectric.setupActivity(DownloadActivity.class), R.id.download_status));

        MapActivity old = TestSupport.StartMap().get();
        assertTrue(old.isFinishing());
        assertFalse(DownloadManager.INSTANCE.GetRestartActivity());
        // The relaunch intent recorded from the old activity is replayed to build the new map
        // screen.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(old).getNextStartedActivity()).setup().get();
        MapboxMap mapboxMap = TestSupport.Map(map);
        // Also waits for point-of-interest sync to end, so the style check does not race that
        // background work.
        assertTrue(TestSupport.WaitFor(() -> mapboxMap.getStyle() != null && !Constants.IsSyncingPointsOfInterests));
        Style style = mapboxMap.getStyle();
        assertEquals("http://localhost:8080/style/style.json", style.getUri());
        JsonObject sources = JsonParser.parseString(style.getJson()).getAsJsonObject().getAsJsonObject("sources");
        // Takes the tile URL template of the first source in the style JSON.
        String tiles = sources.entrySet().iterator().next().getValue().getAsJsonObject().getAsJsonArray("tiles").get(0).getAsString();
        byte[] tile = NetworkUtils.httpGet(tiles.replace("{z}", "12").replace("{x}", "2103").replace("{y}", "1346"));
        // MBTiles stores rows in TMS order, so tile y 1346 at zoom 12 is row 2^12 − 1 − 1346 =
        // 2749.
        assertArrayEquals(Blob(12, 2103, 2749), tile);
    }

    @Test
    public void failedDownloadShowsErrorAndLeavesNoMapFile() {
        server.setFailing(true);
        download.findViewById(R.id.download_button).performClick();
        assertTrue(TestSupport.WaitFor(() -> Text(download, R.id.download_progresstext).startsWith("Download failed: HTTP 500")));
        assertTrue(download.findViewById(R.id.download_button).isEnabled());

        // the server names a file it does not have
        server.setFailing(false);
        download.findViewById(R.id.download_button).performClick();
        // Feeds a version and a URL to a file the stub server lacks straight into the download
        // callbacks.
        download.onFileVersionAvailable("2024.06.1");
        download.onFileUrlAvailable(server.baseUrl() + "files/missing.mbtiles");
        assertTrue(TestSupport.WaitFor(() -> Text(download, R.id.download_progresstext).startsWith("Download failed: HTTP 404")));
        // Neither the chart nor its .tmp partial file may remain after the failed transfer.
        assertFalse(FileManager.INSTANCE.FileExists(name) || FileManager.INSTANCE.FileExists(name + ".tmp"));
        assertFalse(download.isFinishing() || DownloadManager.INSTANCE.GetRestartActivity());
        assertEquals("No chart downloaded yet", Text(download, R.id.download_status));
    }

    private static byte[] Blob(int z, int x, int row) {
        // Reads the expected tile straight from the stub chart, opened read-only;
        // try-with-resources closes the cursor and finally closes the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File("stubs/server/chart.mbtiles").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                new String[]{"" + z, "" + x, "" + row})) {
            c.moveToFirst();
            return c.getBlob(0);
        } finally {
            db.close();
        }
    }
}
