/*
 * Drives whole reader journeys under Robolectric: the app is launched as a member, the first sync
 * fills the bookshelf, a book is downloaded through its dialogs, and its tile is then opened into
 * SyrefenFragment. install and showBook set the mMain and mBook that every other helper reads, so
 * they must run first. Touch helpers take points in page-image pixels and convert them through the
 * view's current shift and zoom, drawing a frame first so those values are up to date. Results are
 * checked through page labels, the shadow media player's data source, the usage-history and
 * favourites tables, dialogs, toasts, started intents and the fragment in the content frame.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.ContentServer;

/** The reader's jobs (JOBS.md 12-16), each from the launcher through the bookshelf to a downloaded book. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
	/** Phrase boxes of the sample book's pages and its link box, in image pixels (stand-in SampleBook). */
	private static final float BOX_X = 400, PHRASE1_Y = 350, PHRASE2_Y = 730, LINK_Y = 1010;

	/**
	 * mMain is set by install and mBook is set once the download finishes, so helpers that read
	 * them need install to have run first.
	 */
	private Context mCtx;
	private Activity mMain;
	private YubiDbOpenHelper.db_content_book mBook;

	private Fragment content() {
		return mMain.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The bookshelf tile of a book, found by the item the grid tags it with. */
	private static View tile(View v, String key) {
		// Depth-first search: it returns the first view in tree order whose tag is a BookshelfItem
		// with this content key, or null if there is none.
		if (v.getTag() instanceof BookshelfItem && key.equals(((BookshelfItem) v.getTag()).getContentKey())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = tile(((ViewGroup) v).getChildAt(i), key);
			if (found != null) return found;
		}
		return null;
	}

	@Before
	public void setUp() {
		ContentServer.start();
		mCtx = RuntimeEnvironment.getApplication();
		// Gives the root path 100000 blocks, all free and available, so storage checks made during
		// download see enough space.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		// Any media source reports a 300 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Stores the "consent" preference as already given before launch.
		AppPreferences.putBoolean(mCtx, "consent", true);
	}

	private void open(String member, String key) throws Exception {
		install(member, key);
		showBook(key);
	}

	/** Launches as the member, lets the first sync fill the shelf and downloads the book: the download chain, its dialogs answered. */
	private void install(String member, String key) throws Exception {
		AppPreferences.putString(mCtx, "member_id", member);
		mMain = AppLauncher.launch(null);
		// Waits until the first sync has put this book's tile on the shelf, since the download
		// needs the id carried by the tile's item.
		AppLauncher.idleUntil(() -> tile(mMain.getWindow().getDecorView(), key) != null);
		int id = ((BookshelfItem) tile(mMain.getWindow().getDecorView(), key).getTag()).getId();
		DownloadContentFragment download = (DownloadContentFragment) mMain.getFragmentManager().findFragmentByTag("download_content_fragment");
		download.downloadContent(id, null);
		// The first dialog, holding progcount and progressbar, waits for its positive button
		// before the download goes on.
		DownloadContentFragmentTest.waitFor(() -> DownloadContentFragmentTest.dialogWith(R.id.progcount, R.id.progressbar) != null);
		DownloadContentFragmentTest.dialogWith(R.id.progcount, R.id.progressbar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The next dialog, holding title and progcount, is dismissed to end the chain.
		DownloadContentFragmentTest.waitFor(() -> DownloadContentFragmentTest.dialogWith(R.id.title, R.id.progcount) != null);
		DownloadContentFragmentTest.dialogWith(R.id.title, R.id.progcount).dismiss();
		// The book record is read only after the download, so mBook holds the stored language and
		// content key that later paths use.
		mBook = ContentBook.getContent(mCtx, id);
	}

	/** Opens the downloaded book from its tile. */
	private void showBook(String key) {
		AppLauncher.idleUntil(() -> tile(mMain.getWindow().getDecorView(), key) != null);
		tile(mMain.getWindow().getDecorView(), key).performClick();
		// Waits until the reader fragment has replaced the shelf in the content frame.
		AppLauncher.idleUntil(() -> content() instanceof SyrefenFragment);
	}

	/** Draws the page view as the next frame does: it fits the page to the view and writes the page label. */
	private YubiImageView frame() {
		YubiImageView iv = (YubiImageView) mMain.findViewById(R.id.main_YubiImageView);
		// Drawing into an offscreen bitmap of the view's size runs its draw pass, which sets zoom
		// scale and shift and writes the page label.
		iv.draw(new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888)));
		return iv;
	}

	private String label() {
		// Drawing first makes the label reflect the most recent page change.
		frame();
		return ((TextView) mMain.findViewById(R.id.page_no)).getText().toString();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch on the page view at a point of the page image. */
	private void touch(int action, float imageX, float imageY) {
		YubiImageView iv = frame();
		long now = SystemClock.uptimeMillis();
		// View point = shift + image point × zoom scale. Example: with shift 0 and scale 0.5,
		// image x 400 lands at view x 200.
		iv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, iv.getShiftX() + imageX * iv.getZoomScale(),
				iv.getShiftY() + imageY * iv.getZoomScale(), 0));
	}

	/** A tap, confirmed once the double-tap time has passed. */
	private void tap(float imageX, float imageY) {
		touch(MotionEvent.ACTION_DOWN, imageX, imageY);
		touch(MotionEvent.ACTION_UP, imageX, imageY);
		// Waiting 400 ms lets the double-tap window pass, so the single tap takes effect before
		// the caller checks.
		idle(400);
	}

	private void longPress(float imageX, float imageY) {
		touch(MotionEvent.ACTION_DOWN, imageX, imageY);
		// 800 ms of hold is long enough for the view to treat the press as a long press.
		idle(800);
		touch(MotionEvent.ACTION_UP, imageX, imageY);
	}

	private void seekTo(int page) {
		SeekBar seek = (SeekBar) mMain.findViewById(R.id.seekbar_page);
		// The listener is called directly with fromUser true. Progress is zero-based, so seekTo(2)
		// shows " 3/ 4".
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, page, true);
	}

	private String playing() {
		// Returns null when there is no player or it is not playing; otherwise it returns the data
		// source as a string, for comparison with sound(name).
		return YubiMediaPlayer.mMediaPlayer != null && YubiMediaPlayer.mMediaPlayer.isPlaying()
				? shadowOf(YubiMediaPlayer.mMediaPlayer).getDataSource().toString() : null;
	}

	private String sound(String name) {
		// The expected source, built from the temp voice file path of the book's language and
		// content key in the same DataSource form as playing().
		return DataSource.toDataSource(AppStorage.getPathTempVoiceFile(mCtx, mBook.lang, mBook.content_key, name)).toString();
	}

	private List<String> history() {
		YubiDbManager db = new YubiDbManager(mCtx);
		try {
			List<String> sounds = new java.util.ArrayList<String>();
			// Collects the sound name of each usage-history row of this book, in the order the
			// manager returns them.
			for (YubiDbOpenHelper.db_content_usage_history h : db.getContentUsageHistoryListByContentBookId(mBook.id)) sounds.add(h.sound);
			return sounds;
		} finally {
			// The manager is closed even if the query throws.
			db.close();
		}
	}

	private AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts, so dialogText and ok fail with an exception
		// when none is on screen.
		return d != null && d.isShowing() ? d : null;
	}

	private String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** The positive button of the dialog on top. */
	private void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted, such as a fragment change, before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The footer menu, then one of its items. */
	private void footer(int item) {
		mMain.findViewById(R.id.main_menu).performClick();
		// The footer menu opens as a dialog, and the item is looked up inside it.
		dialog().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row of the list on screen clicked, or a button of it. */
	private void clickRow(int listId, int position, int buttonId) {
		ListView list = (ListView) mMain.findViewById(listId);
		// The row is built fresh from the adapter, not taken from the list's children. A buttonId
		// of 0 clicks the row itself, with its position also used as its id.
		View row = list.getAdapter().getView(position, null, list);
		if (buttonId == 0) list.performItemClick(row, position, position);
		else row.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openABookShowsItsFirstPageTurnsPagesAndZooms() throws Exception {
		open("1001", "greeting");
		YubiImageView iv = frame();
		assertEquals(mBook.title, ((TextView) mMain.findViewById(R.id.content_title)).getText().toString());
		assertEquals(800, iv.getImageWidth());
		// Page numbers in the label are padded to a width of two, as in " 1/ 4".
		assertEquals(" 1/ 4", label());

		seekTo(2);
		assertEquals(" 3/ 4", label());
		// a press in the right strip, clear of the regions, curls the page forward; the left strip back
		View curl = mMain.findViewById(R.id.dcgpagecurlPageCurlView1);
		// x 790 lies at the right edge of the 800-px page and y 150 is above every phrase and link
		// box, so the press starts a page curl.
		touch(MotionEvent.ACTION_DOWN, 790, 150);
		assertEquals(View.VISIBLE, curl.getVisibility());
		touch(MotionEvent.ACTION_UP, 790, 150);
		assertEquals(View.INVISIBLE, curl.getVisibility());
		assertEquals(" 4/ 4", label());
		touch(MotionEvent.ACTION_DOWN, 10, 150);
		touch(MotionEvent.ACTION_UP, 10, 150);
		assertEquals(" 3/ 4", label());

		ViewGroup zoom = (ViewGroup) mMain.findViewById(R.id.main_ZoomControls);
		float whole = iv.getZoomScale();
		// Child 1 of the zoom controls zooms in and doubles the scale. Child 0 zooms back out to
		// the fitted scale.
		zoom.getChildAt(1).performClick();
		assertEquals(whole * 2, iv.getZoomScale(), 0.001);
		zoom.getChildAt(0).performClick();
		assertEquals(whole, iv.getZoomScale(), 0.001);
	}

	@Test
	public void tapALinkMovesThePageOrAsksThenOpensTheStoreOrTheBrowser() throws Exception {
		open("1001", "greeting");
		// the last page links back to the first
		seekTo(3);
		tap(BOX_X, LINK_Y);
		// An in-book link moves the page only after a delay, which idling for 1100 ms covers.
		idle(1100);
		assertEquals(" 1/ 4", label());
		// the first page links to the second
		tap(BOX_X, LINK_Y);
		idle(1100);
		assertEquals(" 2/ 4", label());
		// a web site: asked, then the browser
		tap(BOX_X, LINK_Y);
		// From page 2 the link goes out to a web site, so a confirmation dialog shows first and
		// the browser intent starts only after OK.
		assertEquals(mCtx.getString(R.string.alert_dialog_message_content_transition), dialogText(android.R.id.message));
		ok();
		Intent browser = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.phrasebook.example/", browser.getDataString());
		// with no network only the offline dialog
		seekTo(2);
		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// Removing the active network makes the next external link show only the offline dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(BOX_X, LINK_Y);
		// The dialog title id is not public, so it is looked up by name among the platform's
		// resources.
		assertEquals(mCtx.getString(R.string.net_title), dialogText(mMain.getResources().getIdentifier("alertTitle", "id", "android")));
		dialog().dismiss();
		// the book's store page: asked, then the store
		shadowOf(cm).setActiveNetworkInfo(online);
		// On page 3 the link leads to the book's store page, which opens as a StoreFragment after
		// OK.
		tap(BOX_X, LINK_Y);
		ok();
		assertTrue(content() instanceof StoreFragment);
		assertEquals("https://www.talkservice.example/ub/book/detail.html?content_key=greeting", content().getArguments().getString("url"));
	}

	@Test
	public void tapsHitLinksAndSoundsWhereDecimalsAreWrittenWithAComma() throws Exception {
		open("1001", "greeting");
		Locale locale = Locale.getDefault();
		// Under the German locale decimals are written with a comma. The default is restored in
		// finally so other tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			tap(BOX_X, LINK_Y);
			idle(1100);
			assertEquals(" 2/ 4", label());
			tap(BOX_X, PHRASE1_Y);
			assertEquals(sound("s1_1"), playing());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void tapASoundPlaysItRecordsItAndShowsItPerTheReadOutSettings() throws Exception {
		open("1001", "greeting");
		View cutOut = mMain.findViewById(R.id.content_image);
		seekTo(1);
		tap(BOX_X, PHRASE1_Y);
		assertEquals(sound("s1_1"), playing());
		// Playing a sound also adds a usage-history row with its name.
		assertEquals("s1_1", history().get(0));
		assertEquals(View.INVISIBLE, cutOut.getVisibility());

		// enlarged, and back after a while
		AppPreferences.putBoolean(mCtx, "readout_expand", true);
		tap(BOX_X, PHRASE2_Y);
		assertEquals(sound("s1_2"), playing());
		assertEquals(View.VISIBLE, cutOut.getVisibility());
		idle(2000);
		assertEquals(View.INVISIBLE, cutOut.getVisibility());

		// enlarged until tapped
		AppPreferences.putBoolean(mCtx, "readout_tap", true);
		tap(BOX_X, PHRASE1_Y);
		idle(2000);
		assertEquals(View.VISIBLE, cutOut.getVisibility());
		touch(MotionEvent.ACTION_DOWN, BOX_X, PHRASE1_Y);
		idle(500);
		assertEquals(View.INVISIBLE, cutOut.getVisibility());
	}

	@Test
	public void closingTheBookWhileALinkASoundOrAPageTurnIsPendingLeavesTheShelfWorking() throws Exception {
		open("1001", "greeting");
		// stopped while a link is pending (the home button): the linked page shows on return
		SyrefenFragment reader = (SyrefenFragment) content();
		tap(BOX_X, LINK_Y);
		// Pausing and stopping the reader while the link move is pending, then resuming after the
		// delay, still shows the linked page.
		reader.onPause();
		reader.onStop();
		idle(1100);
		reader.onResume();
		assertEquals(" 2/ 4", label());

		AppPreferences.putBoolean(mCtx, "readout_expand", true);
		// The book is closed while a link move is pending, then while an enlarged sound is
		// showing, then right after a page turn. The shelf must come back each time and reopen the
		// book.
		tap(BOX_X, LINK_Y);
		mMain.findViewById(R.id.menu_close).performClick();
		idle(1100);
		showBook("greeting");
		seekTo(1);
		tap(BOX_X, PHRASE1_Y);
		mMain.findViewById(R.id.menu_close).performClick();
		idle(2000);
		showBook("greeting");
		((SyrefenFragment) content()).pageMoveNext();
		mMain.findViewById(R.id.menu_close).performClick();
		idle(700);
		// After the last close and 700 ms of idling, the bookshelf fragment is in the content
		// frame.
		assertTrue(content() instanceof BookshelfFragment);
	}

	@Test
	public void longPressASoundOpensTheArcMenuToAddAFavouriteCopyAndShare() throws Exception {
		open("1001", "greeting");
		seekTo(1);
		View add = mMain.findViewById(R.id.menuButton1);
		// a long press on no phrase opens nothing and leaves a tap on a phrase working
		longPress(BOX_X, 100);
		assertEquals(View.INVISIBLE, add.getVisibility());
		tap(BOX_X, PHRASE1_Y);
		assertEquals(sound("s1_1"), playing());

		longPress(BOX_X, PHRASE1_Y);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(mCtx.getString(R.string.content_favorites_insert), ShadowToast.getTextOfLatestToast());
		// Adding the same phrase a second time is refused with the duplicate toast.
		longPress(BOX_X, PHRASE1_Y);
		add.performClick();
		assertEquals(mCtx.getString(R.string.content_favorites_unique_error), ShadowToast.getTextOfLatestToast());

		longPress(BOX_X, PHRASE1_Y);
		mMain.findViewById(R.id.menuButton2).performClick();
		ClipboardManager clipboard = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("おはようございます Good morning", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPress(BOX_X, PHRASE1_Y);
		mMain.findViewById(R.id.menuButton4).performClick();
		// The share chooser dialog offers choices, and item 0 leads to an ACTION_SEND intent with
		// the same text as the copy.
		shadowOf(dialog()).clickOnItem(0);
		Intent share = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("おはようございます Good morning", share.getStringExtra(Intent.EXTRA_TEXT));

		// the footer's menu button closes an open arc menu, and then opens the footer menu
		longPress(BOX_X, PHRASE1_Y);
		mMain.findViewById(R.id.main_menu).performClick();
		idle(1000);
		assertEquals(View.INVISIBLE, add.getVisibility());
		footer(R.id.content_footer_menu01);
		assertTrue(content() instanceof YubiPageListFragment);
	}

	@Test
	public void footerMenuPageListFavouritesAndHistoryOpenTheirPagesAndEdit() throws Exception {
		open("1001", "greeting");
		YubiDbManager db = new YubiDbManager(mCtx);
		// Seeds one favourite for a phrase on page 3, and two history rows for the same phrase on
		// page 2, directly in the database.
		db.setInsertContentFavoritesList(mBook.id, "s2_1", null);
		db.setInsertContentUsageHistoryList(mBook.id, "s1_2");
		db.setInsertContentUsageHistoryList(mBook.id, "s1_2");
		db.close();

		// page list: headings and pages, the last page too
		footer(R.id.content_footer_menu01);
		ListView pages = (ListView) mMain.findViewById(R.id.fragment_yubilist_listview);
		int last = pages.getCount() - 1;
		// The last row of the page list is page 4, so the list reaches the end of the book.
		assertEquals(4, ((IconTextArrayItem) pages.getItemAtPosition(last)).getPage());
		clickRow(R.id.fragment_yubilist_listview, last, 0);
		assertEquals(" 4/ 4", label());

		// favourites: a row opens its page; the edit screen deletes it
		footer(R.id.content_footer_menu03);
		clickRow(R.id.fragment_favorites_list_listview, 0, 0);
		assertEquals(" 3/ 4", label());
		footer(R.id.content_footer_menu03);
		// The edit screen is reached from the options menu of the favourites list, and its delete
		// asks for confirmation.
		shadowOf(mMain).clickMenuItem(R.id.menu_favorites_list_edit);
		shadowOf(Looper.getMainLooper()).idle();
		clickRow(R.id.fragment_favorites_list_listview, 0, R.id.imageDelete);
		ok();
		db = new YubiDbManager(mCtx);
		assertTrue(db.getContentFavoritesListByContentBookId(mBook.id).isEmpty());
		db.close();

		// usage history: a row opens its page; the edit screen deletes it
		shadowOf(mMain).clickMenuItem(R.id.menu_favorites_list_return);
		shadowOf(mMain).clickMenuItem(R.id.menu_favorites_list_return);
		shadowOf(Looper.getMainLooper()).idle();
		footer(R.id.content_footer_menu04);
		clickRow(R.id.fragment_content_usage_history_list_listview, 0, 0);
		assertEquals(" 2/ 4", label());
		footer(R.id.content_footer_menu04);
		shadowOf(mMain).clickMenuItem(R.id.menu_favorites_list_edit);
		shadowOf(Looper.getMainLooper()).idle();
		clickRow(R.id.fragment_content_usage_history_list_listview, 0, R.id.imageDelete);
		ok();
		// Deleting the one history row removes every row with that sound, so both seeded rows are
		// gone.
		assertTrue(history().isEmpty());
		// the list shows what the DB holds: both rows of the phrase are gone
		assertEquals(0, ((ListView) mMain.findViewById(R.id.fragment_content_usage_history_list_listview)).getCount());
	}

	@Test
	public void aFavouriteRowWithNoRubyShowsNoneAfterTheRowAboveIsDeleted() throws Exception {
		open("1001", "greeting");
		YubiDbManager db = new YubiDbManager(mCtx);
		db.setInsertContentFavoritesList(mBook.id, "s1_1", null);
		db.setInsertContentFavoritesList(mBook.id, "s1_2", null);
		// The second favourite's sound name is read back, to clear that phrase's ruby in the
		// book's own database.
		String second = db.getContentFavoritesListByContentBookId(mBook.id).get(1).sound;
		db.close();
		// the second row's phrase has no ruby reading
		SQLiteDatabase book = SQLiteDatabase.openDatabase(
				AppStorage.getPathContent(mCtx, mBook.lang, mBook.content_key) + "/database/greeting.db", null, SQLiteDatabase.OPEN_READWRITE);
		// The ruby reading is blanked in the book's word table, not in the app database.
		book.execSQL("update word set ruby = '' where sound = ?", new Object[] { second });
		book.close();

		footer(R.id.content_footer_menu03);
		shadowOf(mMain).clickMenuItem(R.id.menu_favorites_list_edit);
		shadowOf(Looper.getMainLooper()).idle();
		clickRow(R.id.fragment_favorites_list_listview, 0, R.id.imageDelete);
		ok();
		// the first row's view now shows the second row
		View row = ((ListView) mMain.findViewById(R.id.fragment_favorites_list_listview)).getChildAt(0);
		// After the first row is deleted the list rebinds view 0 to the former second row, and its
		// ruby field must be empty rather than keep the old text.
		assertEquals("", ((TextView) row.findViewById(R.id.content_ruby_edit)).getText().toString());
	}

	@Test
	public void indexSearchListsAKanaHeadingsWordsOpensAndPlaysOneAndSearchesKeywords() throws Exception {
		open("1001", "greeting");
		footer(R.id.content_footer_menu02);
		ListView kana = (ListView) mMain.findViewById(R.id.indexsearch_list);
		// Position 1 of the kana list is the heading checked here, and choosing it lists exactly
		// one word.
		assertEquals("か", kana.getItemAtPosition(1));
		clickRow(R.id.indexsearch_list, 1, 0);
		ListView words = (ListView) mMain.findViewById(R.id.fragment_index_list_listview);
		assertEquals(1, words.getCount());
		clickRow(R.id.fragment_index_list_listview, 0, 0);
		assertEquals(" 2/ 4", label());
		// Opening a word both moves to its page and plays its sound.
		assertEquals(sound("s1_2"), playing());

		footer(R.id.content_footer_menu02);
		EditText keyword = (EditText) mMain.findViewById(R.id.indexsearch_edittext);
		keyword.setText("Thank");
		// Enter in the keyword field starts the search, and results arrive once the detail
		// fragment appears.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppLauncher.idleUntil(() -> content() instanceof IndexSearchListDetailFragment);
		ListView found = (ListView) mMain.findViewById(R.id.fragment_index_list_listview);
		assertEquals("s2_1", ((IndexListDetailData) found.getItemAtPosition(0)).getSound());
		shadowOf(mMain).clickMenuItem(R.id.menu_index_list_return);
		shadowOf(Looper.getMainLooper()).idle();
		keyword = (EditText) mMain.findViewById(R.id.indexsearch_edittext);
		keyword.setText("zzz");
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A keyword with no match shows a dialog message instead of a list.
		AppLauncher.idleUntil(() -> dialog() != null && dialog().findViewById(android.R.id.message) != null);
		assertEquals(mCtx.getString(R.string.map_keyword_miss), dialogText(android.R.id.message));
	}

	@Test
	public void helpShowsItsHintsTapByTapAndUpgradeOpensTheStoresDetailPage() throws Exception {
		// Member 8016 owns the dining book at grade 0, which makes the upgrade button available.
		ContentServer.member("8016").purchase("dining", 0);
		open("8016", "dining");
		mMain.findViewById(R.id.help).performClick();
		View overlay = mMain.findViewById(R.id.base_gray);
		TextView hint = (TextView) mMain.findViewById(R.id.hint);
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.help_start).getVisibility());
		overlay.performClick();
		assertEquals(mCtx.getString(R.string.help_hint_back), hint.getText().toString());
		overlay.performClick();
		assertEquals(mCtx.getString(R.string.help_hint_next), hint.getText().toString());
		overlay.performClick();
		assertEquals(mCtx.getString(R.string.help_hint_book), ((TextView) mMain.findViewById(R.id.hint_content)).getText().toString());
		// Four more overlay taps pass the middle hints and reach the upgrade hint. One more tap
		// closes the overlay.
		for (int i = 3; i < 7; i++) overlay.performClick();
		assertEquals(mCtx.getString(R.string.help_hint_upgrade), hint.getText().toString());
		overlay.performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// grade 0 of a book with grade 1: the button blinks and opens the book in the store
		View upgrade = mMain.findViewById(R.id.upgrade);
		// A running animation on the upgrade button is what makes it blink.
		assertNotNull(upgrade.getAnimation());
		upgrade.performClick();
		ok();
		assertTrue(content() instanceof StoreFragment);
		// After OK the store opens on the detail page of this book, passed as page and content_key
		// arguments.
		assertEquals("content_detail", content().getArguments().getString("page"));
		assertEquals("dining", content().getArguments().getString("content_key"));
	}

	@Test
	public void aBookWithAPageMissingListsAndOpensItsBookPagesByPosition() throws Exception {
		install("1001", "greeting");
		// The large image of page 3 is deleted before the book is opened, so the reader shows
		// three pages instead of four.
		new File(AppStorage.getPathContent(mCtx, mBook.lang, mBook.content_key) + "/p3_large.dat").delete();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppStorage.getPathContent(mCtx, mBook.lang, mBook.content_key) + "/database/greeting.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Page 0's link now targets "top", which is no page number.
		db.execSQL("update link set goto = 'top' where page = 0");
		db.close();
		showBook("greeting");
		assertEquals(" 1/ 3", label());
		// a link whose target is no page number moves to no page
		tap(BOX_X, LINK_Y);
		idle(1100);
		assertEquals(" 1/ 3", label());
		// the page list goes on past the missing page; its last row is book page 3, the third in the reader
		footer(R.id.content_footer_menu01);
		ListView pages = (ListView) mMain.findViewById(R.id.fragment_yubilist_listview);
		// The page list still ends at book page 4, and choosing that row moves the reader to its
		// third page.
		assertEquals(4, ((IconTextArrayItem) pages.getItemAtPosition(pages.getCount() - 1)).getPage());
		clickRow(R.id.fragment_yubilist_listview, pages.getCount() - 1, 0);
		assertEquals(" 3/ 3", label());
		// back from a list without choosing (a heading is no choice): the same page
		footer(R.id.content_footer_menu01);
		// Row 0 is a heading, so clicking it chooses nothing, and return leaves the reader on the
		// same page.
		clickRow(R.id.fragment_yubilist_listview, 0, 0);
		shadowOf(mMain).clickMenuItem(R.id.menu_page_list_return);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" 3/ 3", label());
		// book page 3 has no phrases, so a press in the left strip at a phrase's height curls back
		touch(MotionEvent.ACTION_DOWN, 100, PHRASE1_Y);
		touch(MotionEvent.ACTION_UP, 100, PHRASE1_Y);
		assertEquals(" 2/ 3", label());
	}
}
