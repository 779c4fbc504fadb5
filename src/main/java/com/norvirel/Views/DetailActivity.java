/*
 * Shows the details of a map marker handed over through the static Marker field. onCreate builds
 * one titled list section per marker section, embeds a map centered on the marker's coordinates
 * when online, and then asks GetDynamicDataTask for extra information about that location. The
 * task reports back through DynamicDataReceived, which appends a header panel per source and rows
 * per record below the list in listViewContainer; when offline, DynamicDataNoInternet appends a
 * notice instead. Marker must be set before the activity starts, or onCreate leaves at once. List
 * captions that look like phone numbers, email or web addresses are styled as links and open a
 * dialer, mail app or browser when tapped.
 */
package com.norvirel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.microsoft.appcenter.crashes.Crashes;
import com.norvirel.Frameworks.Controls.NonScrollListView;
import com.norvirel.Frameworks.Controls.SeparatedListAdapter;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.DynamicInfo.GetDynamicDataTask;
import com.norvirel.Helpers.DynamicInfo.IGetDynamicDataTask;
import com.norvirel.Helpers.DynamicInfo.Models.DynamicInfo;
import com.norvirel.Helpers.DynamicInfo.Models.Record;
import com.norvirel.Helpers.DynamicInfo.Models.Source;
import com.norvirel.Helpers.Localization.LanguageHelper;
import com.norvirel.Helpers.MapObjects.Model.Marker;
import com.norvirel.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements IGetDynamicDataTask so the activity itself can receive the results of the location
 * data request it starts in onCreate.
 */
public class DetailActivity extends Activity implements IGetDynamicDataTask {

    /**
     * Static hand-over shared with the launching code; onCreate reads it, and the map callback
     * reads Lat and Lon from it only when the map is ready, so replacing it while the screen is
     * open changes what that callback sees.
     */
    public static Marker Marker;
    /**
     * Keys of each row map; SimpleAdapter binds them to the title and caption views, and the row
     * click handler reads the caption back with ITEM_CAPTION.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";
    /**
     * Stays null when offline or when map setup fails before construction, which is why every
     * lifecycle forwarder checks it first.
     */
    private MapView _mapview = null;
    /**
     * Builds one row for SimpleAdapter. Values are stored as given; SimpleAdapter turns a null
     * value into an empty string, and setViewValue then hides an empty title.
     */
    public Map<String,?> createItem(String title, String caption) {
        Map<String,String> item = new HashMap<String,String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }
    /**
     * Used instead of the data request when offline; appends a header panel with the fixed title
     * and an italic grey notice, in the same style DynamicDataReceived uses for a source.
     */
    public void DynamicDataNoInternet(){
        final LinearLayout ContainerLayout = findViewById(R.id.listViewContainer);

        Resources resources = getResources();
        // Converts 15 dp to pixels for the current screen density; at density 2.0 this gives 30,
        // and the cast drops any fraction.
        int mainPadding15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        int mainPadding5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());

        // The panel is added to the container before its title is added to the panel; the notice
        // goes into the container itself, so it sits below the panel.
        final RelativeLayout rellyt = new RelativeLayout(this);

        rellyt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rellyt.setBackgroundColor(Color.parseColor("#225688"));
        // Alpha applies to the panel and everything inside it, so the white title is also drawn at
        // 80% opacity.
        rellyt.setAlpha(0.8f);

        ContainerLayout.addView(rellyt);


        final TextView Title = new TextView(this);
        Title.setText(R.string.dynamicdata_title);
        Title.setBackgroundColor(Color.parseColor("#225688"));
        Title.setTextColor(Color.parseColor("#ffffff"));
        Title.setPadding(mainPadding15dp, mainPadding5dp, mainPadding15dp, mainPadding5dp);
        Title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rellyt.addView(Title);

        final TextView Caption = new TextView(this);

        Caption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Caption.setPadding(mainPadding15dp, mainPadding5dp, mainPadding15dp, mainPadding5dp);
        Caption.setText(R.string.dynamicdata_no_internet);

        Caption.setTypeface(null, Typeface.ITALIC);
        Caption.setTextColor(Color.parseColor("#888888"));

