/*
 * Runs the main map screen. It hosts the map view from MapViewHelper, fills the speed, trip,
 * position and bearing labels from manager callbacks, and wires the buttons for routing, the route
 * PDF, the trip counter and the menu. onCreate builds the layout and the helper, then starts a
 * chained three-step data sync. onStart and onStop register and remove the manager listeners,
 * onResume and onPause start and stop location updates, and each lifecycle call is also passed on
 * to the map view. When the network comes up, stored route-log rows are uploaded in batches until
 * none remain.
 */
package com.norvirel.Views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.androidsx.rateme.RateMeDialog;
import com.androidsx.rateme.RateMeDialogTimer;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Constants;
import com.norvirel.Frameworks.Tasks.AsyncHttpPost;
import com.norvirel.Frameworks.Utils.FontUtils;
import com.norvirel.Frameworks.Utils.NetworkStateReceiver;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Frameworks.Utils.Obfuscating;
import com.norvirel.Frameworks.Utils.PermissionUtils;
import com.norvirel.Helpers.IMapViewHelper;
import com.norvirel.Helpers.MapViewHelper;
import com.norvirel.Helpers.Offline.DownloadManager;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.Helpers.Offline.IDownloadListener;
import com.norvirel.Helpers.Route.RouteDBHelper;
import com.norvirel.Helpers.Route.RouteModel;
import com.norvirel.Helpers.Routing.Point;
import com.norvirel.Helpers.Routing.Route;
import com.norvirel.Helpers.Settings.DistanceManager;
import com.norvirel.Helpers.Settings.IDistanceListener;
import com.norvirel.Helpers.Settings.ILocationListener;
import com.norvirel.Helpers.Settings.IUnitOfSpeedListener;
import com.norvirel.Helpers.Settings.LocationManager;
import com.norvirel.Helpers.Settings.PathManager;
import com.norvirel.Helpers.Settings.UnitOfSpeed;
import com.norvirel.Helpers.Settings.UnitOfSpeedManager;
import com.norvirel.Helpers.Settings.UserSettingsManager;
import com.norvirel.Helpers.Subscription.BuyManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.Helpers.Sync.IconsMapping;
import com.norvirel.Helpers.Sync.PointsOfInterestMapping;
import com.norvirel.Helpers.Sync.PropertiesMapping;
import com.norvirel.Helpers.Sync.SyncManager;
import com.norvirel.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Each listener interface lets a manager or helper call back into this screen. The callbacks look
 * up their views by id on every call, so they depend on setContentView in onCreate having run.
 */
