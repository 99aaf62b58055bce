/*
 * Reads and writes single values in the app's default SharedPreferences. A missing key reads as a
 * fixed default: an empty string, false or 0.
 */
package com.syrefen.a001;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * アプリ設定（デフォルトの SharedPreferences）の読み書き
 */
public class AppPreferences {

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return 未設定の場合は空文字
	 */
	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		// commit writes before returning, so a read right after sees the new value; the other put
		// methods below work the same way.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		// An unset key also reads as 0, so a stored 0 and a missing key can't be told apart;
		// getBoolean does the same with false.
		return getPreferences(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}
}
