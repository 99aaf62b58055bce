/*
 * Tells callers whether the device's API level is Honeycomb or newer.
 */
package com.syrefen.a001;

import android.os.Build;

/**
 * 端末の Android バージョン判定
 */
public class AndroidVersionUtils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
