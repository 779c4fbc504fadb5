/*
 * Hosts a route-planning web page in a WebView and passes the chosen route back to the app through
 * the JavaScript console. onCreate loads the page with the last known position and, for
 * full-version users, a token derived from the current date. When a page whose URL contains
 * "/app/open/" finishes loading, injected script logs "ROUTE" plus the text of the page's first
 * pre element. The console hook deserializes that text, stores it through SetRoute, starts a
 * background download of the file at the route's Path, logs analytics and closes the activity.
 * GetRoute and SetRoute share the static _route cache and the "route" entry in the default shared
 * preferences.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.Helpers.Routing.Route;
import com.norvirel.Helpers.Settings.LastKnownPositionManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class RoutingActivity extends Activity {

    /**
     * Process-wide cache of the current route. GetRoute fills it lazily from preferences and
     * SetRoute replaces it, so both must be used to keep the cache and the stored copy in step.
     */
    private static Route _route;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog progressBar;

    /**
     * Returns the cached route, or on first use reads the "route" preference and deserializes it.
     * A missing or empty preference gives null without caching anything, so later calls read
     * preferences again. A JSON error also gives null and leaves _route null.
     */
    public static Route GetRoute(Context context){
        try {
            if(_route == null){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String routeString = prefs.getString("route", "");
                if(routeString.equals(""))
                    return null;
                _route = Route.Deserialize(routeString);
            }
            return _route;
        }catch (JSONException je){
            return null;
        }
    }
    /**
     * Updates the cache first and then persists it. A null route is stored as an empty string,
     * which GetRoute reads back as no route. If serialization throws, the cache already holds the
     * new route while preferences keep the old value, and the error is only reported.
     */
    public static void SetRoute(Context context, Route route){
        try {
            _route = route;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (route == null){
                editor.putString("route", "");
            }else {
                editor.putString("route", route.Serialize());
            }
            // apply writes asynchronously, so callers see the new route at once only through the
            // in-memory _route.
            editor.apply();
        }catch (JSONException je){
            Crashes.trackError(je);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing);
        try {
            WebView webObj = findViewById(R.id.webview);
            webObj.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Drops cached pages, including disk cache, so the planner page is fetched fresh on
            // each open.
            webObj.clearCache(true);
            Activity context = this;
            webObj.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Only messages starting with "ROUTE" are consumed. Returning false for all
                    // other messages lets the WebView handle them as usual.
                    if (cm.message().startsWith("ROUTE")) {
                        // Strips the five-character prefix, so "ROUTE{...}" yields "{...}" for
                        // deserialization.
                        String routeString = cm.message().substring(5);

                        try {
                            Route r = Route.Deserialize(routeString);
                            // SetRoute assigns _route before the download thread starts, so the
                            // thread reads the route that was just deserialized.
                            SetRoute(context, r);

                            // Downloads on a separate thread to keep network I/O off the UI
                            // thread. The activity finishes without waiting, and failures are only
                            // reported.
                            new Thread(()->{
                                try {
                                    if (!FileManager.MAPFILE_DIR.exists())
                                        FileManager.MAPFILE_DIR.mkdirs();

                                    File output = new File(FileManager.MAPFILE_DIR, "route.pdf");
                                    // Removes an earlier route's file before the new one is
                                    // written.
                                    if (output.exists()) {
                                        output.delete();
                                    }

                                    URL url = new URL(_route.Path);
                                    try (InputStream is = url.openStream();
                                         DataInputStream fis = new DataInputStream(is);
                                         FileOutputStream fos = new FileOutputStream(output)) {

                                        byte[] buffer = new byte[1024];
                                        int length;

                                        // read returns -1 at end of stream, which ends the copy of
                                        // 1024-byte chunks.
                                        while ((length = fis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, length);
                                        }
                                    }
                                } catch (MalformedURLException em) {
                                    Crashes.trackError(em);

                                } catch (IOException ie) {
                                    Crashes.trackError(ie);

                                } catch (SecurityException se) {
                                    Crashes.trackError(se);
                                }
                            }).start();

                            Bundle bundle = new Bundle();
                            bundle.putString("category", "routing_action");
                            bundle.putString("action", "route_loaded");
                            bundle.putString("label", "Loaded route in app");
                            mFirebaseAnalytics.logEvent("ga_event", bundle);
                            Analytics.trackEvent("route_loaded");

                        } catch (JSONException je) {
                            Crashes.trackError(je);
                        }
                        // Runs even when the JSON was invalid, so a bad payload closes the planner
                        // without storing a route.
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            webObj.getSettings().setJavaScriptEnabled(true);

            // Stays visible until the first page finishes loading, when onPageFinished dismisses
            // it.
            progressBar = ProgressDialog.show(this, getString(R.string.route_loading_title),getString(R.string.route_loading_text));

            webObj.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Keeps every navigation inside this WebView instead of handing links to
                    // another app.
                    view.loadUrl(url);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressBar.isShowing()) { progressBar.dismiss(); }
                    // Pages under /app/open/ carry the route as JSON in their first pre element.
                    // The injected script echoes that text to the console, where onConsoleMessage
                    // picks it up.
                    if(url.toLowerCase().contains("/app/open/")){
                        view.loadUrl("javascript:console.log('ROUTE'+document.getElementsByTagName('pre')[0].textContent);");
                        return;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error shows a dialog whose OK button closes the activity.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(getString(R.string.route_loading_error_title));
                    alertDialog.setMessage(getString(R.string.route_loading_error_text));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", (dialog, which) -> finish());
                    alertDialog.show();
                }
            });

            // Stays empty if the position lookup throws, so the URL then carries no coordinates.
            String extra = "";
            try {
                // Locale.US forces a dot as the decimal separator, and %f gives six decimals; for
                // example, 4.5 becomes "4.500000".
                String lat = String.format(Locale.US, "%f", LastKnownPositionManager.INSTANCE.GetLastKnowLatitude(this));
                String lon = String.format(Locale.US, "%f", LastKnownPositionManager.INSTANCE.GetLastKnowLongitude(this));
                extra = "lat=" + lat + "&lon=" + lon;
            }catch (Exception e){}

            if(SubscriptionManager.INSTANCE.IsFullVersion(this)) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"));
                // Product of the year, the 1-based month and the day in a fixed time zone. The
                // value changes from day to day and is the same on all devices for the same
                // calendar day in that zone.
                int token = calendar.get(Calendar.YEAR) * (calendar.get(Calendar.MONTH) + 1) * calendar.get(Calendar.DAY_OF_MONTH);
                webObj.loadUrl("https://routeplanner.boatmaps.example/app?token=" + token + "&" + extra);
            }else{
                webObj.loadUrl("https://routeplanner.boatmaps.example/app?"+extra);
            }

            // Assigned after loadUrl. The console hook reads this field when a route arrives.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, "Routeplanner", null);
        } catch (Exception ex) {
            Crashes.trackError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Colouring the navigation bar needs API 21. The flag lets the window draw the system bar
        // backgrounds.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.navbar_color_dark));
        }
    }
}
