// Stand-in for the Mapbox annotation plugin: a click on a symbol; true consumes the tap.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    boolean onAnnotationClick(Symbol symbol);
}
