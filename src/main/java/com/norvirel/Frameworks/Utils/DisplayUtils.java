package com.norvirel.Frameworks.Utils;

import android.content.Context;

/**
 * To use the singleton it is: DisplayUtils.INSTANCE.
 */
public enum DisplayUtils {
    /**
     * An enum constant, so exactly one instance exists.
     */
    INSTANCE;

    // The display density: 1.0 on mdpi, 2.0 on xhdpi and so on.
    public float GetScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
