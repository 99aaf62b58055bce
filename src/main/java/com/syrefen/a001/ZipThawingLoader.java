/*
 * Unpacks a downloaded zip on a loader thread into the output path and reports success as a
 * Boolean, renaming each entry's top-level folder to the content key. The constructor reads the
 * content key, zip path and output path from a Bundle. loadInBackground first deletes any earlier
 * copy of the book, then writes every entry, and deletes the zip only after all entries were
 * written.
 */
package com.syrefen.a001;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipThawingLoader extends AsyncTaskLoader<Boolean> {

	public ZipThawingLoader(Context context, Bundle bundle) {
		super(context);
		
		// バンドルプロパティのセット
		mContentKey = bundle.getString(BUNDLE_KEY_CONTENT_KEY);
		mZip = bundle.getString(BUNDLE_KEY_ZIP);
		mOutputPath = bundle.getString(BUNDLE_KEY_OUTPUT_PATH);
	}
	
	@Override
	public Boolean loadInBackground() {
		// zip解凍
		String path = mOutputPath;
		ZipFile zipFile = null;
		try {
			// Adds a trailing slash, because entry paths are appended directly to this string.
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			
			// 既に同じコンテンツ本がある場合は削除する
			AppStorage.deleteDirectory(path + mContentKey);

			zipFile = new ZipFile(mZip);
			Enumeration<?> entries = zipFile.entries();
			ZipEntry entry;
			while (entries.hasMoreElements()) {
				entry = (ZipEntry)entries.nextElement();

				if (entry.isDirectory()) {
					entryFile(path, entry.getName()).mkdirs();
					continue;
				}

				File target = entryFile(path, entry.getName());
				// A zip may hold files without separate directory entries, so the parent folders
				// are created before writing.
				target.getParentFile().mkdirs();

				InputStream in = null;
				FileOutputStream out = null;
				try {
					in = zipFile.getInputStream(entry);
					out = new FileOutputStream(target);
					byte[] buf = new byte[OUTPUT_BUFFER];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				}
			}
			// 正常解凍の場合、ZIPファイルは削除
			new File(mZip).delete();
		} catch (IOException e) {
			// Any read, write or path error ends the load with false; entries written so far stay
			// on disk and the zip is kept.
			e.printStackTrace();
			
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
		
		return true;
	}
	private String pathConv(String str) {
		// Replaces the first path segment with the content key; for key abc, book/img/a.dat
		// becomes abc/img/a.dat.
		return str.replaceFirst("^[^\\/]+", mContentKey);
	}
	private File entryFile(String base, String name) throws IOException {
		String dirPath = new File(base).getCanonicalPath();
		File file = new File(base + pathConv(name));
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		// Rejects entries whose canonical path escapes the output directory, such as names with
		// ../ segments; the IOException aborts the whole load.
		if (!filePath.equals(dirPath) && !filePath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the output directory: " + name);
		}
		return file;
	}
	
	// -------------------------------------------------
	// ＊定数
	// -------------------------------------------------
    public static final String BUNDLE_KEY_CONTENT_KEY = "content_key";
	public static final String BUNDLE_KEY_ZIP = "zip";
	public static final String BUNDLE_KEY_OUTPUT_PATH = "output_path";
	
	private static final int OUTPUT_BUFFER = 1024;
	// -------------------------------------------------
	// ＊属性
	// -------------------------------------------------
	private String mContentKey = "";
	private String mZip = "";
	private String mOutputPath = "";
}
