/*
 * Builds the paths under which the app keeps book content, downloaded zips, covers, the profile
 * image, camera images and temporary files. All of them sit under one root: the external files
 * directory or, when that is unavailable, internal storage. Several getters create their folder
 * before returning the path, but the temp and voice paths are not created. The class also writes a
 * bitmap as PNG, checks free space before a download and deletes folder trees.
 */
package com.syrefen.a001;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * アプリが使うファイルの置き場所
 */
public class AppStorage {

	/** ダウンロードに必要な空き容量(Byte) */
	private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

	private static String getPathRoot(Context context) {
		// getExternalFilesDir returns null when shared storage is not available; the internal
		// files directory is then used instead.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getPath();
	}

	private static String makeDir(String path) {
		// Missing parent folders are created too. An existing folder is left as it is, and the
		// same path string comes back either way.
		new File(path).mkdirs();
		return path;
	}

	/** コンテンツ（書籍）の置き場所 */
	public static String getPathContentRoot(Context context) {
		return makeDir(getPathRoot(context) + "/content");
	}

	/** 書籍フォルダ（末尾に / は付けない） */
	public static String getPathContent(Context context, String lang, String contentKey) {
		// Only the content root is created here, not the book folder itself; for example, lang
		// "ja" and key "b01" give <root>/content/ja/b01.
		return getPathContentRoot(context) + "/" + lang + "/" + contentKey;
	}

	/** ダウンロードした zip の置き場所 */
	public static String getPathDownloadContent(Context context) {
		return makeDir(getPathRoot(context) + "/download");
	}

	/** 表紙画像（書籍フォルダの外：書籍削除後も本棚に表示できる） */
	public static String getPathImageCoverFile(Context context, String lang, String contentKey) {
		// The folder for each language is created, and the file is named after the content key,
		// for example <root>/cover/en/abc.png.
		return makeDir(getPathRoot(context) + "/cover/" + lang) + "/" + contentKey + ".png";
	}

	/** プロフィール画像 */
	public static String getPathImageProfile(Context context) {
		return makeDir(getPathRoot(context) + "/profile") + "/profile.png";
	}

	/** 一時フォルダ（同期のたびに削除） */
	public static String getPathTemp(Context context) {
		// This folder is not created here, unlike most paths above.
		return getPathRoot(context) + "/temp";
	}

	/** 復号した音声ファイル */
	public static String getPathTempVoiceFile(Context context, String lang, String contentKey, String name) {
		// No folder on this path is created, so the voice folders must be made before the mp3 is
		// written.
		return getPathTemp(context) + "/voice/" + lang + "/" + contentKey + "/" + name + ".mp3";
	}

	/** 保存画像の置き場所 */
	public static String getPathCameraImage(Context context) {
		return makeDir(getPathRoot(context) + "/camera");
	}

	/** 共有する画像の一時ファイル */
	public static File GetTemporaryImageFile(Context context) throws IOException {
		return new File(makeDir(getPathTemp(context) + "/share"), "share_image.png");
	}

	public static void WriteTemporaryImageFile(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// The finally block closes the stream even when compress throws.
			out.close();
		}
	}

	/** ダウンロードできる空き容量があるか */
	public static boolean checkSpace(Context context) {
		StatFs stat = new StatFs(getPathRoot(context));
		// Counts only the bytes free to this app on the volume that holds the root; 50 MiB or more
		// passes.
		return stat.getAvailableBytes() >= MIN_FREE_SPACE;
	}

	/** フォルダを中身ごと削除 */
	public static void deleteDirectory(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or a missing path, so the recursion stops there
		// and the delete below removes the file itself.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child.getPath());
			}
		}
		// Children are deleted first because File.delete can't remove a folder that still has
		// entries.
		file.delete();
	}
}
