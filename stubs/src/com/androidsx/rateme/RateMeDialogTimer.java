// Stand-in for the rate-me library's timer (com.androidsx:rate-me): counts launches and keeps the
// install date in the library's own SharedPreferences.
package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

public final class RateMeDialogTimer {
    private static final String PREFS = "androidsx_rate_me";
    private static final String INSTALL_DATE = "rateme_install_date";
    private static final String LAUNCH_TIMES = "rateme_launch_times";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private RateMeDialogTimer() {
    }

    // Called on every launch: stores the install date the first time and counts the launch.
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    // True once both the days since install and the launch count reach the given values.
    public static boolean shouldShowRateDialog(Context context, int installDays, int launchTimes) {
        SharedPreferences prefs = prefs(context);
        long installDate = prefs.getLong(INSTALL_DATE, System.currentTimeMillis());
        long days = (System.currentTimeMillis() - installDate) / DAY_MS;
        return days >= installDays && prefs.getInt(LAUNCH_TIMES, 0) >= launchTimes;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
