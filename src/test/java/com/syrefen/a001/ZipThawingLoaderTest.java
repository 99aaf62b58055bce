/*
 * Checks that ZipThawingLoader unpacks a zip under the book key and refuses entries that climb out
 * of the output folder. Each test writes a small zip into the download folder and passes the zip
 * path, the content key and the output path in a Bundle. It then runs loadInBackground directly on
 * the test thread.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipThawingLoaderTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Each entry's content is its own name, so a file's length equals the byte length of that
	 * name.
	 */
	private Boolean thaw(String... entries) throws IOException {
		String zip = AppStorage.getPathDownloadContent(mContext) + "/book.zip";
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : entries) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes());
			out.closeEntry();
		}
		out.close();
		Bundle bundle = new Bundle();
		bundle.putString(ZipThawingLoader.BUNDLE_KEY_CONTENT_KEY, "key1");
		bundle.putString(ZipThawingLoader.BUNDLE_KEY_ZIP, zip);
		bundle.putString(ZipThawingLoader.BUNDLE_KEY_OUTPUT_PATH, AppStorage.getPathContentRoot(mContext) + "/en");
		return new ZipThawingLoader(mContext, bundle).loadInBackground();
	}

	@Test
	public void unpacksUnderTheBookKey() throws IOException {
		assertTrue(thaw("top/p1_large.dat", "top/database/content.db"));
		String book = AppStorage.getPathContent(mContext, "en", "key1");
		assertTrue(new File(book + "/p1_large.dat").exists());
		// The content is "top/database/content.db", which is 23 bytes, and the leading "top/"
		// folder is dropped under the book key.
		assertEquals(23, new File(book + "/database/content.db").length());
		assertFalse(new File(AppStorage.getPathDownloadContent(mContext) + "/book.zip").exists());
	}

	@Test
	public void refusesAnEntryLeavingTheFolder() throws IOException {
		// The entry uses ".." segments to climb out of its folder, so the loader must return false
		// and write nothing at the content root.
		assertFalse(thaw("top/../../evil.dat"));
		assertFalse(new File(AppStorage.getPathContentRoot(mContext) + "/evil.dat").exists());
	}
}
