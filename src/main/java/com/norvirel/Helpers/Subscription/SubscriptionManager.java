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
        // The full version ends exactly at the stored millis; with no stored date, this is false.
        return endDate != null && endDate.after(new Date());
    }

    public Date GetSubscriptionEndDate(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The contains check is needed because getLong's default of 0 would otherwise read as a
        // date at epoch start.
        return prefs.contains(END_DATE_KEY) ? new Date(prefs.getLong(END_DATE_KEY, 0)) : null;
    }

    // A null date (billing has no purchase) keeps the stored end date: it lapses by itself.
    public void SetIsFullVersion(Context ctx, Date endDate) {
        if (endDate != null)
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(END_DATE_KEY, endDate.getTime()).apply();
    }
}