public class MapActivity extends SlideMenuActivityBase
        implements IUnitOfSpeedListener,
        IDistanceListener,
        ILocationListener,
        IDownloadListener, IMapViewHelper, NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * The field has the same name as its type, and Java resolves an ambiguous simple name to the
     * variable, so every MapViewHelper.X() call in this class goes through this instance. It is
     * assigned in onCreate's layout block, and the lifecycle methods below use it without a null
     * check.
     */
    protected MapViewHelper MapViewHelper;
    /**
     * onStart sets this once it starts an update check. Because onStart runs on every return to
     * the foreground, this limits the map-file version check to one per activity instance.
     */
    protected Boolean _updateMessageShown = false;
    /**
     * Only onLocationChanged reads this, where true makes each fix recentre the map. It starts
     * false and this class assigns it nowhere else.
     */
    protected Boolean _liveMode = false;
    /**
     * The permission dialog pauses and resumes the activity itself, so without this flag onResume
     * would ask again right after each answer. A new instance, such as the one started after a
     * denial, begins with true and asks once more.
     */
    protected Boolean _askPermissions = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception from the base onCreate is swallowed, and the rest of the setup still runs.
        try {
            super.onCreate(savedInstanceState);
        }
        catch (Exception ex){

        }

        // check if user wants to rate this app
        try {
            // Cleared on each creation so that the new instance may run its own update check in
            // onStart.
            _updateMessageShown = false;

            // Records this launch with the rate-me timer before shouldShowRateDialog checks its
            // two thresholds below.
            RateMeDialogTimer.onStart(this);

            if(RateMeDialogTimer.shouldShowRateDialog(this, 30, 7))
            {
                // Shown through the framework fragment manager under a fixed tag. Feedback by
                // email goes to Constants.Email.
                new RateMeDialog.Builder(getPackageName(), "Vaarkaart Nederland")
                        .setHeaderBackgroundColor(Color.parseColor("#266DA1"))
                        .setBodyBackgroundColor(Color.parseColor("#FFFFFF"))
                        .setBodyTextColor(Color.parseColor("#002E4F"))
                        .setRateButtonBackgroundColor(Color.parseColor("#266DA1"))
                        .setRateButtonPressedBackgroundColor(Color.parseColor("#FFFFFF"))
                        .enableFeedbackByEmail(Constants.Email)
                        .showAppIcon(R.drawable.ic_launcher)
                        .setShowShareButton(true)
                        .build()
                        .show(getFragmentManager(), "plain-dialog");
            }

            // check and hook network status change
            networkStateReceiver = new NetworkStateReceiver();
            // The receiver calls networkAvailable and networkUnavailable on this class. It is
            // registered here and unregistered in onDestroy, so the pairing follows creation and
            // destruction, not start and stop.
            networkStateReceiver.addListener(this);
            // CONNECTIVITY_ACTION broadcasts trigger the receiver's state checks. The
            // networkStateReceiver field is declared further down the class.
            this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        }
        catch (Exception ex){
            // Report
            Crashes.trackError(ex);
        }

        // Init layout
        try {
            // Add agreement
            OpenAgreementModal(this);

            // Prevent screen lock
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Every findViewById call in this class depends on this layout being set first. The
            // agreement dialog above is a separate window, so opening it before the layout is set
            // does no harm.
            setContentView(R.layout.activity_map);

            // init mapview
            MapViewHelper = new MapViewHelper(this, this, Constants.MaxZoomFree, (TextView) findViewById(R.id.waternamelabel), (LinearLayout) findViewById(R.id.signContainer));

            // Add the map view to its container
            ((RelativeLayout) findViewById(R.id.mapviewcontainer)).addView(MapViewHelper.GetMapView());

            // Set current activity for menu
            _activityName = this.getClass().getName();
            // _activityName is assigned just before this call, matching the existing comment about
            // the current activity for the menu.
            InitMenu();



        }
        catch (Exception ex){
            // Alert for dev
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            // Appends the exception message to the generic description, so the dialog shows the
            // actual cause. The other lifecycle error dialogs show only the generic text.
            builder1.setMessage(getString(R.string.UnkownErrorDescription) + ex.getMessage());
            builder1.setTitle(R.string.UnkownErrorTitle);
            builder1.setCancelable(true);
            builder1.show();

            // Report
            Crashes.trackError(ex);
        }

        // Constants.IsSyncingPointsOfInterests is static, so it is shared by every instance in the
        // process. It is cleared only in the innermost callback, so until the third sync
        // completes, any onCreate, including one after a self-restart, skips this block.
        try {
            // Sync POI's
            if(!Constants.IsSyncingPointsOfInterests) {

                // Set globale flag
                Constants.IsSyncingPointsOfInterests = true;

                // Both views are final so the nested callbacks can hide them when the chain ends.
                final ProgressBar spinner = findViewById(R.id.spinner);
                final TextView spinnerLabel = findViewById(R.id.spinnerlabel);

                // Used as the context for the nested SyncManager constructions inside the lambdas.
                final MapActivity mapActivity = this;
                Date syncStartDate = new Date();
                spinnerLabel.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                spinner.setIndeterminate(true);

                // Each SyncManager receives a completion callback that builds and executes the
                // next one, so icons, then properties, then points of interest run strictly one
                // after another. The spinner stays visible for the whole chain.
                new SyncManager(new IconsMapping(), this, () -> {
                    // The millisecond difference is divided by 1000.0 and printed with two
                    // decimals. For example, 1234 ms is logged as "1.23 seconds".
                    Log.i("SYNC", "    Finished in " + String.format("%.2f", ((new Date().getTime()) - syncStartDate.getTime()) / 1000.0) + " seconds.");

                    Date propertiesSyncStartDate = new Date();
                    new SyncManager(new PropertiesMapping(), mapActivity, () -> {
                        Log.i("SYNC", "    Finished in " + String.format("%.2f", ((new Date().getTime()) - propertiesSyncStartDate.getTime()) / 1000.0) + " seconds.");

                        Date poiSyncStartDate = new Date();
                        new SyncManager(new PointsOfInterestMapping(), mapActivity, () -> {
                            Log.i("SYNC", "    Finished in " + String.format("%.2f", ((new Date().getTime()) - poiSyncStartDate.getTime()) / 1000.0) + " seconds.");

                            spinnerLabel.setVisibility(View.GONE);
                            spinner.setVisibility(View.GONE);
                            spinner.setIndeterminate(false);

                            // Releases the shared flag, so the next onCreate may start a fresh
                            // sync chain.
                            Constants.IsSyncingPointsOfInterests = false;
                        }).execute();
                    }).execute();
                }).execute();

            }
        }
        catch (Exception ex){
            // Report
            Crashes.trackError(ex);
        }
    }

    /**
     * The listeners registered here are the same three that onStop removes, so registration stays
     * balanced across start and stop cycles.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();

            // Start listening to map changes
            try{
                // This call has its own try so that a map-view failure does not skip the listener
                // registrations that follow.
                MapViewHelper.GetMapView().onStart();
            }
            catch(Exception ex){
            }

            // start listening unitofspeedmanager
            UnitOfSpeedManager.INSTANCE.StartListening(this);

            // start listening distancemanager
            DistanceManager.INSTANCE.StartListening(this);

            // start listening to location changes
            LocationManager.INSTANCE.StartListening(this);


            // The update check needs all four conditions: full version, online, the map file
            // present locally, and no check yet on this instance.
            if (SubscriptionManager.INSTANCE.IsFullVersion(this)) {

                if (NetworkUtils.isOnline(this) && FileManager.INSTANCE.GetFile(FileManager.MAPFILE_NAME).exists() && !_updateMessageShown) {
                    // Set before the request, so a second onStart never issues another check while
                    // the first reply is pending.
                    _updateMessageShown = true;

                    // Check for rasterfile updates
                    DownloadManager.INSTANCE.StartListening(this);
                    // The reply arrives through onFileVersionAvailable, which needs the listener
                    // registered on the line above. That is why StartListening must come first.
                    DownloadManager.INSTANCE.GetLatestFileVersion(FileManager.MAPFILE_NAME);


                }
            }
        }
        catch (Exception ex) {
            // This dialog shows only the generic description, without the exception message.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.UnkownErrorDescription);
            builder1.setTitle(R.string.UnkownErrorTitle);
            builder1.setCancelable(true);
            builder1.show();

            // Report
            Crashes.trackError(ex);
        }

        try {
            // Placed outside the main try so it runs even when an earlier step failed. Its own
            // exceptions are ignored.
            BuyManager.INSTANCE.Init(this);
        }
        catch (Exception ex){

        }
    }

    /**
     * Every touch listener is installed again on each resume. setOnTouchListener replaces the
     * previous listener, so repeated resumes do not stack handlers.
     */
    @Override
    protected void onResume()
    {
        try {
            super.onResume();

            // Color the navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setNavigationBarColor takes effect only while the window draws its own
                // system-bar backgrounds, which is what this flag enables.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                this.getWindow().setNavigationBarColor(getResources().getColor(R.color.navbar_color_dark));
            }

            MapViewHelper.GetMapView().onResume();

            // Resume streaming of location from manager as set in settings
            if (
                    (PermissionUtils.selfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, this) &&  PermissionUtils.selfPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION, this)) &&
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || PermissionUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this))
                    ) {
                // Reached only when both location permissions are granted and the API level is 33
                // or higher or storage write is granted. Otherwise the branch below asks for
                // permissions.
                LocationManager.INSTANCE.Start(this);
            }
            else {
                // requestPermissions on Activity exists only from API 23, so older devices that
                // lack the permissions simply get no location streaming.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(_askPermissions){

                        // Cleared before the request, so the resume that follows the system dialog
                        // does not ask again.
                        _askPermissions = false;

                        // Request code 1 is what onRequestPermissionsResult checks; the two must
                        // change together.
                        // From Android 13 on the storage write permission is always denied, so it is neither needed nor asked.
                        String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(PERMISSIONS, 1);
                    }

                }
            }

            // restart activity when the download manager asks for it
            if (DownloadManager.INSTANCE.GetRestartActivity()) {
                // restart activity
                DownloadManager.INSTANCE.SetRestartActivity(false);
                // The flag is reset before finishing, so the new instance does not restart itself
                // again. The rest of this onResume still runs on the finishing instance.
                finish();
                // Relaunches with the same intent, giving a fresh instance with a new layout and
                // helper.
                startActivity(getIntent());
            }



            // Get fields
            final RelativeLayout speedContainer = findViewById(R.id.speedcontainer);
            final RelativeLayout tripContainer = findViewById(R.id.tripcontainer);
            final RelativeLayout bearingContainer = findViewById(R.id.bearingcontainer);
            final RelativeLayout topBar = findViewById(R.id.topbar);
            final TextView copyrightText = findViewById(R.id.CopyRightText);
            final ImageView menuImage = findViewById(R.id.menuimage);

            // These views are final because the touch lambdas below capture them.
            final RelativeLayout routeButton = findViewById(R.id.routebutton);
            final RelativeLayout pdfButton = findViewById(R.id.pdfbutton);
            final ImageView routeImage = findViewById(R.id.routeimage);
            final ImageView toggle3dImage = findViewById(R.id.toggle3d);

            final ImageView onlineHelpImage = findViewById(R.id.onlineHelp);
            final ImageView onlineJournalImage = findViewById(R.id.onlineJournal);

            // Like every handler below, this acts only on ACTION_UP and returns true for every
            // event. It therefore consumes down and move events as well, so the touch never passes
            // to views behind it. The help image opens PreferencesActivity.
            onlineHelpImage.setOnTouchListener((v,event)-> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startActivity(new Intent(this, PreferencesActivity.class));
                }
                return true;
            });

            // Named reference to the activity, used by the lambdas below as the context for
            // dialogs and startActivity.
            MapActivity mapActivity = this;

            onlineJournalImage.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The URL is ServiceUrl, then "app/routelog/adm/", the unique user id and a
                    // slash, followed on the next line by the md5 result for the same id. For an
                    // id "abc" it ends with ".../adm/abc/" plus that value.
                    String url = Constants.ServiceUrl + "app/routelog/adm/" + UserSettingsManager.INSTANCE.GetUniqueUserId(this) + "/";
                    Obfuscating obfuscating = new Obfuscating();
                    url+= obfuscating.md5(UserSettingsManager.INSTANCE.GetUniqueUserId(this));
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mapActivity.startActivity(intent);
                }
                return true;
            });

            toggle3dImage.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Switches the map camera angle through the helper, matching the toggle3d
                    // image.
                    MapViewHelper.toggleAngle();
                }
                return true;
            });

            // The route button has two roles. With no route, or one with zero points, it opens
            // RoutingActivity. Otherwise it clears the route: resets the icon, hides the PDF
            // button, stores null and clears the drawn line. The online check comes first, so
            // clearing a route also needs a connection.
            routeButton.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // check if network connection available
                    if(!NetworkUtils.isOnline(mapActivity)){
                        new AlertDialog.Builder(mapActivity)
                                .setTitle(mapActivity.getText(R.string.route_nointernet_title))
                                .setMessage(mapActivity.getText(R.string.route_nointernet_text))
                                .setCancelable(true)
                                .show();

                        return true;
                    }

                    // The null test short-circuits before Points is read, so a missing route takes
                    // the RoutingActivity branch.
                    if (RoutingActivity.GetRoute(mapActivity) == null || RoutingActivity.GetRoute(mapActivity).Points.size() == 0) {
                        Intent mySuperIntent = new Intent(mapActivity, RoutingActivity.class);
                        startActivity(mySuperIntent);
                    } else {
                        // clear route
                        routeImage.setImageDrawable(getResources().getDrawable(R.drawable.route));
                        pdfButton.setVisibility(View.GONE);
                        RoutingActivity.SetRoute(mapActivity, null);
                        MapViewHelper.ClearRoute();
                    }
                }
                return true;
            });

            // Opens route.pdf from FileManager.MAPFILE_DIR through a content URI. A missing file
            // shows an alert and stops there.
            pdfButton.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // trackevent
                    Analytics.trackEvent("route_pdfclick");

                    // open pdf
                    File filePathLoc = new File(FileManager.MAPFILE_DIR, "route.pdf");

                    if(!filePathLoc.exists()){
                        new AlertDialog.Builder(mapActivity)
                                .setTitle(mapActivity.getText(R.string.route_pdf_notavailable_titel))
                                .setMessage(mapActivity.getText(R.string.route_pdf_notavailable_text))
                                .setCancelable(true)
                                .show();

                        return true;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the chosen viewer open the content URI that the
                    // FileProvider hands out.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The authority is the package name plus ".provider". It must match the
                    // provider declared in the manifest, or getUriForFile throws and the outer
                    // catch shows the error dialog.
                    Uri fileBrochureURI = FileProvider.getUriForFile(
                            mapActivity,
                            mapActivity.getApplicationContext().getPackageName() + ".provider",
                            filePathLoc
                    );

                    intent.setDataAndType(fileBrochureURI, "application/pdf");

                    // Checks that at least one activity can handle an application/pdf view. With
                    // none, the user sees an alert and an analytics event is sent instead of the
                    // chooser.
                    if (mapActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        // ok PDF reader available

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                // Looks up the StrictMode method by reflection. Any failure is
                                // printed and ignored, and the chooser still opens.
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A chooser is shown even when only one PDF viewer is installed.
                        mapActivity.startActivity(Intent.createChooser(intent, "Open PDF"));
                    }
                    else
                    {
                        // no PDF reader available
                        new AlertDialog.Builder(mapActivity)
                                .setTitle(mapActivity.getText(R.string.route_pdfreader_title))
                                .setMessage(mapActivity.getText(R.string.route_pdfreader_text))
                                .setCancelable(true)
                                .show();

                        // trackevent
                        Analytics.trackEvent("route_nopdfreader");
                    }
                }
                return true;
            });

            // Opens the terms page, the same Constants.TermsUrl that the agreement dialog uses.
            copyrightText.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // open browser with page
                    mapActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.TermsUrl)));
                }
                return true;
            });

            // Consumes every touch without acting on it, so touches on the bar never reach views
            // behind it.
            topBar.setOnTouchListener((v,event)->{

                return true;
            });

            menuImage.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Passes true to toggle, unlike the back and menu keys, which call toggle()
                    // with no argument.
                    _menu.toggle(true);
                }
                return true;
            });

            // Toggles the unit of speed, then recomputes the trip label. onDistanceChanged
            // converts by the current unit, so without the call the trip figure would stay in the
            // old unit until the next distance update.
            speedContainer.setOnTouchListener((v,event)->{

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // toggle speed
                    UnitOfSpeedManager.INSTANCE.ToggleUnitOfSpeed(mapActivity);

                    // recaculate distance units
                    onDistanceChanged(DistanceManager.INSTANCE.GetDistance(mapActivity), DistanceManager.INSTANCE.GetDistanceUnitText(mapActivity));

                }
                return true;
            });

            tripContainer.setOnTouchListener((v,event)->{

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // show alert asking if trip counter should be reset
                    AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity);
                    // Not cancelable, so the user must press yes or no. Yes sets the distance to 0
                    // and clears the path.
                    builder.setCancelable(false);
                    builder
                            .setTitle(R.string.reset_tripcounter_title)
                            .setMessage(R.string.reset_tripcounter_text)
                            .setPositiveButton(R.string.reset_tripcounter_yes, (dialog, id) -> {
                                // Reset trip counter and path
                                DistanceManager.INSTANCE.SetDistance(mapActivity, 0);
                                PathManager.INSTANCE.Clear();
                                dialog.dismiss();
                            })
                            .setNegativeButton(R.string.reset_tripcounter_no, (dialog, id) -> {
                                // do nothing
                                dialog.dismiss();
                            }).show();

                }
                return true;
            });

            bearingContainer.setOnTouchListener((v,event)->{
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Turns map following of the current location on or off through the helper.
                    MapViewHelper.ToggleFollowLocation();

                }
                return true;
            });

            // Set text font to roboto
            FontUtils.SetRobotoTypeFaceToView(this, getWindow().getDecorView().findViewById(android.R.id.content));

            // Draw route if defined
            if (RoutingActivity.GetRoute(this) != null && RoutingActivity.GetRoute(this).Points.size() > 0) {

                // Show clear button
                routeImage.setImageDrawable(getResources().getDrawable(R.drawable.route_clear));

                // show pdf button if possible
                pdfButton.setVisibility(View.VISIBLE);

                // Collect points
                List<LatLng> routeGeometryPoints = new ArrayList<>();
                // Converts each route Point into a map LatLng, keeping the route's order.
                for (Point point : RoutingActivity.GetRoute(this).Points) {
                    routeGeometryPoints.add(new LatLng(point.Lat, point.Lng));
                }

                // The line is drawn 2000 ms later, posted to the looper of the thread running
                // onResume. The point list is built now, so a later route change does not alter
                // what is drawn.
                new Handler().postDelayed(
                        () -> {

                            // Draw!
                            MapViewHelper.AddPointsToRoute(routeGeometryPoints);

                        },
                        2000);
            }

            // The opposite of the block above, and the same test that OnRouteLoaded repeats. All
            // three places must stay consistent.
            if (RoutingActivity.GetRoute(this) == null || RoutingActivity.GetRoute(this).Points.size() == 0) {
                // Don't show clear button
                routeImage.setImageDrawable(getResources().getDrawable(R.drawable.route));

                // Don't show pdf
                pdfButton.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.UnkownErrorDescription);
            builder1.setTitle(R.string.UnkownErrorTitle);
            builder1.setCancelable(true);
            builder1.show();

            // Report
            Crashes.trackError(ex);
        }
    }

    /**
     * Undoes what onResume started: location streaming, and the download listener used by the
     * version check.
     */
    @Override
    protected void onPause()
    {
        try {
            super.onPause();

            // Forwarded so the map view pauses together with the activity.
            MapViewHelper.GetMapView().onPause();

            // stop location updates
            LocationManager.INSTANCE.Stop();

            // stop download listener
            DownloadManager.INSTANCE.StopListening(this);
        }
        catch (Exception ex) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.UnkownErrorDescription);
            builder1.setTitle(R.string.UnkownErrorTitle);
            builder1.setCancelable(true);
            builder1.show();

            // Report
            Crashes.trackError(ex);
        }
    }

    /**
     * Removes the same three listeners that onStart registered, keeping the registrations
     * balanced.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();

            MapViewHelper.GetMapView().onStop();

            // stop listening to unit of speed
            UnitOfSpeedManager.INSTANCE.StopListening(this);

            // stop listening to distance
            DistanceManager.INSTANCE.StopListening(this);

            // Remove the current location listener
            LocationManager.INSTANCE.StopListening();

        }
        catch (Exception ex) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.UnkownErrorDescription);
            builder1.setTitle(R.string.UnkownErrorTitle);
            builder1.setCancelable(true);
            builder1.show();

            // Report
            Crashes.trackError(ex);
        }
    }

    /**
     * The map view saves its own state into the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MapViewHelper.GetMapView().onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MapViewHelper.GetMapView().onLowMemory();
    }

    /**
     * Pairs with the receiver registration in onCreate. The listener is removed before the
     * receiver is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MapViewHelper.GetMapView().onDestroy();

        // remove network listening
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
    }

    /**
     * While the side menu is open, back closes it. Only a closed menu lets the activity handle
     * back.
     */
    @Override
    public void onBackPressed() {

        if (_menu.isMenuShowing()) {
            _menu.toggle();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The hardware menu key toggles the side menu and reports the key as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            _menu.toggle();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing once "agreedterms" is stored true. Otherwise it shows a dialog that cannot be
     * cancelled.
     */
    private void OpenAgreementModal(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("agreedterms", false)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The user cannot dismiss the dialog without pressing a button, so the only way past it is
        // to agree.
        builder.setCancelable(false);
        builder
                .setTitle(R.string.AgreeTitle)
                .setMessage(R.string.AgreeText)
                .setPositiveButton(R.string.AgreeButton, (dialog, id) -> {

                    // Save agreement to terms
                    SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    sharedPref.putBoolean("agreedterms", true);
                    // apply writes the preference in the background. The next launch then finds
                    // true at the check above.
                    sharedPref.apply();

                    dialog.dismiss();
                })
                .setNegativeButton(R.string.TermsButton, (dialog, id) -> {

                    // open terms and conditions page
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.TermsUrl)));

                    // close and reopen dialog
                    dialog.dismiss();
                    // Opens the dialog again right after the terms page is launched, so it is
                    // waiting when the user returns and agreement is still required.
                    OpenAgreementModal(context);
                }).show();
    }

    // ------------------------------------- Implementations
    // region IUnitOfSpeedListener
    @Override
    public void onUnitOfSpeedChanged(UnitOfSpeed unitOfSpeed, String text) {

        // Set label
        ((TextView) findViewById(R.id.SpeedUnitLabel)).setText(text);
    }
    // endregion

    // region IDistanceListener
    @Override
    public void onDistanceChanged(float value, String text) {

        // Get trip label
        TextView tripLabel = findViewById(R.id.TripLabel);

        // Set label
        ((TextView) findViewById(R.id.TripUnitLabel)).setText(text);


        // Lowercases the enum's string form and compares it with "mph" and "knots". Any other unit
        // leaves the value unchanged.
        String unitofspeedText = UnitOfSpeedManager.INSTANCE.GetUnitOfSpeed(this).toString().toLowerCase();

        // convert distance to the selected unit
        if(unitofspeedText.equals("mph")){
            // For example, 12 becomes 7.456, which is below 10 and is shown as "7.46".
            value = value * 0.6213712f;
        }
        else if (unitofspeedText.equals("knots")){
            // For example, 5 becomes 2.699784, which is shown as "2.70".
            value = value * 0.5399568f;
        }

        // format
        if(value < 10) {
            // Values below 10 get two decimals and others get one, so 12.345 shows as "12.3". The
            // default locale may use a comma as the decimal separator.
            tripLabel.setText(String.format(Locale.getDefault(), "%.2f", value));
        }
        else{
            tripLabel.setText(String.format(Locale.getDefault(), "%.1f", value));
        }
    }
    // endregion

    // region ILocationListener
    @Override
    public void onLocationChanged(Location location, double accuracy, double speed, String unitText, int bearing, String bearingText) {
        TextView latLngText = findViewById(R.id.latlngText);
        TextView currentSpeedLabel = findViewById(R.id.CurrentSpeedLabel);
        TextView unitOfSpeedTextView = findViewById(R.id.SpeedUnitLabel);
        TextView bearingLabel = findViewById(R.id.bearingLabel);
        ImageView imageViewHeading = findViewById(R.id.bearingImageView);

        // The helper receives the fix with speed and bearing narrowed to float before the labels
        // are updated.
        MapViewHelper.onLocationChanged(location, (float)speed, (float)bearing);

        // update map position
        if(_liveMode) {
            // Recentres only while _liveMode is true, and this class never sets that.
            MapViewHelper.GoToPosition(location.getLatitude(), location.getLongitude());
        }

        // latlng
        latLngText.setText(String.format("LAT %.6f  |  LON %.6f", location.getLatitude(), location.getLongitude()));

        // Unit of speed
        unitOfSpeedTextView.setText(unitText);

        // speed
        if (speed < 10) {
            // 1 decimal
            currentSpeedLabel.setText(String.format(Locale.getDefault(), "%.1f", speed));
        } else {
            // no decimal
            currentSpeedLabel.setText(String.format(Locale.getDefault(), "%.0f", speed));
        }

        // bearing
        bearingLabel.setText(String.format(Locale.getDefault(), "%dº", bearing));

        // rotate arrow
        Matrix matrix = new Matrix();
        // setImageMatrix is used only while the scale type is MATRIX, so this must be set before
        // the matrix is applied.
        imageViewHeading.setScaleType(ImageView.ScaleType.MATRIX);

        //setting the rotation at X and Y axis
        matrix.postRotate(bearing, imageViewHeading.getDrawable().getBounds().width() / 2, imageViewHeading.getDrawable().getBounds().height() / 2);
        // A fresh Matrix on each fix keeps rotations from adding up. It is rotated by the bearing
        // about the drawable's centre and then scaled to 0.9 about the origin, so a bearing of 90
        // turns the arrow a quarter turn clockwise before it shrinks.
        matrix.postScale(0.9f, 0.9f);
        imageViewHeading.setImageMatrix(matrix);
    }
    // endregion

    // region IDownloadListener
    @Override
    public void onDownloadFinished() {


    }

    /**
     * Left empty, so download progress has no visible effect on this screen.
     */
    @Override
    public void onDownloadProgress(int val, int split, int max){


    }

    /**
     * Stops listening first, so a single version reply is acted on. If the local map file is not
     * the latest for that status, a dialog offers the download.
     */
    @Override
    public void onFileVersionAvailable(String status) {
        // Stop listening because we got information
        DownloadManager.INSTANCE.StopListening(this);

        // New map available?
        if (!FileManager.INSTANCE.IsFileLatestVersion(FileManager.MAPFILE_NAME, status)) {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.download_update_title);
            builder1.setMessage(R.string.download_update_text);
            builder1.setCancelable(true);
            // The download action is on the negative button and cancel is on the positive one.
            // Download opens DownloadActivity, and cancel only closes the dialog.
            builder1.setNegativeButton(
                    R.string.download_update_download,
                    (dialog, id) -> {
                        // Show overview page
                        startActivity(new Intent(this, DownloadActivity.class));
                    });
            builder1.setPositiveButton(
                    R.string.download_update_cancel,
                    (dialog, id) -> {
                        // Do nothing
                    });
            builder1.show();
        }
    }

    /**
     * Errors from the version check are ignored, so a failed check shows nothing.
     */
    @Override
    public void onError(String status, Boolean binary) {

    }

    @Override
    public void onFileUrlAvailable(String url) {

    }

    // endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Matches request code 1 used in onResume. Other codes are ignored.
        if(requestCode == 1  ) {

            // Any single denial shows the dialog and returns. Its Ok button relaunches the
            // activity, whose fresh _askPermissions makes onResume ask again. An empty result
            // array finds no denial, so it falls through and starts location.
            for(int res : grantResults) {
                if(res == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.permissions_text)
                            .setTitle(R.string.permissions_titel)
                            .setCancelable(true)
                            .setPositiveButton("Ok", (dialog, which) -> {
                                finish();
                                startActivity(getIntent());
                            })
                            .show();
                    return;
                }
            }

            // permission granted, start location manager
            LocationManager.INSTANCE.Start(this);

            // permission granted, show users current position
            MapViewHelper.InitLocationComponent();

            // Resume streaming of location from manager as set in settings
            LocationManager.INSTANCE.Start(this);
        }
    }

    /**
     * Called by the map helper when a route is loaded. It applies the same icon and PDF-button
     * rules as onResume but draws nothing.
     */
    @Override
    public void OnRouteLoaded() {

        ImageView routeImage = findViewById(R.id.routeimage);
        RelativeLayout pdfButton = findViewById(R.id.pdfbutton);

        // Draw route if defined
        if (RoutingActivity.GetRoute(this) != null && RoutingActivity.GetRoute(this).Points.size() > 0) {

            // Show clear button
            routeImage.setImageDrawable(getResources().getDrawable(R.drawable.route_clear));

            // show pdf button if possible
            pdfButton.setVisibility(View.VISIBLE);
        }

        // Runs independently of the check above, so a missing or empty route always restores the
        // plain route icon and hides the PDF button.
        if (RoutingActivity.GetRoute(this) == null || RoutingActivity.GetRoute(this).Points.size() == 0) {
            // Don't show clear button
            routeImage.setImageDrawable(getResources().getDrawable(R.drawable.route));

            // Don't show pdf
            pdfButton.setVisibility(View.GONE);
        }

    }

    // network listening
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Called by the receiver when connectivity returns. It shows both online icons and starts the
     * upload of route-log rows.
     */
    @Override
    public void networkAvailable() {

        // Show online icons
        final ImageView onlineHelpImage = findViewById(R.id.onlineHelp);
        final ImageView onlineJournalImage = findViewById(R.id.onlineJournal);


        onlineHelpImage.setVisibility(View.VISIBLE);
        onlineJournalImage.setVisibility(View.VISIBLE);


        // A failure building the helper or the first batch is only reported, so the screen is not
        // interrupted.
        try {

            // Start sending the route log
            RouteDBHelper routeDBHelper = new RouteDBHelper(this);
            SendRouteLog(routeDBHelper);
        }
        catch (Exception ex){
            Crashes.trackError(ex);
        }
    }

    /**
     * INVISIBLE hides the icons but keeps their layout space, so nothing shifts when the network
     * comes and goes.
     */
    @Override
    public void networkUnavailable() {
        // Hide online icons
        final ImageView onlineHelpImage = findViewById(R.id.onlineHelp);
        final ImageView onlineJournalImage = findViewById(R.id.onlineJournal);


        onlineHelpImage.setVisibility(View.INVISIBLE);
        onlineJournalImage.setVisibility(View.INVISIBLE);
    }



    /**
     * Posts stored route-log rows as JSON. After each "true" reply it removes rows through the
     * last sent Id and calls itself again. If Get returns at most 200 rows, 450 stored rows go out
     * as 200, 200 and 50, and the fourth call finds none and stops.
     */
    private void SendRouteLog(RouteDBHelper dbHelper) throws JSONException {

        // Get anything to send
        List<RouteModel> models = dbHelper.Get(200);

        // An empty store ends the chain of recursive calls.
        if(models.size() == 0){
            return;
        }

        String jsonToSend = RouteModel.ToJson(models);

        // send 200 items if available
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(jsonToSend);
        asyncHttpPost.setListener(data ->{
            // Any reply other than "true" stops the loop and keeps the rows, so they are sent
            // again on the next networkAvailable.
            if(data.equals("true")){

                // Delete everything up until last current one sent
                dbHelper.Remove(models.get(models.size() - 1 ).Id);

                // rerun to get some more
                try {
                    // Each further batch is fetched and posted with a new AsyncHttpPost from
                    // inside this listener.
                    SendRouteLog(dbHelper);
                } catch (JSONException e) {
                    Crashes.trackError(e);
                }
            }
        });
        // Every batch goes to the same bulk route-log endpoint under Constants.ServiceUrl.
        asyncHttpPost.execute(Constants.ServiceUrl + "api/routelog/bulk");
    }
}
