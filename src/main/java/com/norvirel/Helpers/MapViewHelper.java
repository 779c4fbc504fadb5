/*
 * Wraps a Mapbox map view for the chart screen. The constructor builds the view and requests the
 * map; onMapReady then loads a local or remote style and wires the annotation managers, tap
 * handling, camera-idle refresh and the saved start position. Ship markers arrive asynchronously
 * through DynamicMarkersReceived and are drawn by AddDynamicMarker into the same symbol manager as
 * points of interest, which LoadDynamicMarkers clears and refills. Map taps are resolved after a
 * short delay into MapObjectReceived, which opens a detail page, a browser, a dialog or the
 * purchase modal. Route, camera, location and marker-update methods check for a missing map or
 * manager and do nothing before onMapReady has run.
 */
package com.norvirel.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.location.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Constants;
import com.norvirel.Frameworks.Tasks.DownloadImageTask;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Frameworks.Utils.PermissionUtils;
import com.norvirel.Helpers.DynamicMarkers.GetDynamicMarkersTask;
import com.norvirel.Helpers.DynamicMarkers.IGetDynamicMarkersTask;
import com.norvirel.Helpers.DynamicMarkers.Models.DynamicMarkers;
import com.norvirel.Helpers.DynamicMarkers.Models.Record;
import com.norvirel.Helpers.DynamicMarkers.Models.Source;
import com.norvirel.Helpers.MapObjects.FeatureInfoManager;
import com.norvirel.Helpers.MapObjects.FeatureInfoResponse;
import com.norvirel.Helpers.MapObjects.IMapObjectTask;
import com.norvirel.Helpers.MapObjects.MapObjectManager;
import com.norvirel.Helpers.MapObjects.Model.Marker;
import com.norvirel.Helpers.Offline.FileManager;
import com.norvirel.Helpers.Offline.TileServerManager;
import com.norvirel.Helpers.Settings.LastKnownPositionManager;
import com.norvirel.Helpers.Settings.LocationManager;
import com.norvirel.Helpers.Settings.PathManager;
import com.norvirel.Helpers.Settings.ShareLocationManager;
import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.Helpers.Sync.PointsOfInterestManager;
import com.norvirel.R;
import com.norvirel.Views.BuyModal;
import com.norvirel.Views.DetailActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own map-ready, map-object and dynamic-marker callback, so the results of the lookup
 * tasks come back into this instance.
 */
public class MapViewHelper implements IMapObjectTask, IGetDynamicMarkersTask, OnMapReadyCallback {

    private final MapView _mapview;
    private final Context _context;
    private final Activity _activity;
    /**
     * Highest zoom allowed without the full version; the camera-idle listener pulls the camera
     * back to it and opens the purchase modal.
     */
    private final int _maxZoomFree;

    // One background thread for every map tap's delayed lookup.
    private static final ScheduledExecutorService _tapExecutor = Executors.newSingleThreadScheduledExecutor();

    // Set on the UI thread, read and cleared on the tap executor's thread.
    private volatile Boolean _markerClicked = false;
    /**
     * Stays null until the style has loaded and GPS hardware and location permissions are present;
     * the private InitLocationComponent creates it at most once.
     */
    private LocationComponent _locationComponent;
    private MapboxMap _mapboxMap;
    /**
     * Holds both ship markers and points-of-interest symbols; LoadDynamicMarkers deletes all of
     * them before every refresh.
     */
    private SymbolManager _symbolManager;
    /**
     * Draws the route line; it is created in the style callback, so route calls made before the
     * style loads do nothing.
     */
    private LineManager _routeManager;
    /**
     * Camera target at the last marker refresh; together with _lastGetMarkerTime it throttles
     * refreshes in the camera-idle listener.
     */
    private Location _lastGetMarkerPosition;
    private Date _lastGetMarkerTime;
    private LinearLayout _signContainer;
    private TextView _waternameLabel;

