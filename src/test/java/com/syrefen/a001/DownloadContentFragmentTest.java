package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadContentFragmentTest {
	private Activity mActivity;
	private int mContentBookId;
	private int mShown = -1;
	private boolean mFailed;

	/** Idles the main looper until done holds, while the loaders work in the background. */
	static void waitFor(BooleanSupplier done) {
		AppLauncher.idleUntil(done);
		assertTrue(done.getAsBoolean());
	}

	/** The dialog on top, not a spinner, when it holds the first view and not the second. */
	static AlertDialog dialogWith(int shownId, int missingId) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(shownId) != null && d.findViewById(missingId) == null ? d : null;
	}

	/** Member 1001 of the stand-in owns "greeting"; its content_book row is made as a sync makes it. */
	@Before
	public void setUp() {
		ContentServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		AppPreferences.putString(mActivity, "member_id", "1001");
		HashMap<String, String> row = new HashMap<>();
		row.put("lang", "ja");
		row.put("content_key", "greeting");
		row.put("download_flg", "0");
		YubiDbManager db = new YubiDbManager(mActivity);
		db.setInsert("content_book", row);
		mContentBookId = db.getOneContentBook("ja", "greeting").id;
		db.close();
	}

	/** Cover and book info, then OK on the size dialog, then the zip and the unzip. */
	private void download() throws Exception {
		DownloadContentFragment fragment = new DownloadContentFragment();
		mActivity.getFragmentManager().beginTransaction().add(fragment, "download_content_fragment").commitNow();
		fragment.downloadContent(mContentBookId, new DownloadContentListener() {
			public void onFragmentUpdate() {}
			public void onErrorDownload() { mFailed = true; }
			public void onShowBook(int contentBookId) { mShown = contentBookId; }
		});
		waitFor(() -> dialogWith(R.id.progcount, R.id.progressbar) != null);
		dialogWith(R.id.progcount, R.id.progressbar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogWith(R.id.title, R.id.progcount) != null || dialogWith(android.R.id.message, R.id.title) != null || mFailed);
	}

	@Test
	public void downloadContentInstallsTheBook() throws Exception {
		download();
		dialogWith(R.id.title, R.id.progcount).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(mContentBookId, mShown);
		assertEquals(1, ContentBook.getContent(mActivity, mContentBookId).download_flg);
		assertTrue(new File(AppStorage.getPathContent(mActivity, "ja", "greeting") + "/database/greeting.db").exists());
		YubiEncDecManager.init();
		assertEquals(800, YubiEncDecManager.getBitmap(mActivity, "ja", "greeting", "p1_large.dat").getWidth());
		assertTrue(new File(AppStorage.getPathImageCoverFile(mActivity, "ja", "greeting")).exists());
	}

	@Test
	public void aFailedUnzipIsShownAsAnError() throws Exception {
		// storage that can't take the book: a file stands where its language folder goes
		assertTrue(new File(AppStorage.getPathContentRoot(mActivity), "ja").createNewFile());
		download();
		assertTrue(mFailed);
		assertEquals(0, ContentBook.getContent(mActivity, mContentBookId).download_flg);
	}
}