        ContainerLayout.addView(Caption);
    }
    /**
     * Does nothing when dynamicInfo or its source list is null. For each source it appends, in
     * order, a header panel with the title and, if linked, an icon; then a text line, a
     * description line and a 1 px divider per record; then the disclaimer if not empty. The
     * request is started after the marker list is added, so these views always land below it.
     */
    @Override
    public void DynamicDataReceived(DynamicInfo dynamicInfo) {

        if(dynamicInfo != null && dynamicInfo.getSources() != null){
            final LinearLayout ContainerLayout = findViewById(R.id.listViewContainer);


            Resources resources = getResources();
            int mainPadding15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
            int mainPadding20dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
            int mainPadding5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());

            // Each source gets its own panel; a source with no records and an empty disclaimer
            // yields only its header.
            for (Source source : dynamicInfo.getSources()) {
                final RelativeLayout rellyt = new RelativeLayout(this);
                rellyt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rellyt.setBackgroundColor(Color.parseColor("#225688"));
                rellyt.setAlpha(0.8f);
                // A tap anywhere on the header opens the source hyperlink in a browser; with a
                // null or empty hyperlink the header gets no click listener and no icon.
                if (source.getHyperlink() != null && source.getHyperlink().length() > 0) {
                    rellyt.setOnClickListener(view -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(source.getHyperlink()));
                        startActivity(browserIntent);
                    });
                }
                ContainerLayout.addView(rellyt);
                final TextView Title = new TextView(this);
                Title.setText(source.getTitle());
                Title.setBackgroundColor(Color.parseColor("#225688"));
                Title.setTextColor(Color.parseColor("#ffffff"));
                Title.setPadding(mainPadding15dp, mainPadding5dp, mainPadding15dp, mainPadding5dp);
                Title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rellyt.addView(Title);

                //Open BrowserIcon
                final ImageView BrowserIcon = new ImageView(this);
                // The icon is 20 by 20 dp, pinned to the panel's right edge with a 15 dp right and
                // 5 dp top margin, matching the title's padding, and is drawn over the full-width
                // title.
                RelativeLayout.LayoutParams LinkIconParams = new RelativeLayout.LayoutParams(mainPadding20dp, mainPadding20dp);


                LinkIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                LinkIconParams.rightMargin = mainPadding15dp;
                LinkIconParams.topMargin = mainPadding5dp;
                if (source.getHyperlink() != null && source.getHyperlink().length() > 0) {
                BrowserIcon.setLayoutParams(LinkIconParams);
                BrowserIcon.setBackgroundResource(R.drawable.add);
                    rellyt.addView(BrowserIcon);
                }
                // A null record list is skipped. Each record adds its three views straight to the
                // container, not to the source panel.
                if (source.getRecords() != null) {
                for (final Record record : source.getRecords()) {
                    // Shows the record text in italics with top padding only; the description
                    // below has bottom padding only, so the two lines read as one block.
                    final TextView Date = new TextView(this);

                    Date.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    Date.setPadding(mainPadding15dp, mainPadding5dp, mainPadding15dp, 0);
                    Date.setText(record.getText());
                    Date.setTypeface(null, Typeface.ITALIC);
                    // Both record lines open the same record hyperlink, so a tap on either works;
                    // without a hyperlink both stay plain text.
                    if (record.getHyperlink() != null && record.getHyperlink().length() > 0) {
                        Date.setOnClickListener(view -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(record.getHyperlink()));
                            startActivity(browserIntent);
                        });
                    }
                    ContainerLayout.addView(Date);

                    final TextView Description = new TextView(this);

                    Description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    Description.setPadding(mainPadding15dp, 0, mainPadding15dp, mainPadding5dp);
                    Description.setText(record.getName());
                    Description.setTextColor(Color.parseColor("#888888"));
                    if (record.getHyperlink() != null && record.getHyperlink().length() > 0) {
                        Description.setOnClickListener(view -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(record.getHyperlink()));
                            startActivity(browserIntent);
                        });
                    }
                    ContainerLayout.addView(Description);

                    final View Divider = new View(this);
                    // Height is 1 raw pixel rather than dp, so the line stays one physical pixel
                    // thick on every screen density.
                    Divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    Divider.setPadding(0, mainPadding5dp, 0, mainPadding5dp);
                    Divider.setBackgroundColor(Color.parseColor("#888888"));

                    Divider.setAlpha(0.5f);
                    ContainerLayout.addView(Divider);

                }
                }
                // The disclaimer comes once per source, after all of its records; an empty
                // disclaimer adds nothing.
                if (source.getDisclaimer().length() > 0) {
                    final TextView Disclaimer = new TextView(this);

                    Disclaimer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    Disclaimer.setPadding(mainPadding15dp, mainPadding5dp, mainPadding15dp, mainPadding5dp);
                    Disclaimer.setText(source.getDisclaimer());

                    Disclaimer.setTypeface(null, Typeface.ITALIC);
                    Disclaimer.setTextColor(Color.parseColor("#888888"));

                    ContainerLayout.addView(Disclaimer);
                }

            }
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        try {
            // Leaves through the back action when no marker was set or it is flagged empty or
            // unsuccessful; the return skips all view building below.
            if (DetailActivity.Marker == null || DetailActivity.Marker.IsEmpty || DetailActivity.Marker.IsSucces == false) {
                super.onBackPressed();
                return;
            }

            // One adapter section per marker section, each backed by its own SimpleAdapter over
            // that section's row maps.
            SeparatedListAdapter adapter = new SeparatedListAdapter(this);

            for (int sectie = 0; sectie < Marker.Sections.size(); sectie++) {
                List<Map<String, ?>> entries = new LinkedList<Map<String, ?>>();

                // A non-empty section description becomes the first row, titled with the
                // translated key "Opmerking" and captioned with the translated description.
                if(Marker.Sections.get(sectie).Description != null && !Marker.Sections.get(sectie).Description.equals("") && Marker.Sections.get(sectie).Description.length() != 0){
                    entries.add(createItem(LanguageHelper.Translate("Opmerking",this),LanguageHelper.Translate(Marker.Sections.get(sectie).Description,this)));
                }

                // Each field adds one row of translated name and value, in field order, after any
                // description row.
                for (int i = 0; i < Marker.Sections.get(sectie).Fields.size(); ++i) {
                    entries.add(createItem(LanguageHelper.Translate(Marker.Sections.get(sectie).Fields.get(i).Name,this), LanguageHelper.Translate(Marker.Sections.get(sectie).Fields.get(i).Value,this)));
                }

                final SimpleAdapter simpleAdapter = new SimpleAdapter(this, entries, R.layout.detail_list_complex,
                        new String[]{ITEM_TITLE, ITEM_CAPTION},
                        new int[]{R.id.list_complex_title, R.id.list_complex_caption});
                // The binder only restyles views and returns false, so SimpleAdapter still sets
                // the text itself afterwards.
                simpleAdapter.setViewBinder((view,item,name) -> setViewValue(view,item,name));

                // The section header is the translated section name.
                adapter.addSection(LanguageHelper.Translate(Marker.Sections.get(sectie).Name,this), simpleAdapter);
            }

            // Map failures are reported and swallowed here, so the detail list and dynamic data
            // still appear without a map.
            try {
                if(NetworkUtils.isOnline(this)){
                    // Mapbox must be initialised before a MapView can be constructed.
                    Mapbox.getInstance(this, "-");
                    MapboxMapOptions options = MapboxMapOptions.createFromAttributes(
                            this);
                    // Attribution and logo are hidden; tilt and rotation gestures are off so the
                    // user cannot tilt or turn the map.
                    options.attributionEnabled(false);
                    options.logoEnabled(false);


                    options.tiltGesturesEnabled(false);
                    options.rotateGesturesEnabled(false);


                    _mapview = new MapView(this,options);
                        // The style is requested in its own ready callback, separate from the
                        // camera and marker setup below.
                        _mapview.getMapAsync(
                    (mapboxMap) -> {
                        Style.Builder builder = new Style.Builder().fromUri("http://api.waterchart.example/api/style/nl/satellite/raster");
                        mapboxMap.setStyle(builder);
                    });
                    // The map goes into MapContainer from the layout; the style name label is
                    // added to the same container later, so it is drawn on top of the map.
                    RelativeLayout mapContainer = findViewById(R.id.MapContainer);

                    mapContainer.addView(_mapview);

                    _mapview.getMapAsync(map -> {

                        // Lat and Lon are read from the static Marker at the moment the map
                        // becomes ready.
                        final LatLng position = new LatLng();
                        position.setLatitude(Marker.Lat);

                        position.setLongitude(Marker.Lon);

                        // Starts at zoom 10 facing bearing 180, then eases over 3000 ms to zoom 15
                        // facing bearing 0; the second position sets only bearing and zoom.
                        final CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(position)
                                .zoom(10)
                                .bearing(180)
                                .build();

                        map.setCameraPosition(cameraPosition);
                        final CameraPosition newPosition = new CameraPosition.Builder()
                                .bearing(0)
                                .zoom(15)
                                .build();
                        map.easeCamera(CameraUpdateFactory.newCameraPosition(newPosition), 3000);

                        map.addMarker(new MarkerOptions().position(position));
                        try{
                            // getStyle returns null until a style has fully loaded, in which case
                            // no label is added. Otherwise the style JSON's "name" is shown in
                            // small white shadowed text at the bottom right; a missing "name"
                            // throws and is only reported to Crashes.
                            if(map.getStyle() != null) {
                                JSONObject jsonstyle = new JSONObject(map.getStyle().getJson());
                                TextView tv = new TextView(DetailActivity.this);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                // These margins are raw pixels, not dp.
                                params.bottomMargin = 5;
                                params.rightMargin = 5;

                                tv.setText(jsonstyle.getString("name"));
                                tv.setLayoutParams(params);
                                tv.setGravity(Gravity.END);
                                tv.setTextColor(Color.WHITE);
                                tv.setShadowLayer(1, 1, 1, Color.BLACK);
                                tv.setTextSize(10);

                                RelativeLayout styleContainer = findViewById(R.id.MapContainer);

                                styleContainer.addView(tv);
                            }
                        }catch (Exception ex){
                            Crashes.trackError(ex);
                        }
                    });
                }else{
                    // Offline, the map area is hidden and _mapview stays null.
                    findViewById(R.id.MapContainer).setVisibility(View.GONE);
                }
            }
            catch (Exception ale) {
                Crashes.trackError(ale);
            }

            // The list is built in code and appended to listViewContainer, inside the scroll view
            // from the layout.
            final NonScrollListView list = new NonScrollListView(this);
            list.setClickable(true);
            list.setOnItemClickListener((arg0, arg1, position, id) -> {
                HashMap o = (HashMap) list.getItemAtPosition(position);
                String clickedCaption = (String) o.get(ITEM_CAPTION);
                if (clickedCaption != null) {
                    if (isPhoneNumber(clickedCaption)) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", clickedCaption, null));
                        startActivity(intent);
                    }
                    if (clickedCaption.toLowerCase().contains(".") && clickedCaption.toLowerCase().contains("@") && !clickedCaption.trim().toLowerCase().contains(" ")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", clickedCaption, null));
                        startActivity(intent);
                    }
                    if (clickedCaption.toLowerCase().startsWith("www.") || clickedCaption.toLowerCase().startsWith("http")) {
                        String url = clickedCaption.toLowerCase().startsWith("www.") ? "http://" + clickedCaption : clickedCaption;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });

            list.setAdapter(adapter);
            LinearLayout ll = findViewById(R.id.listViewContainer);
            ll.addView(list);

            ScrollView sv = findViewById(R.id.scroll);
            // Scrolls back to the top once the list has been added.
            sv.smoothScrollTo(0, 0);

            // Online, starts the data request with the marker's coordinates and type, passing this
            // activity so results can come back through DynamicDataReceived; offline, the notice
            // is shown instead.
            if(NetworkUtils.isOnline(this)){
               GetDynamicDataTask.GetDynamicInfo(Marker.Lat, Marker.Lon, Marker.Type,this,this);
            }else{
                DynamicDataNoInternet();
            }
        }
        catch (Exception ex) {

            // Any other failure while building the screen shows a generic error dialog and is
            // reported; views added before the failure stay in place.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.UnkownErrorDescription)
                    .setTitle(R.string.UnkownErrorTitle)

                    .setCancelable(true)
                    .show();
            Crashes.trackError(ex);
        }
    }
    /**
     * Each lifecycle method calls super and then, only if the map exists, the matching MapView
     * method, which the map view needs to start, stop and free its own resources.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (_mapview != null) {
            _mapview.onStart();
        }
    }
    @Override
    @SuppressWarnings({"MissingPermission"})
    protected void onResume() {
        super.onResume();
        if (_mapview != null) {
            _mapview.onResume();
        }

        // Attached again on every resume. Releasing a touch anywhere on the top bar closes the
        // screen, and returning true consumes every touch event on the bar.
        RelativeLayout layout = findViewById(R.id.topbar);


        layout.setOnTouchListener((v,e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                DetailActivity.this.finish();
            }
            return true;
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (_mapview != null) {
            _mapview.onPause();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (_mapview != null) {
            _mapview.onStop();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_mapview != null) {
            _mapview.onSaveInstanceState(outState);
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (_mapview != null) {
            _mapview.onLowMemory();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_mapview != null) {
            _mapview.onDestroy();
        }
    }
    /**
     * Telephony counts as available only when a SIM is in the ready state; without a telephony
     * service the result is false.
     */
    private boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    // A phone number starts with +31, or has exactly ten digits optionally separated by dashes
    private Boolean isPhoneNumber(String text) {
        // Without a ready SIM nothing counts as a phone number, so such captions are neither
        // styled as links nor dialable.
        if (!isTelephonyEnabled()) {
            return false;
        }
        // Any text starting with "+31" counts, whatever follows it.
        if (text.toLowerCase().startsWith("+31")) {
            return true;
        }
        int count = 0;
        // For example, "012-345-6789" has ten digits and only dashes, so it counts; "012 3456789"
        // fails at the space; empty text has zero digits and gives false.
        for (char x : text.toCharArray()) {
            if (Character.isDigit(x)) {
                count++;
            } else if (x != '-') {
                return false;
            }
        }
        return count == 10;

    }
    /**
     * ViewBinder hook run for each bound view in a row, with textRepresentation empty for null
     * values. A view's own findViewById returns the view itself when the id matches, which tells
     * the title apart from the caption. Empty titles are hidden. Captions that look like email,
     * web or phone text get blue underlined text, others plain grey.
     */
    private boolean setViewValue(View view, Object data, String textRepresentation) {
        if (view.equals(view.findViewById(R.id.list_complex_title))) {
            TextView title = view.findViewById(R.id.list_complex_title);
            if (textRepresentation.length() == 0) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }
        if (view.equals(view.findViewById(R.id.list_complex_caption))) {
            //when complex list adapter.
            if (textRepresentation.toLowerCase().contains(".") && textRepresentation.toLowerCase().contains("@") && !textRepresentation.trim().toLowerCase().contains(" ")) {

                TextView caption = view.findViewById(R.id.list_complex_caption);
                caption.setTextColor(Color.parseColor("#0066FF"));
                caption.setPaintFlags(caption.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else if (textRepresentation.toLowerCase().startsWith("www.") || textRepresentation.toLowerCase().startsWith("http")) {
                TextView caption = view.findViewById(R.id.list_complex_caption);
                caption.setTextColor(Color.parseColor("#0066FF"));
                caption.setPaintFlags(caption.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            } else if (isPhoneNumber(textRepresentation)) {
                TextView caption = view.findViewById(R.id.list_complex_caption);
                caption.setTextColor(Color.parseColor("#0066FF"));
                caption.setPaintFlags(caption.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            else{
                TextView caption = view.findViewById(R.id.list_complex_caption);
                caption.setTextColor(Color.parseColor("#888888"));
                // Setting the flags to anti-aliasing alone clears any underline a recycled row
                // view still has from an earlier link caption.
                caption.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            }
        }
        // Returning false leaves setting the text to SimpleAdapter.
        return false;
    }
}
