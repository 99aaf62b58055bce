/*
 * Shared helpers: a network check, an offline dialog, saving a bitmap as PNG, and a timestamp
 * string whose text order matches time order.
 */
package com.syrefen.a001;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 共通処理
 */
public class AppUtility {

	/** ネットワークに接続しているか */
	public static boolean isNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, and that case counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** オフラインのお知らせ */
	public static void showDialogOffline(Context context) {
		// The OK button has no listener, so tapping it just dismisses the dialog.
		new AlertDialog.Builder(context)
			.setTitle(R.string.net_title)
			.setMessage(R.string.net_offline_msg)
			.setPositiveButton(R.string.dialog_ok, null)
			.create().show();
	}

	/** BITMAP を PNG で保存 */
	public static void saveBitmapPNG(Bitmap bitmap, String path) {
		// A null bitmap is skipped, and no file is written.
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		// The parent folders are created first so that the output stream can open.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write errors are printed and swallowed, so the method returns normally whether or
			// not the file was saved.
			e.printStackTrace();
		}
	}

	/** 現在時刻（文字列の並びが時刻順になる形式） */
	public static String getStringSystemTime() {
		// Locale.US keeps the digits ASCII. The fields have fixed widths, run from year down to
		// second and use a 24-hour clock, so comparing two such strings compares their times.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
