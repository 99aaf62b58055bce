/*
 * Builds a ten-page book under the en content path, with a content.db page table, one _large.dat
 * file per page and a grade 0 content_book row. It then checks which page numbers
 * getNotExistPageNoList reports as the profile status and the stored files change. A book with no
 * slide folder is checked to list no slide images.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ContentBookTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** A downloaded grade 0 book of ten pages, all of them on storage. */
	private int addBook() throws IOException {
		String dir = AppStorage.getPathContent(mContext, "en", "free1");
		new File(dir + "/database").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir + "/database/content.db"), null);
		db.execSQL("create table page (page integer, image text)");
		db.execSQL("create table link (page integer, goto text, x real, y real, width real, height real)");
		for (int page = 1; page <= 10; page++) {
			db.execSQL("insert into page values (?, ?)", new Object[] { page, "p" + page + "_%@" });
			// Each page's image is stored as p<n>_large.dat, the file the page lookup is expected
			// to find for the name p<n>_%@.
			new File(dir + "/p" + page + "_large.dat").createNewFile();
		}
		db.close();

		YubiDbManager ydb = new YubiDbManager(mContext);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("lang", "en");
		map.put("content_key", "free1");
		map.put("grade", "0");
		ydb.setInsert("content_book", map);
		int id = ydb.getOneContentBook("en", "free1").id;
		ydb.close();
		return id;
	}

	@Test
	public void gradeZeroKeepsTheFirstSevenAndTheLastPageForNgProfiles() throws IOException {
		int id = addBook();
		// With every file present and no profile_status stored, no page is reported.
		assertEquals("[]", ContentBook.getNotExistPageNoList(mContext, id).toString());

		AppPreferences.putString(mContext, "profile_status", "NG");
		// An NG profile on a grade 0 book reports pages 8 and 9 of ten, keeping pages 1 to 7 and
		// the last page.
		assertEquals("[8, 9]", ContentBook.getNotExistPageNoList(mContext, id).toString());

		new File(AppStorage.getPathContent(mContext, "en", "free1") + "/p2_large.dat").delete();
		// A deleted file is reported even when it belongs to one of the first seven pages.
		assertEquals("[2, 9]", ContentBook.getNotExistPageNoList(mContext, id).toString());
	}

	@Test
	public void aBookWithoutASlideFolderHasNoSlideImages() {
		assertTrue(ContentBook.getContentSlideImageFileList(mContext, "noslides", "en").isEmpty());
	}
}
