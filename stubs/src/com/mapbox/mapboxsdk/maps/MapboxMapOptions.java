// Stand-in for the Mapbox Maps SDK: the options a MapView is created with (kept; nothing is drawn).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;

public class MapboxMapOptions {

    /**
     * No getters, so nothing reads these back, unlike the SDK class, which has one for each.
     */
    private boolean attributionEnabled = true;
    private boolean logoEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean compassFadesWhenFacingNorth = true;
    private int[] compassMargins;

    // The defaults the SDK reads from its attributes: everything on, compass 4 dp from the edges.
    public static MapboxMapOptions createFromAttributes(Context context) {
        MapboxMapOptions options = new MapboxMapOptions();
        int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
        options.compassMargins = new int[] { margin, margin, margin, margin };
        return options;
    }

    public MapboxMapOptions attributionEnabled(boolean enabled) { this.attributionEnabled = enabled; return this; }
    public MapboxMapOptions logoEnabled(boolean enabled) { this.logoEnabled = enabled; return this; }
    public MapboxMapOptions tiltGesturesEnabled(boolean enabled) { this.tiltGesturesEnabled = enabled; return this; }
    public MapboxMapOptions rotateGesturesEnabled(boolean enabled) { this.rotateGesturesEnabled = enabled; return this; }
    public MapboxMapOptions compassFadesWhenFacingNorth(boolean fades) { this.compassFadesWhenFacingNorth = fades; return this; }

    // left, top, right, bottom in pixels
    public MapboxMapOptions compassMargins(int[] margins) { this.compassMargins = margins.clone(); return this; }
}
