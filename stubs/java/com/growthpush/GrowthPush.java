/*
 * Stand-in for the Growth Push SDK (com.growthpush), a push service that can't be had here. It
 * takes the application id and secret key and keeps nothing: no push ever comes from it.
 */
package com.growthpush;

import android.content.Context;

public class GrowthPush {

    private static final GrowthPush sInstance = new GrowthPush();

    public static GrowthPush getInstance() {
        return sInstance;
    }

    public void initialize(Context context, String applicationId, String secretKey) {
    }
}
