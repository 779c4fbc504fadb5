/*
 * Tests route planning from the map screen: opening the web planner, taking a route back from it,
 * drawing and clearing it, and opening its PDF. The planner is a WebView whose URL carries the
 * last known position and, for the full version, a token. A route comes back as a console message.
 * The PDF is then downloaded to route.pdf in the map directory, and the route line is drawn when
 * the map resumes. The stored route lives both in a static field and in storage, so tearDown
 * clears it along with the full version and the PDF.
 */
package com.norvirel.Views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.Helpers.Routing.Point;
import com.norvirel.Helpers.Routing.Route;
import com.norvirel.Helpers.Settings.LastKnownPositionManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;
import com.norvirel.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    /**
     * Fixed destination of the route PDF; the same file is deleted after each test.
     */
    private final File pdf = new File(FileManager.MAPFILE_DIR, "route.pdf");
    private ActivityController<MapActivity> map;

    @Before
    public void setUp() {
        TestSupport.Server();
        TestSupport.GrantAll();
        map = TestSupport.StartMap();
    }

    @After
    public void tearDown() {
        RoutingActivity.SetRoute(TestSupport.App(), null);
        SubscriptionManager.INSTANCE.SetIsFullVersion(TestSupport.App(), null);
        pdf.delete();
    }

    private void tap(int id) { TestSupport.Tap(map.get().findViewById(id)); }

    private String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Taps the route button, checks that the started intent targets RoutingActivity, and builds
     * the planner from that same intent.
     */
    private RoutingActivity openPlanner() {
        tap(R.id.routebutton);
        Intent next = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RoutingActivity.class, next).setup().get();
    }

    private static String url(RoutingActivity planner) {
        return shadowOf((WebView) planner.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * The route's line annotations sit in a private LineManager field of the map's helper, read
     * here by reflection.
     */
    private LineManager lines() throws Exception {
        java.lang.reflect.Field f = map.get().MapViewHelper.getClass().getDeclaredField("_routeManager");
        f.setAccessible(true);
        return (LineManager) f.get(map.get().MapViewHelper);
    }

    @Test
    public void plannedRouteIsSavedDrawnAndCleared() throws Exception {
        LastKnownPositionManager.INSTANCE.SetLastKnownPosition(map.get(), 51.5f, 3.25f, 12);
        RoutingActivity planner = openPlanner();
        // Coordinates are written with six decimals, so 3.25 appears as 3.250000.
        assertTrue(url(planner), url(planner).endsWith("/app?lat=51.500000&lon=3.250000"));

        String json = "{\"path\":\"" + TestSupport.Server.baseUrl() + "route/trip.pdf\",\"points\":[{\"lat\":52.1,\"lng\":4.5},{\"lat\":52.2,\"lng\":4.6}]}";
        // The planner reads console messages prefixed ROUTE and parses the JSON after the prefix
        // as the route.
        shadowOf((WebView) planner.findViewById(R.id.webview)).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage("ROUTE" + json, "", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(planner.isFinishing());
        // The PDF is fetched in the background, so the test waits until the file ends with the PDF
        // end marker.
        assertTrue(TestSupport.WaitFor(() -> pdf.length() > 0 && new String(read()).endsWith("%%EOF\n")));
        assertTrue(new String(read()).contains("(Route trip)"));

        // Pausing and resuming makes the map pick up the saved route, and two seconds of looper
        // time let the line be drawn.
        map.pause().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<LatLng> line = lines().getAnnotations().get(0).getLatLngs();
        assertEquals(2, line.size());
        assertEquals(4.6, line.get(1).getLongitude(), 0);
        assertEquals(R.drawable.route_clear, shadowOf(((android.widget.ImageView) map.get().findViewById(R.id.routeimage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, map.get().findViewById(R.id.pdfbutton).getVisibility());

        // With a route shown, the route button clears it instead of opening the planner.
        tap(R.id.routebutton);
        assertNull(RoutingActivity.GetRoute(map.get()));
        assertTrue(lines().getAnnotations().isEmpty());
        assertEquals(View.GONE, map.get().findViewById(R.id.pdfbutton).getVisibility());
        assertNull(shadowOf(map.get()).getNextStartedActivity());
    }

    private byte[] read() {
        // Any read error yields an empty array, which keeps the wait condition false while the
        // file is missing or incomplete.
        try { return Files.readAllBytes(pdf.toPath()); } catch (Exception e) { return new byte[0]; }
    }

    @Test
    public void fullVersionSendsTokenAndOfflineSaysNoInternet() {
        SubscriptionManager.INSTANCE.SetIsFullVersion(map.get(), new Date(System.currentTimeMillis() + 86400000L));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"));
        // The token is the year times the one-based month times the day of month in Amsterdam
        // time, the value the planner URL must carry.
        int token = c.get(Calendar.YEAR) * (c.get(Calendar.MONTH) + 1) * c.get(Calendar.DAY_OF_MONTH);
        assertTrue(url(openPlanner()).contains("/app?token=" + token + "&lat="));

        TestSupport.SetOnline(false);
        // Offline, tapping route opens no planner and explains why in a dialog.
        tap(R.id.routebutton);
        assertNull(shadowOf(map.get()).getNextStartedActivity());
        assertEquals(map.get().getString(R.string.route_nointernet_text), dialogText());
    }

    @Test
    public void pdfButtonOpensViewerOrSaysWhyNot() throws Exception {
        tap(R.id.pdfbutton);
        assertEquals(map.get().getString(R.string.route_pdf_notavailable_text), dialogText());

        // MAPFILE_DIR is fixed by the sandbox's first test; the FileProvider's root must hold it.
        ShadowEnvironment.setExternalStorageDirectory(FileManager.MAPFILE_DIR.getParentFile().toPath());
        FileManager.MAPFILE_DIR.mkdirs();
        // A bare PDF header is enough for the button to find a file.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        tap(R.id.pdfbutton);
        // With a file but no viewer installed, the dialog says a PDF reader is needed.
        assertEquals(map.get().getString(R.string.route_pdfreader_text), dialogText());

        // Registers a viewer that handles VIEW for application/pdf, so a chooser can be offered.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        android.content.ComponentName viewer = new android.content.ComponentName("org.pdf", "org.pdf.Viewer");
        shadowOf(map.get().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(map.get().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tap(R.id.pdfbutton);
        Intent chooser = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        // The file is shared through the app's FileProvider as a content URI rather than a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.norvirel.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/norvirel/route.pdf"));
    }

    @Test
    public void storedRouteReadsBackUnchanged() throws Exception {
        Route route = new Route();
        route.Path = "http://host/Route/R.pdf?Id=A";
        // Tiny and negative coordinates check that storage keeps full double precision.
        route.Points.add(new Point(51.0000001, -0.00000012));
        RoutingActivity.SetRoute(map.get(), route);
        // Clears the static cached route so GetRoute must read the stored copy back.
        java.lang.reflect.Field f = RoutingActivity.class.getDeclaredField("_route");
        f.setAccessible(true);
        f.set(null, null);
        Route back = RoutingActivity.GetRoute(map.get());
        assertEquals(route.Path, back.Path);
        assertEquals(-0.00000012, back.Points.get(0).Lng, 0);
        assertEquals(51.0000001, back.Points.get(0).Lat, 0);
    }
}
