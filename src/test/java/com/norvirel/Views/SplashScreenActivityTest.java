package com.norvirel.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.norvirel.Constants;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final File map = FileManager.INSTANCE.GetFile(FileManager.MAPFILE_NAME);

    @Before
    public void setUp() {
        TestSupport.Server();
        TestSupport.GrantAll();
        FileManager.MAPFILE_DIR.mkdirs();
    }

    @After
    public void tearDown() {
        for (File f : FileManager.MAPFILE_DIR.listFiles()) f.delete();
    }

    private SplashScreenActivity splash;

    private void assertHandsOverToMap() {
        ShadowLooper.idleMainLooper(Constants.SplashDuration, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
    }

    private void start() {
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @Test
    public void cleanInstallHandsOverToMap() {
        start();
        assertHandsOverToMap();
    }

    @Test
    public void oldMapFileIsRemovedAndMapFileStays() throws Exception {
        File org = FileManager.INSTANCE.GetFile(FileManager.ORG_MAPFILE_NAME);
        new FileOutputStream(org).close();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(map, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER)");
        db.execSQL("INSERT INTO tiles VALUES (14)");
        db.close();

        start();

        assertFalse(org.exists());
        assertTrue(map.exists());
        assertHandsOverToMap();
    }

    @Test
    public void corruptMapFileAsksAndNoGoesOnToMap() throws Exception {
        try (FileOutputStream out = new FileOutputStream(map)) {
            out.write("not a database, just some broken bytes".getBytes());
        }

        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(com.norvirel.R.string.splasherror_alert_titel), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertHandsOverToMap();

        // what "yes" does before it exits: the map folder is emptied, the map file too
        FileManager.INSTANCE.DeleteAllTemporaryFiles(false);
        assertFalse(map.exists());
    }
}
