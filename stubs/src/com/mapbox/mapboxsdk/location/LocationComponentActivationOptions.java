// Stand-in for the Mapbox Maps SDK: how a LocationComponent is activated.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    final Style style;
    final boolean useDefaultLocationEngine;

    private LocationComponentActivationOptions(Style style, boolean useDefaultLocationEngine) {
        this.style = style;
        this.useDefaultLocationEngine = useDefaultLocationEngine;
    }

    /**
     * The context is dropped here, unlike in the SDK, whose options keep it.
     */
    public static Builder builder(Context context, Style style) { return new Builder(style); }

    public static final class Builder {
        private final Style style;
        private boolean useDefaultLocationEngine = true;

        Builder(Style style) { this.style = style; }

        public Builder useDefaultLocationEngine(boolean use) { this.useDefaultLocationEngine = use; return this; }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(style, useDefaultLocationEngine);
        }
    }
}
