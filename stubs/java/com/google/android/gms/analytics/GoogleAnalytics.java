/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), a tracking service that
 * can't be had here. It hands out trackers that accept hits and drop them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** configResId: the app's tracker settings (res/xml); the stand-in does not read them. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
