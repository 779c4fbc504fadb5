// Stand-in for the Mapbox Maps SDK: a loaded map style (its JSON document and its images).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) { this.uri = uri; return this; }

        public String getUri() { return uri; }
    }

    private final String uri;
    private final String json;
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(String uri, String json) {
        this.uri = uri;
        this.json = json;
    }

    public String getUri() { return uri; }
    public String getJson() { return json; }
    /**
     * Returns only images added through this object, since they sit in a plain map; the real Style
     * also returns images the loaded style provides.
     */
    public Bitmap getImage(String id) { return images.get(id); }
    public void addImage(String id, Bitmap image) { images.put(id, image); }

    public void addImage(String id, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            addImage(id, ((BitmapDrawable) drawable).getBitmap());
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        addImage(id, bitmap);
    }
}
