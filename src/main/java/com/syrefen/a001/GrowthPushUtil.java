/*
 * Initializes Growth Push for the activity with the application id and secret key held by
 * YubiApplication.
 */
package com.syrefen.a001;

import android.app.Activity;

import com.growthpush.GrowthPush;

/**
 * Growth Push（プッシュ通知サービス）の初期化
 */
public class GrowthPushUtil {

	public static void Initialize(Activity activity) {
		// The cast requires the app's Application object to be a YubiApplication.
		YubiApplication app = (YubiApplication) activity.getApplication();
		GrowthPush.getInstance().initialize(activity, app.getGrowthPushAplicationId(), app.getGrowthSecretKey());
	}
}
