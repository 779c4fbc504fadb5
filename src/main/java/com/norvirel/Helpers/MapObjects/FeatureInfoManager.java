package com.norvirel.Helpers.MapObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.norvirel.Frameworks.Utils.DisplayUtils;

import java.util.List;

/**
 * Reads the water name and the traffic signs from the map features rendered at a spot: the first
 * feature with a string property "name" names the water, and every "signs" property is a comma
 * separated list of sign image names in the style.
 *
 * To use the singleton it is: FeatureInfoManager.INSTANCE.
 */
public enum FeatureInfoManager {
    /**
     * An enum constant, so exactly one instance exists.
     */
    INSTANCE;

    // Size of a sign image in dp.
    private static final int SIGN_SIZE_DP = 32;

    public FeatureInfoResponse GetFeatureInfoAtSpot(MapboxMap map, PointF point) {
        // Never null: a missing map or point gives an empty response.
        FeatureInfoResponse response = new FeatureInfoResponse();
        if (map == null || point == null)
            return response;

        try {
            List<Feature> features = map.queryRenderedFeatures(point);
            if (features == null)
                return response;

            for (Feature feature : features) {
                String name = GetString(feature, "name");
                // Only the first non-blank name counts; later features at the spot cannot replace
                // it.
                if (response.Watername == null && name != null && name.trim().length() > 0)
                    response.Watername = name.trim();

                String signs = GetString(feature, "signs");
                if (signs != null) {
                    for (String sign : signs.split(",")) {
                        // Blank entries from ",," or a trailing comma are skipped, and a sign seen
                        // in several features is kept once: "a, b,a" gives [a, b].
                        if (sign.trim().length() > 0 && !response.Signs.contains(sign.trim()))
                            response.Signs.add(sign.trim());
                    }
                }
            }
        } catch (Exception ex) {
            // The map is not ready: nothing known at this spot.
        }
        return response;
    }

    // Shows the water name, or hides the label when there is none.
    public void SetWatername(TextView label, FeatureInfoResponse info) {
        if (label == null)
            return;

        if (info != null && info.Watername != null) {
            label.setText(info.Watername);
            label.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well, so a later VISIBLE without SetWatername shows no old
            // name.
            label.setText("");
            label.setVisibility(View.GONE);
        }
    }

    // Replaces the container's content by one image per sign that the style holds.
    public void SetSigns(LinearLayout container, FeatureInfoResponse info, Style style, Context context) {
        if (container == null)
            return;

        // Cleared first, so old signs go even when there is nothing new to show.
        container.removeAllViews();
        if (info == null || info.Signs == null || style == null)
            return;

        // 32 dp in pixels: 64 px at density 2.0, with size / 8 = 8 px of margin on each side.
        int size = Math.round(SIGN_SIZE_DP * DisplayUtils.INSTANCE.GetScale(context));
        for (String sign : info.Signs) {
            Bitmap image = style.getImage(sign);
            // A sign the style has no image for is left out.
            if (image == null)
                continue;

            ImageView view = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, 0, size / 8, 0);
            view.setLayoutParams(params);
            view.setImageBitmap(image);
            // The sign name serves as the accessibility text.
            view.setContentDescription(sign);
            container.addView(view);
        }
    }

    // A string property of the feature, or null when absent or not a plain value.
    private String GetString(Feature feature, String property) {
        if (feature == null || feature.properties() == null)
            return null;

        JsonElement element = feature.properties().get(property);
        // Only a JSON primitive counts; an array or object gives null, and a number comes back as
        // its text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
