/*
 * Application subclass that owns one analytics Tracker, created lazily, and exposes string
 * resources. The one-argument sendGoogleAnalytics always sends a screen view. The four-argument
 * form sends an event only when both category and action are given, and a screen view otherwise.
 * getGcmId passes its resource string through YubiEncDecManager.decriptString.
 */
package com.syrefen.a001;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class YubiApplication extends Application {
    /**
     * Created on the first send; the synchronized send method makes sure only one tracker is
     * built.
     */
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    void sendGoogleAnalytics(String pStrScreenName) {
        sendGoogleAnalytics(pStrScreenName, null, null, null);
    }

    synchronized void sendGoogleAnalytics(String pStrScreenName, String pStrCategory, String pStrAction, String pStrLabel) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Configured from R.xml.app_tracker, with advertising ID collection turned on.
            mTracker = analytics.newTracker(R.xml.app_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }

        // The screen name stays set on the tracker and is attached to every later hit until it is
        // changed.
        mTracker.setScreenName(pStrScreenName);

        //画面遷移時
        if (pStrCategory == null || pStrAction == null) {
            // 画面遷移トラッキング
            mTracker.send(new HitBuilders.AppViewBuilder().build());
            return;
        }

        // イベントトラッキング
        mTracker.send(new HitBuilders.EventBuilder().setCategory(pStrCategory).setAction(pStrAction).setLabel(pStrLabel).build());
    }

    public String getGrowthPushAplicationId() {
        return this.getResources().getString(R.string.GROWTH_PUSH_APPLICATION_ID);
    }

    public String getGrowthSecretKey() {
        return this.getResources().getString(R.string.GROWTH_PUSH_SECRET_KEY);
    }

    public String getGcmId() {
        return YubiEncDecManager.decriptString(this.getResources().getString(R.string.GCM_API_KEY));
    }
}
