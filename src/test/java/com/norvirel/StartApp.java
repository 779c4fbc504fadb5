/*
 * Runs the app's start end to end under Robolectric with native graphics, as one test method that
 * prints and asserts nothing. It points the app's base and service URLs at a fresh StubServer,
 * builds the splash screen, advances the main looper by the splash duration, then builds
 * MapActivity from the intent the splash started. After polling the syncing flag it reports the
 * visible texts, the sync.db row counts and any showing dialog, then lays out and draws the window
 * into a bitmap saved as a PNG.
 */
package com.norvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.appcenter.AppCenter;
import com.norvirel.Views.MapActivity;
import com.norvirel.Views.SplashScreenActivity;
import com.norvirel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test): mvn test -Dtest=StartApp. Starts the server stand-in, launches the splash screen,
 * follows it to the map, waits for the POI sync, then prints the screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppCenter.setNetworkRequestsAllowed(false); // App Center's servers are outside this machine
        StubServer server = StubServer.start();
        Constants.BaseUrl = server.baseUrl();
        Constants.ServiceUrl = server.baseUrl();

        // setup() runs create, start and resume, so the splash has posted its delayed work before
        // the looper is advanced.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idling by exactly SplashDuration runs work the splash posted for that delay; next is
        // null if it was posted for later.
        ShadowLooper.idleMainLooper(Constants.SplashDuration, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();

        Activity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        // At most 600 rounds of a 50 ms real sleep plus 50 ms of looper time, about 30 s, so
        // background sync threads and the main-thread work they post both progress; the loop ends
        // early once the flag clears.
        for (int i = 0; i < 600 && Constants.IsSyncingPointsOfInterests; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View root = map.getWindow().getDecorView();
        System.out.println("Screen: " + map.getClass().getSimpleName() + (Constants.IsSyncingPointsOfInterests ? " (sync still running)" : " (sync finished)"));
        PrintTexts(root);
        // Opened read-only, so reporting the counts cannot change the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(map.getDatabasePath("sync.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        System.out.println("sync.db: " + DatabaseUtils.queryNumEntries(db, "PointsOfInterests") + " points of interest, "
                + DatabaseUtils.queryNumEntries(db, "Properties") + " properties, " + DatabaseUtils.queryNumEntries(db, "Icons") + " icons");
        db.close();
        // The latest dialog may already have been dismissed, so isShowing decides whether it is
        // reported.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            System.out.println("Dialog over the map: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }

        // Measuring and laying out at exactly 480×800 makes the drawing match the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void PrintTexts(View view) {
        // Depth-first walk; an invisible or gone view hides its whole subtree, and empty texts are
        // skipped, while buttons and edit fields print too since they are TextViews.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) PrintTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