    /**
     * Builds the view at once, but the map itself arrives later through onMapReady, so callers can
     * place GetMapView in a layout before any map method has an effect.
     */
    public MapViewHelper(Context context, Activity activity, int maxZoomFree, TextView waterLabel, LinearLayout signContainer) {
        this._signContainer = signContainer;
        this._waternameLabel = waterLabel;
        this._maxZoomFree = maxZoomFree;
        this._context = context;
        this._activity = activity;

        // Initialises the Mapbox singleton before any MapView is created, and marks the network as
        // available.
        Mapbox.getInstance(context, "-");
        Mapbox.setConnected(true);

        MapboxMapOptions options = MapboxMapOptions.createFromAttributes(context);
        options.attributionEnabled(false);
        options.logoEnabled(false);
        options.tiltGesturesEnabled(false);
        // Tilt gestures are off, so toggleAngle is this class's tilt control; the margins are
        // left, top, right, bottom, which keeps the compass 150 below the top edge and 20 in from
        // the right.
        options.compassMargins(new int[] { 0, 150, 20, 0 });
        options.compassFadesWhenFacingNorth(false);
        this._mapview = new MapView(context, options);
        // Registers this instance as the callback; onMapReady runs later, once the map is ready.
        this._mapview.getMapAsync(this);
    }

    public MapView GetMapView() { return this._mapview; }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        // Stored first because every listener and public method below reads the map through this
        // field.
        this._mapboxMap = mapboxMap;
        String styleUrl;

