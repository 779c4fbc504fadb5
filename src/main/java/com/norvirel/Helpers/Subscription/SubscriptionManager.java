package com.norvirel.Helpers.Subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/** The subscription end date (millis in the default preferences); full version while it lies ahead. */
public enum SubscriptionManager {
    INSTANCE;

    private static final String END_DATE_KEY = "subscription_enddate";

    public boolean IsFullVersion(Context ctx) {
        Date endDate = GetSubscriptionEndDate(ctx);
        return endDate != null && endDate.after(new Date());
    }

    public Date GetSubscriptionEndDate(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.contains(END_DATE_KEY) ? new Date(prefs.getLong(END_DATE_KEY, 0)) : null;
    }

    // A null date clears the subscription.
    public void SetIsFullVersion(Context ctx, Date endDate) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        if (endDate == null)
            editor.remove(END_DATE_KEY);
        else
            editor.putLong(END_DATE_KEY, endDate.getTime());
        editor.apply();
    }
}
