/*
 * Robolectric checks of the reader's parts. They cover a keyword search over a book's content
 * database, the media player turning an encrypted sound into a playable temp file, a row button's
 * click reaching the list's item listener, the bitmap manager's neighbour pages after a jump, and
 * the bitmap cache refilling a collected entry. Each check writes its own input under AppStorage
 * content paths. Where files are encrypted, YubiEncDecManager.init() runs before YubiEncDec writes
 * them, and then the class being exercised reads them back.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReaderPartsTest {

	/** A book "en"/"k1" whose content database holds one word. */
	private static YubiDbOpenHelper.db_content_book makeBook(Application app) {
		YubiDbOpenHelper.db_content_book book = new YubiDbOpenHelper.db_content_book();
		book.lang = "en";
		book.content_key = "k1";
		// The database goes in the content path's "database" folder, so that folder has to exist
		// before content.db can be created in it.
		File dir = new File(AppStorage.getPathContent(app, book.lang, book.content_key) + "/database");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "content.db"), null);
		// The single row has page 3 and sound "s1", and the search check expects exactly those
		// back.
		db.execSQL("create table word (page int, sound text, japanese text, alien text, ruby text, kana text)");
		db.execSQL("insert into word values (?, ?, ?, ?, ?, ?)", new Object[] { 3, "s1", "水", "water", "ウォーター", "みず" });
		db.close();
		return book;
	}

	@Test
	public void keywordSearchFindsTheWordsAndCallsBack() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		YubiDbOpenHelper.db_content_book book = makeBook(activity.getApplication());
		// The counter is held in an array so the anonymous callback can raise it; after the two
		// searches it must read 2.
		final int[] finished = { 0 };
		AsyncTaskCallbacks callbacks = new AsyncTaskCallbacks() {
			public void onTaskFinished() { finished[0]++; }
			public void onTaskCancelled() { }
		};
		// "wat" is only the start of "water" in the alien column, so it expects a partial match;
		// "fire" occurs in no column, so it must come back empty.
		String[] keywords = { "wat", "fire" };
		for (String keyword : keywords) {
			Dialog dialog = new Dialog(activity);
			dialog.show();
			IndexKeyWordSearchTask task = new IndexKeyWordSearchTask(activity, book, dialog, callbacks);
			// get() blocks until the background work ends, but the results posted to the main
			// thread only run once its looper idles; that is when the dialog is dismissed and
			// onTaskFinished is counted.
			task.execute(keyword).get();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			if (keyword.equals("wat")) {
				assertEquals(1, task.getDbWordList().size());
				assertEquals("s1", task.getDbWordList().get(0).sound);
				assertEquals(3, task.getDbWordList().get(0).page);
			} else {
				assertTrue(task.getDbWordList().isEmpty());
			}
		}
		assertEquals(2, finished[0]);
	}

	@Test
	public void mediaPlayerPlaysADecryptedSoundAndReportsAMissingOne() {
		Application app = RuntimeEnvironment.getApplication();
		YubiEncDecManager.init();
		byte[] sound = "ID3 a sound".getBytes();
		String dir = AppStorage.getPathContent(app, "en", "k1");
		new File(dir).mkdirs();
		// The final true marks this as a sound; the image checks pass false. The key comes from
		// createSecretKey, as for every file read back here.
		YubiEncDec.writeBinaryFile(dir + "/s1.dat", YubiEncDec.byteEncryption(YubiEncDec.createSecretKey(), sound, true));
		String mp3 = AppStorage.getPathTempVoiceFile(app, "en", "k1", "s1");
		// ShadowMediaPlayer can only prepare a data source it knows, so the temp file's path is
		// registered with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final int[] errors = { 0 };
		YubiMediaPlayer.YubiMediaPlayerCallbascks callbacks = new YubiMediaPlayer.YubiMediaPlayerCallbascks() {
			public void onError() { errors[0]++; }
		};

		YubiMediaPlayer.play(app, "en", "k1", "s1.dat", callbacks);
		// The first player is kept from the static field so its state can still be checked after
		// the next play replaces it.
		MediaPlayer playing = YubiMediaPlayer.mMediaPlayer;
		assertTrue(playing.isPlaying());
		// The temp file must hold the decrypted bytes exactly.
		assertArrayEquals(sound, YubiEncDec.readBinaryFile(mp3));
		assertEquals(0, errors[0]);

		// The missing file must report onError once, taking the count from 0 to 1.
		YubiMediaPlayer.play(app, "en", "k1", "none.dat", callbacks);
		assertEquals(1, errors[0]);
		// the sound playing before was released
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}

	@Test
	public void rowButtonClickReachesOnItemClickWithTheButton() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The favourites layout supplies the ListView the adapter fills.
		activity.setContentView(R.layout.fragment_favorites_list);
		ListView list = (ListView) activity.findViewById(R.id.fragment_favorites_list_listview);
		List<ContentWordListData> rows = new ArrayList<ContentWordListData>();
		rows.add(new ContentWordListData("s1", "水", "water", "", 3, 1));
		rows.add(new ContentWordListData("s2", "火", "fire", "", 4, 1));
		list.setAdapter(new ContentWordListAdapter(activity, 0, rows));
		final View[] clicked = new View[1];
		final int[] position = { -1 };
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				clicked[0] = view;
				position[0] = pos;
			}
		});
		// Idling lets the list lay out its rows, so that getChildAt(1) finds the second row.
		shadowOf(Looper.getMainLooper()).idle();

		// The second row's imagePreview button; its click has to arrive at onItemClick with that
		// button as the view and 1 as the position.
		View button = list.getChildAt(1).findViewById(R.id.imagePreview);
		button.performClick();
		assertSame(button, clicked[0]);
		assertEquals(R.id.imagePreview, clicked[0].getId());
		assertEquals(1, position[0]);
	}

	@Test
	public void bitmapManagerGivesTheNeighboursOfAPageJumpedTo() {
		Application app = RuntimeEnvironment.getApplication();
		YubiEncDecManager.init();
		String dir = AppStorage.getPathContent(app, "en", "k2");
		new File(dir).mkdirs();
		List<String> files = new ArrayList<String>();
		// The pages are 100 to 104 pixels wide, so a width tells which page came back: around page
		// 2 the back page is 101 wide and the next page 103.
		for (int i = 0; i < 5; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(100 + i, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			YubiEncDec.writeBinaryFile(dir + "/p" + i + "_large.dat", YubiEncDec.byteEncryption(YubiEncDec.createSecretKey(), png.toByteArray(), false));
			// The list names carry "%@" while the files end in "_large.dat", so the manager must
			// resolve "p1_%@" to p1_large.dat for the width 101 to appear.
			files.add("p" + i + "_%@");
		}
		// asked at once, before the loader of the page jumped to has gone on to its neighbours
		YubiBitmapManager manager = bitmapManager(app, files);
		manager.setPageMove(2);
		assertEquals(101, manager.getBitmapBackPage().getWidth());
		// A fresh manager, so the next page is also asked for straight after the jump.
		manager = bitmapManager(app, files);
		manager.setPageMove(2);
		assertEquals(103, manager.getBitmapNextPage().getWidth());
	}

	/**
	 * Key, language and image list are all set before any setPageMove call, since a move resolves
	 * files from them.
	 */
	private static YubiBitmapManager bitmapManager(Application app, List<String> files) {
		YubiBitmapManager manager = new YubiBitmapManager(app);
		manager.setContentKey("k2");
		manager.setLang("en");
		manager.setImageList(files);
		return manager;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bitmapCacheTakesANewBitmapUnderAKeyWhoseOldOneWasCollected() throws Exception {
		// The cache is a shared singleton, so entries added here outlive this one method.
		BitmapCache cache = BitmapCache.getInstance();
		cache.addToCache("cover1", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// what the collector does to a soft reference under memory pressure
		Field map = BitmapCache.class.getDeclaredField("mReusableBitmaps");
		map.setAccessible(true);
		((Map<String, SoftReference<Bitmap>>) map.get(cache)).get("cover1").clear();
		Bitmap fresh = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// With the old reference cleared, addToCache has to store the new bitmap under the same
		// key rather than keep the empty entry.
		cache.addToCache("cover1", fresh);
		assertSame(fresh, cache.getFromCache("cover1"));
	}
}
