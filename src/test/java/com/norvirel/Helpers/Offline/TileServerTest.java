/*
 * Checks the local tile server that serves the downloaded map file, and the update offer
 * MapActivity makes to a full-version user. setUp starts the StubServer, copies a fixture mbtiles
 * file to FileManager's map file location and records for it the version the server advertises by
 * default. tearDown restores that server version, clears the full version, deletes temporary files
 * and stops the tile server, because these are singletons that outlive each test.
 */
package com.norvirel.Helpers.Offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.TestSupport;
import com.norvirel.Views.DownloadActivity;
import com.norvirel.Views.MapActivity;
import com.norvirel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/** The downloaded map file in use: tile server, splash check, full-version update check. */
@RunWith(RobolectricTestRunner.class)
public class TileServerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.Server();
        TestSupport.GrantAll();
        // The directory is created first because Files.copy throws when the target's parent
        // directory does not exist.
        FileManager.MAPFILE_DIR.mkdirs();
        Files.copy(Paths.get("stubs/server/chart.mbtiles"), FileManager.INSTANCE.GetFile(FileManager.MAPFILE_NAME).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        FileManager.INSTANCE.SetFileVersion(FileManager.MAPFILE_NAME, "2024.06.1");
    }

    @After
    public void tearDown() {
        server.setMapFileVersion("2024.06.1");
        SubscriptionManager.INSTANCE.SetIsFullVersion(TestSupport.App(), null);
        FileManager.INSTANCE.DeleteAllTemporaryFiles(false);
        TileServerManager.INSTANCE.TileServer.stop();
    }

    @Test
    public void styleSpansTheFileZoomsAndTmsRowsAreFlipped() {
        TileServerManager.INSTANCE.TileServer.StartIfNotRunning();
        String style = new String(NetworkUtils.httpGet("http://localhost:8080/style/style.json"));
        // The style must advertise the zoom range held in the file, 10 to 12.
        assertTrue(style, style.contains("\"minzoom\":10,\"maxzoom\":12"));
        // Same column at zoom 10, rows 336 and 687: only 336 is served, which holds when the
        // server flips the row to 2^10 - 1 - 336 = 687 before looking it up, and 687 flips back to
        // 336, which has no tile.
        assertNotNull(NetworkUtils.httpGet("http://localhost:8080/tiles/10/525/336.png"));
        assertNull(NetworkUtils.httpGet("http://localhost:8080/tiles/10/525/687.png"));
    }

    @Test
    public void fullVersionIsOfferedOnlyANewerMap() {
        SubscriptionManager.INSTANCE.SetIsFullVersion(TestSupport.App(), new Date(System.currentTimeMillis() + 86400000L));
        TestSupport.StartMap();
        // Waiting for the version request proves the check ran; the extra idle gives a late dialog
        // time to appear, so the null check that follows means no offer was made for an equal
        // version.
        assertTrue(TestSupport.WaitFor(() -> server.requests().contains("GET /api/file/version/" + FileManager.MAPFILE_NAME)));
        TestSupport.Idle(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A newer advertised version makes the next start offer the update.
        server.setMapFileVersion("2024.07.1");
        MapActivity map = TestSupport.StartMap().get();
        assertTrue(TestSupport.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Map update available", shadowOf(dialog).getTitle());
        // In this dialog the negative button is the one that leads to DownloadActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}
