// Stand-in for the Mapbox annotation plugin: keeps the symbols it creates and answers taps on them.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {

    // How far (in pixels) from a symbol a tap still hits it.
    private static final float HIT_RADIUS = 20f;

    private final MapboxMap map;
    private final List<Symbol> symbols = new ArrayList<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    /**
     * Only stored here; the plugin sets them on its layer.
     */
    private String iconRotationAlignment;
    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap map, Style style) {
        this.map = map;
        // Like the plugin, taps reach the symbols through a map click listener that can consume them.
        map.addOnMapClickListener(point -> {
            Projection projection = map.getProjection();
            PointF tap = projection.toScreenLocation(point);
            // Tried in creation order, not topmost drawn first.
            for (Symbol symbol : new ArrayList<>(symbols)) {
                PointF at = projection.toScreenLocation(symbol.getLatLng());
                if (Math.hypot(at.x - tap.x, at.y - tap.y) > HIT_RADIUS)
                    continue;
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners))
                    if (listener.onAnnotationClick(symbol))
                        return true;
            }
            return false;
        });
    }

    public void setIconRotationAlignment(String value) { this.iconRotationAlignment = value; }
    public void setIconAllowOverlap(Boolean value) { this.iconAllowOverlap = value; }
    public void setTextAllowOverlap(Boolean value) { this.textAllowOverlap = value; }
    public void addClickListener(OnSymbolClickListener listener) { clickListeners.add(listener); }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(options);
        symbols.add(symbol);
        return symbol;
    }

    public void deleteAll() { symbols.clear(); }
    public List<Symbol> getAnnotations() { return new ArrayList<>(symbols); }
}