        //Get map from internal url
        if(PermissionUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this._context)
            && FileManager.INSTANCE.FileExists(FileManager.MAPFILE_NAME))
        {
            // The offline chart file is served by an on-device tile server, which must be running
            // before the style loads from it; this branch needs both the storage permission and
            // the map file.
            TileServerManager.INSTANCE.TileServer.StartIfNotRunning();
            styleUrl = "http://localhost:8080/style/style.json";
        }
        else { //Get map from remote style json
            // Without the permission or the file, the style is fetched from the remote service.
            styleUrl = "http://api.chartprovider.example/api/style/nl/http/vector";
        }

        // Everything that needs the loaded style is set up in this callback; the order matters
        // because LoadDynamicMarkers returns early while _symbolManager is still null.
        mapboxMap.setStyle(new Style.Builder().fromUri(styleUrl), style -> {

            this._routeManager = new LineManager(this._mapview, mapboxMap, style);

            //Load paths
            PathManager.INSTANCE.Init(this._mapview, this._mapboxMap, style);

            //Load location icon
            this.InitLocationComponent(style);

            this._symbolManager = new SymbolManager(this._mapview, mapboxMap, style);
            // Icons rotate with the map so each ship's heading stays relative to north, and
            // overlapping ship icons and labels are all drawn instead of being hidden.
            this._symbolManager.setIconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP);
            this._symbolManager.setIconAllowOverlap(true);
            this._symbolManager.setTextAllowOverlap(true);
            this._symbolManager.addClickListener(symbol -> {

                // Only symbols that carry data (ships) open their page; points-of-interest symbols are
                // created without data. Every tap falls through (false) to the map click listener,
                // whose delayed task sees _markerClicked and skips the map object lookup.
                if (symbol.getData() != null && symbol.getData() != JsonNull.INSTANCE) {
                    _markerClicked = true;
                    String url = symbol.getData().getAsString();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    this._context.startActivity(browserIntent);
                }

                return false;
            });

            // First load for the initial camera; later loads come from the camera-idle listener.
            LoadDynamicMarkers(mapboxMap.getCameraPosition().zoom);

            mapboxMap.addOnMapClickListener(point -> {

                // Shown on every tap; it is hidden again either in the delayed task when a marker
                // was tapped or in MapObjectReceived.
                ProgressBar pb = this._activity.findViewById(R.id.progressBar);
                pb.setVisibility(View.VISIBLE);

                // The scheduled task runs off the UI thread: the zoom is read here, and the progress
                // bar is touched through the UI thread.
                int zoom = (int)Math.round(mapboxMap.getCameraPosition().zoom);
                // The 500 ms delay lets a symbol click from the same tap set _markerClicked before
                // this task checks the flag.
                _tapExecutor.schedule(() -> {

                    if (_markerClicked)
                    {
                        pb.post(() -> pb.setVisibility(View.INVISIBLE));
                        _markerClicked = false;
                    }
                    else
                    {
                        _markerClicked = false;

                        MapObjectManager objectManager = new MapObjectManager();
                        // Looks up the tapped object for the zoom read at tap time; the answer
                        // comes back through MapObjectReceived on this instance.
                        objectManager.GetMapObject(Constants.MapObjectsCountryFolder, point.getLatitude(), point.getLongitude(), zoom, this, this._context);
                    }

                }, 500, TimeUnit.MILLISECONDS);

                // Returning false leaves the click unconsumed for any other map click listener.
                return false;
            });

            mapboxMap.addOnCameraIdleListener(() -> {

                //Update last know position
                if (mapboxMap.getCameraPosition().target != null) {
                    // Saved on every idle, with the zoom rounded to an int, so the next start can
                    // restore it through the private GoToPosition.
                    LastKnownPositionManager.INSTANCE.SetLastKnownPosition(this._context,
                            (float) mapboxMap.getCameraPosition().target.getLatitude(),
                            (float) mapboxMap.getCameraPosition().target.getLongitude(),
                            (int) Math.round(mapboxMap.getCameraPosition().zoom));

                    //Load markers if moved
                    Location loc = new Location("");
                    loc.setLatitude(mapboxMap.getCameraPosition().target.getLatitude());
                    loc.setLongitude(mapboxMap.getCameraPosition().target.getLongitude());

                    // The first idle only records position and time without loading, since
                    // onMapReady has already loaded markers once.
                    if (this._lastGetMarkerPosition == null || _lastGetMarkerTime == null)
                    {
                        this._lastGetMarkerPosition = loc;
                        this._lastGetMarkerTime = new Date();
                    }
                    else
                    {
                        // now becomes five seconds in the past, so after() is true once more than
                        // five seconds have passed since the last refresh: a refresh at t = 0 s
                        // and an idle at t = 7 s gives t = 2 s, which is after 0 s.
                        Calendar now = Calendar.getInstance();
                        now.setTime(new Date());
                        now.add(Calendar.SECOND, -5);

                        // Refreshes when the centre moved more than 25 metres or more than five
                        // seconds passed; a 30 m pan after 2 s reloads, while a 10 m pan after 3 s
                        // does not.
                        if (loc.distanceTo(this._lastGetMarkerPosition) > 25 || now.getTime().after(this._lastGetMarkerTime)) {

                            //Load dynamic markers ais
                            LoadDynamicMarkers(mapboxMap.getCameraPosition().zoom);

                            //Get Feature info
                            PointF pf = new PointF();
                            // The screen centre, so the water name and signs describe the spot
                            // under the middle of the view.
                            pf.set(mapboxMap.getWidth() / 2f, mapboxMap.getHeight() / 2f);
                            FeatureInfoResponse featureInfo = FeatureInfoManager.INSTANCE.GetFeatureInfoAtSpot(mapboxMap, pf);
                            FeatureInfoManager.INSTANCE.SetWatername(this._waternameLabel, featureInfo);
                            FeatureInfoManager.INSTANCE.SetSigns(this._signContainer, featureInfo, this._mapboxMap.getStyle(), _context);

                            //Set status
                            this._lastGetMarkerPosition = loc;
                            this._lastGetMarkerTime = new Date();
                        }
                    }
                }

                // Free users above the limit are zoomed back: with a limit of 12, an idle at zoom
                // 12.4 sets zoom 12 and opens BuyModal.
                if(mapboxMap.getCameraPosition().zoom > _maxZoomFree && !SubscriptionManager.INSTANCE.IsFullVersion(this._context))
                {
                    mapboxMap.setCameraPosition(new CameraPosition.Builder().zoom(_maxZoomFree).build());
                    Intent intent = new Intent(this._context, BuyModal.class);
                    this._context.startActivity(intent);
                }

                // Outside GPS tracking the puck is kept in normal render mode, which covers the
                // camera leaving TRACKING_GPS without ToggleFollowLocation, which resets the
                // render mode itself.
                if (this._locationComponent != null && this._locationComponent.getCameraMode() != CameraMode.TRACKING_GPS) {
                    try {
                        this._locationComponent.setRenderMode(RenderMode.NORMAL);
                    } catch (Exception e) {
                        Crashes.trackError(e);
                    }
                }

            });

            //Set camera to last know location
            this.GoToPosition(
                    LastKnownPositionManager.INSTANCE.GetLastKnowZoom(this._context),
                    LastKnownPositionManager.INSTANCE.GetLastKnowLatitude(this._context),
                    LastKnownPositionManager.INSTANCE.GetLastKnowLongitude(this._context));
        });
    }

    /**
     * Handles the delayed tap lookup; a null, failed or empty result only hides the progress bar.
     * Points of interest are open to all users, while other objects need the full version or the
     * purchase modal opens. A valid object then goes to DetailActivity, a browser or a dialog
     * titled with its memo, checked in that order.
     */
    @Override
    public void MapObjectReceived(Marker marker) {
        ProgressBar pb = this._activity.findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);

        AlertDialog.Builder builder;

        if (marker != null && marker.IsSucces && !marker.IsEmpty) {

            if(!marker.IsPointOfInterest && !SubscriptionManager.INSTANCE.IsFullVersion(this._context)) {

                Intent intent = new Intent(this._context, BuyModal.class);
                this._context.startActivity(intent);
                return;
            }

            try {

                if (marker.IsShowDataAction) {
                    Intent intent = new Intent(this._context, DetailActivity.class);
                    // The marker is handed over through a static field rather than the intent, and
                    // it is set before startActivity so the new activity finds it there.
                    DetailActivity.Marker = marker;
                    this._context.startActivity(intent);

                } else if (marker.IsNavigateUrlAction) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marker.NavigateUrlActionUrl));
                    this._context.startActivity(browserIntent);
                } else {
                    builder = new AlertDialog.Builder(this._context);
                    builder.setMessage(R.string.no_details)
                            .setTitle(marker.Memo)
                            .setCancelable(true)
                            .show();
                }

            } catch (Exception ex) {
                // Any failure while opening the target, such as no app able to handle the URL,
                // shows a generic error dialog and is reported to Crashes.
                builder = new AlertDialog.Builder(this._context);
                builder.setMessage(R.string.UnkownErrorDescription)
                        .setTitle(R.string.UnkownErrorTitle)
                        .setCancelable(true)
                        .show();
                Crashes.trackError(ex);
            }
        }
    }

    /**
     * Draws the ship markers returned by GetDynamicMarkersTask; results that arrive before the map
     * exists, or carry no data, are dropped.
     */
    @Override
    public void DynamicMarkersReceived(DynamicMarkers dynamics) {

        if (dynamics == null || _mapboxMap == null)
            return;

        _mapboxMap.getStyle(style -> {

            List<Source> sources = dynamics.getSources();
            if (sources == null)
                return;

            for (Source source : sources) {

                List<Record> records = source.getRecords();
                if (records != null) {
                    // Each source sets its own minimum zoom: a source with zoom level 13 is
                    // skipped while the camera is at 12.5.
                    if (_mapboxMap.getCameraPosition().zoom < source.getZoomLevel())
                        continue;

                    for (Record record : records) {
                        // An icon already registered in the style is used at once. Otherwise it is
                        // downloaded and added under the record's icon name, and only then is the
                        // marker drawn, because a symbol whose image is missing has nothing to
                        // show.
                        if (style.getImage(record.getIcon()) == null) {
                            DownloadImageTask task = new DownloadImageTask((Bitmap icon) -> {
                                try {
                                    _mapboxMap.getStyle(style1 ->
                                    {
                                        style1.addImage(record.getIcon(), icon);
                                        AddDynamicMarker(record, source.getBaseUrl());
                                    });
                                } catch (Exception error) {
                                    //Ignore
                                }
                            });

                            // Icons are fetched from the app's base URL by the same name the style
                            // registers them under.
                            task.execute(Constants.BaseUrl + "resources/icons/" + record.getIcon());
                        } else {
                            AddDynamicMarker(record, source.getBaseUrl());
                        }
                    }
                }
            }

        });
    }
    /**
     * Lets callers retry after location permission is granted; it waits for the style and must
     * only be called after onMapReady has stored the map, which it reads without a check.
     */
    public void InitLocationComponent() {

        this._mapboxMap.getStyle(style -> InitLocationComponent(style));
    }
    private void InitLocationComponent(Style style) {

        // Guards against activating the component twice when both onMapReady and the public
        // overload reach here.
        if (this._locationComponent != null)
            return;

        //Check if device has GPS and location permissions
        if (this._context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
                PermissionsManager.areLocationPermissionsGranted(this._context)) {

            try {
                this._locationComponent = this._mapboxMap.getLocationComponent();
                // No default location engine is used, so positions reach the puck only through
                // forceLocationUpdate in onLocationChanged.
                this._locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this._context, style).useDefaultLocationEngine(false).build());
                this._locationComponent.setLocationComponentEnabled(true);
                this._locationComponent.setRenderMode(RenderMode.NORMAL);
            } catch (SecurityException ex) {
                //Just ignore
            }
        }
    }

    /**
     * Refreshes the symbol layer for the visible area: ship markers are requested asynchronously
     * and arrive in DynamicMarkersReceived, while points of interest are created here directly.
     * Needs the symbol manager, the map and a network connection.
     */
    private void LoadDynamicMarkers(double zoomLevel)
    {
        if (this._symbolManager == null || this._mapboxMap == null || !NetworkUtils.isOnline(this._context))
            return;

        // Clears ships and points of interest together before the AIS and zoom checks, so hiding
        // AIS or zooming below 11 also leaves no points of interest until the next load.
        this._symbolManager.deleteAll();

        if (ShareLocationManager.INSTANCE.HideAis(this._context))
            return;

        //Dont show ais on low zoom
        if (zoomLevel < 11)
            return;

        _mapboxMap.getStyle(style -> {

            // The visible bounds are passed in the order north, east, south, west.
            LatLngBounds latLngBounds = this._mapboxMap.getProjection().getVisibleRegion().latLngBounds;

            //Add ais overlays
            GetDynamicMarkersTask.GetDynamicMarkers(
                    latLngBounds.getLatNorth(),
                    latLngBounds.getLonEast(),
                    latLngBounds.getLatSouth(),
                    latLngBounds.getLonWest(),
                    this, this._context);

            //Add points of interest
            List<SymbolOptions> pointsOfInterest = PointsOfInterestManager.INSTANCE.GetPointsOfInterestOverlay(latLngBounds, this._mapboxMap.getCameraPosition().zoom, this._context, style);
            // Points of interest are created synchronously, so they normally appear before the
            // ship markers from the pending request.
            if (pointsOfInterest != null) {
                for (SymbolOptions poiSymbol :
                        pointsOfInterest) {
                    this._symbolManager.create(poiSymbol);
                }
            }
        });
    }
    /**
     * Adds one ship symbol whose data holds its page URL; the icon must already be registered in
     * the style under record.getIcon().
     */
    private void AddDynamicMarker(Record record, String baseUrl){

        if (_mapboxMap == null)
            return;


        // Skips the vessel whose name matches ShareLocationManager's ship name, so that vessel is
        // not drawn as a marker.
        if(record.getName().equals(ShareLocationManager.INSTANCE.GetShipName()))
            return;

        // The full page URL is stored as a JSON string in the symbol data; the symbol click
        // listener reads it back with getAsString and opens it in a browser.
        JsonElement data = new GsonBuilder().create().toJsonTree(baseUrl + record.getUrl());

        SymbolOptions markerOptions = new SymbolOptions()
                .withLatLng(new LatLng(record.getLat(), record.getLon()))
                .withIconImage(record.getIcon())
                .withIconRotate((float) record.getHeading())
                .withIconSize(2.6f)
                .withData(data);

        // Names are labelled only above zoom 15, placed two ems below the icon with a white halo.
        if (this._mapboxMap.getCameraPosition().zoom > 15.0){
            markerOptions.withTextField(record.getName())
                    .withTextSize(9f)
                    .withTextHaloColor("#ffffff")
                    .withTextHaloBlur(0.5f)
                    .withTextHaloWidth(1.0f)
                    .withTextOffset(new Float[]{0.0f, 2.0f});
        }

        this._symbolManager.create(markerOptions);
    }

    /**
     * Switches between following the GPS position and a free camera; it needs the map and location
     * permissions, and any exception is swallowed.
     */
    public void ToggleFollowLocation(){

        if (this._mapboxMap == null || !PermissionsManager.areLocationPermissionsGranted(_context))
            return;

        try {
        // Zooms to at least 14 before following: a zoom of 10 becomes 14, while 16 is kept.
        if(this._mapboxMap.getCameraPosition().zoom < 14.0)
            this._mapboxMap.setCameraPosition(new CameraPosition.Builder().zoom(14.0).build());

        if (this._locationComponent != null) {
            // Any camera mode other than NONE counts as following, so the toggle returns it to
            // NONE with normal rendering.
            if (this._locationComponent.getCameraMode() == CameraMode.NONE) {
                this._locationComponent.setCameraMode(CameraMode.TRACKING_GPS);
                this._locationComponent.setRenderMode(RenderMode.GPS);
            } else {
                this._locationComponent.setCameraMode(CameraMode.NONE);
                this._locationComponent.setRenderMode(RenderMode.NORMAL);
            }
        }
        }
        catch (Exception exception) {

        }
    }

    /**
     * Used at style load to restore the saved camera, including its zoom.
     */
    private void GoToPosition(int zoomLevel, double latitude, double longitude)
    {
        if (this._mapboxMap == null)
            return;

        LatLng latLng = new LatLng();
        latLng.setLatitude(latitude);
        latLng.setLongitude(longitude);

        this._mapboxMap.setCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoomLevel).build());
    }

    /**
     * Moves only the target; no zoom is given to the builder.
     */
    public void GoToPosition(double latitude, double longitude)
    {
        if (this._mapboxMap == null)
            return;

        LatLng latLng = new LatLng();
        latLng.setLatitude(latitude);
        latLng.setLongitude(longitude);

        this._mapboxMap.setCameraPosition(new CameraPosition.Builder().target(latLng).build());
    }

    /**
     * Replaces any existing route by deleting the old line first. The context must implement
     * IMapViewHelper, because it is cast and told that the route has loaded once the line exists.
     */
    public void AddPointsToRoute(List<LatLng> points)
    {
        this.ClearRoute();
        if (this._routeManager == null)
            return;

        LineOptions lineOptions = new LineOptions()
                .withLatLngs(points)
                .withLineWidth(3f)
                .withLineColor("#FF0000");

        this._routeManager.create(lineOptions);
        IMapViewHelper helper = (IMapViewHelper) this._context;
        helper.OnRouteLoaded();
    }
    public void ClearRoute()
    {
        if (this._routeManager != null) {
            this._routeManager.deleteAll();
        }
    }

    /**
     * Feeds an externally obtained location to the map and the other managers; nothing happens
     * until the location component is activated and enabled, which InitLocationComponent does once
     * permissions exist.
     */
    public void onLocationChanged(Location location, float speed, float orientation) {
        if (this._mapboxMap == null){
            return;
        }

        try {
            if (location != null && _mapboxMap.getLocationComponent().isLocationComponentActivated() && _mapboxMap.getLocationComponent().isLocationComponentEnabled()) {

                //Push the location to the location component
                _mapboxMap.getLocationComponent().forceLocationUpdate(location);

                // The same location then updates directions, extends the travelled path and is
                // shared with speed and orientation; any exception is sent to Crashes instead of
                // reaching the caller.
                LocationManager.INSTANCE.GetDirections(this._mapview, this._mapboxMap, location);

                //Add to path
                PathManager.INSTANCE.Add(location.getLatitude(), location.getLongitude());

                //Share location
                ShareLocationManager.INSTANCE.SendLocation(this._context, speed, orientation, location);
            }
        } catch (Exception ex){
            Crashes.trackError(ex);
        }
    }
    public void toggleAngle() {

        if (this._mapboxMap == null)
            return;

        try {
            // Below 10 degrees counts as flat: a tilt of 5 goes to 60, and a tilt of 30 goes back
            // to 0.
            if(_mapboxMap.getCameraPosition().tilt < 10)
                this._mapboxMap.setCameraPosition(new CameraPosition.Builder().tilt(60.0).build());
            else
                this._mapboxMap.setCameraPosition(new CameraPosition.Builder().tilt(0.0).build());
        } catch (Exception ex) {
            //Just ignore
        }
    }
}
