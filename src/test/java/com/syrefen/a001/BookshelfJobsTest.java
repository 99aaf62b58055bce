/*
 * Each test starts ContentServer, stores the member and consent in AppPreferences, launches the
 * app through AppLauncher and waits for the first sync to fill the BookshelfFragment in
 * content_frame. Helpers then reach the shelf's tiles, its ordered content keys, menu items, the
 * drawer and the latest alert dialog. The tests drive taps and touches on the main looper, idling
 * it after each so posted work runs before the assertions. The member's purchases on ContentServer
 * decide which books a sync brings.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import com.google.firebase.iid.FirebaseInstanceId;

import standin.ContentServer;

/**
 * Jobs 7-11: the bookshelf, its first-launch sync, edit mode, reorder and download, from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {

	@Before
	public void setUp() {
		ContentServer.start();
		// Registers block counts for the root path so storage checks before a download see free
		// space.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	/** Launches the app as the given member (consent given) and waits for the first sync to fill the shelf. */
	private static Activity launch(String memberId, int books) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Consent and member_id are stored before launch; member_id picks the ContentServer member
		// whose books the sync brings.
		AppPreferences.putBoolean(ctx, "consent", true);
		AppPreferences.putString(ctx, "member_id", memberId);
		Activity main = AppLauncher.launch(null);
		AppLauncher.idleUntil(() -> shelf(main) != null && shelf(main).items.size() == books);
		// idleUntil returns quietly when its thirty seconds run out, so the count is asserted
		// again here.
		assertEquals(books, shelf(main).items.size());
		return main;
	}

	/** A member of the stand-in owning the given books at grade 0. */
	private static String member(String id, String... keys) {
		// Each key is bought at grade 0, and the id is returned so the call can be passed straight
		// to launch.
		for (String key : keys) {
			ContentServer.member(id).purchase(key, 0);
		}
		return id;
	}

	private static BookshelfFragment shelf(Activity main) {
		Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
		// Null while content_frame holds another fragment, so waiting conditions can poll it.
		return f instanceof BookshelfFragment ? (BookshelfFragment) f : null;
	}

	private static ViewGroup tile(Activity main, int index) {
		// Tiles are the children of the grid's first child, counted from 0.
		return (ViewGroup) ((ViewGroup) shelf(main).gridview.getChildAt(0)).getChildAt(index);
	}

	/** The content keys on the shelf, in order. */
	private static String keys(Activity main) {
		StringBuilder b = new StringBuilder();
		for (BookshelfItem item : shelf(main).items) {
			// Keys are joined by single spaces, for example "travel dining greeting".
			b.append(b.length() > 0 ? " " : "").append(item.getContentKey());
		}
		return b.toString();
	}

	private static void tap(Activity main, int id) {
		main.findViewById(id).performClick();
		// Idling runs the work the click posts before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void edit(Activity main) {
		// Opens edit mode through the menu item with id menu_bookshelf_edit_off; the tests expect
		// function_menu or function_menu_sub to be shown after it.
		shadowOf(main).clickMenuItem(R.id.menu_bookshelf_edit_off);
	}

	private static void drawer(Activity main, int position) {
		ListView list = main.findViewById(R.id.left_drawer);
		// The position is passed as both the position and the row id, with a null view.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialogWith(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the most recent alert dialog is checked. The helper returns null unless that dialog
		// is showing and holds the view, so it can serve as a polling condition.
		return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
	}

	@Test
	public void firstLaunchSyncBringsTheMembersBooksAndProfile() throws Exception {
		// the push service hands its token before the first sync, as it does on install
		ContentServer.member("1001").pushToken = "";
		// The token comes from FirebaseInstanceId and is handed to the messaging service before
		// launch, so the first sync can register it.
		Robolectric.setupService(FCMMessagingService.class).onNewToken(FirebaseInstanceId.getInstance().getToken("", "FCM"));
		Activity main = launch("1001", 1);

		assertEquals("greeting", keys(main));
		ViewGroup tile = tile(main, 0);
		assertNotNull(((ImageView) tile.getChildAt(0)).getDrawable());
		// The tile's second child holds the ribbon drawable, which is made from ribon_green for
		// this book.
		assertEquals(R.drawable.ribon_green, shadowOf(((ImageView) tile.getChildAt(1)).getDrawable()).getCreatedFromResId());
		View top = ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0);
		assertEquals("Hanako", ((TextView) top.findViewById(R.id.tx_menu_top_text2)).getText().toString());
		assertNotNull(((ImageView) top.findViewById(R.id.imgv_menu_top_icon)).getDrawable());
		// the push token is stored and registered with the server
		assertNotEquals("", AppPreferences.getString(main, "fcm_registration_id"));
		assertEquals(AppPreferences.getString(main, "fcm_registration_id"), ContentServer.member("1001").pushToken);
	}

	@Test
	public void aSyncGoesOnWhenItsScreenIsGone() throws Exception {
		Activity main = launch("1001", 1);
		List<Runnable> tasks = new ArrayList<>();
		// Queued AsyncTasks are collected instead of run, so the test can run the sync's two tasks
		// one at a time.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		final boolean[] synced = { false };
		Fragment sync = main.getFragmentManager().findFragmentByTag("sync_fragment");
		((SyncFragment) sync).sync(new SyncCallbacks() {
			public void onAfter(boolean flg) { synced[0] = flg; }
			public void showToast(String msg) {}
		});
		tasks.remove(0).run(); // the book list
		// Idling delivers the list task's result on the main thread, and that queues the storing
		// task.
		shadowOf(Looper.getMainLooper()).idle();
		// the screen goes away before the list is stored
		main.getFragmentManager().beginTransaction().remove(sync).commitNow();
		tasks.remove(0).run(); // storing it
		// The callback must still report true even though its fragment was removed.
		AppLauncher.idleUntil(() -> synced[0]);
		assertTrue(synced[0]);
	}

	@Test
	public void editModeAddsAndRemovesFavouritesAndDeletes() throws Exception {
		Activity main = launch(member("7009", "greeting", "dining", "travel"), 3);
		assertEquals("travel dining greeting", keys(main));

		edit(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.function_menu).getVisibility());
		// In edit mode a tap selects a tile; the tile's third child is its selection mark.
		tile(main, 0).performClick();
		tile(main, 2).performClick();
		assertEquals(View.VISIBLE, tile(main, 0).getChildAt(2).getVisibility());
		tap(main, R.id.menu_button_add_to_favourites);
		// Only the selected tiles 0 and 2 get the favourite mark, which is the tile's fourth
		// child.
		assertEquals(View.VISIBLE, tile(main, 2).getChildAt(3).getVisibility());
		assertEquals(View.INVISIBLE, tile(main, 1).getChildAt(3).getVisibility());

		// favourites share one seq, so their order is not set
		tap(main, R.id.menu_button_favorites);
		// The favourites view holds just the two marked books.
		assertEquals(2, shelf(main).items.size());
		// Whichever book sits second is kept, and releasing tile 0 from favourites must leave only
		// that book.
		String kept = shelf(main).items.get(1).getContentKey();
		edit(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.function_menu_sub).getVisibility());
		tile(main, 0).performClick();
		tap(main, R.id.menu_button_release_to_favourites);
		assertEquals(kept, keys(main));

		// a downloaded book's folder goes with it
		File book = new File(AppStorage.getPathContent(main, "en", "dining"), "database");
		assertTrue(book.mkdirs());
		tap(main, R.id.menu_button_all);
		edit(main);
		// In the all view tile 1 is dining, given the order travel dining greeting.
		tile(main, 1).performClick();
		tap(main, R.id.menu_button_delete);
		dialogWith(android.R.id.message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls for up to thirty seconds until the book's folder is gone.
		AppLauncher.idleUntil(() -> !book.getParentFile().exists());
		assertEquals("travel greeting", keys(main));
		assertFalse(book.getParentFile().exists());
		YubiDbManager db = new YubiDbManager(main);
		// The row stays in content_book with delete_flg set to 1 rather than being removed.
		assertEquals(1, db.getOneContentBook("en", "dining").delete_flg);
		db.close();
	}

	@Test
	public void longPressDragReordersAndTheOrderIsKept() throws Exception {
		Activity main = launch(member("7010", "greeting", "dining", "travel"), 3);
		assertEquals("travel dining greeting", keys(main));

		View grid = shelf(main).gridview;
		View from = tile(main, 0), to = tile(main, 2);
		touch(grid, MotionEvent.ACTION_DOWN, from);
		// Holding 100 ms past the long-press timeout starts the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(grid, MotionEvent.ACTION_MOVE, to);
		touch(grid, MotionEvent.ACTION_UP, to);
		// Dropping the first tile on the third makes them trade places, so travel dining greeting
		// becomes greeting dining travel.
		assertEquals("greeting dining travel", keys(main));

		// Leaving for settings and coming back rebuilds the shelf, so the new order must have been
		// stored.
		drawer(main, MainActivity.MENU_INDEX_SETTING);
		drawer(main, MainActivity.MENU_INDEX_BOOKSHELF);
		assertEquals("greeting dining travel", keys(main));
	}

	private static void touch(View grid, int action, View item) {
		// The event lands on the tile's centre; subtracting the grid's horizontal scroll turns the
		// tile's content position into a point in the grid's view.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				item.getLeft() + item.getWidth() / 2f - grid.getScrollX(), item.getTop() + item.getHeight() / 2f, 0);
		grid.dispatchTouchEvent(e);
		// The obtained event is returned to the pool once it has been dispatched.
		e.recycle();
	}

	@Test
	public void tappingABookDownloadsAndOpensItAndAsksBeforeAnUpgrade() throws Exception {
		Activity main = launch(member("7011", "dining"), 1);

		tile(main, 0).performClick();
		// A tap on a book that is not yet downloaded brings up a dialog with progcount, and OK
		// there starts the download.
		AppLauncher.idleUntil(() -> dialogWith(R.id.progcount) != null);
		dialogWith(R.id.progcount).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog with title to show after the progcount dialog is gone.
		AppLauncher.idleUntil(() -> dialogWith(R.id.title) != null && dialogWith(R.id.progcount) == null);
		ProgressBar progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Keeps the last shown dialog that has a progressbar; a value of 100 means the
			// download reached its end.
			progress = d.findViewById(R.id.progressbar) != null ? (ProgressBar) d.findViewById(R.id.progressbar) : progress;
		}
		assertEquals(100, progress.getProgress());
		dialogWith(R.id.title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK on the title dialog opens the book in content_frame.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SyrefenFragment);
		assertTrue(new File(AppStorage.getPathContent(main, "en", "dining") + "/database/dining.db").exists());

		drawer(main, MainActivity.MENU_INDEX_BOOKSHELF);
		tap(main, R.id.menu_button_history);
		assertEquals("dining", keys(main));

		// a higher grade bought on the server; a sync (as the store runs it) marks the book for upgrade
		ContentServer.member("7011").purchase("dining", 1);
		final boolean[] synced = { false };
		((SyncFragment) main.getFragmentManager().findFragmentByTag("sync_fragment")).sync(new SyncCallbacks() {
			public void onAfter(boolean flg) { synced[0] = flg; }
			public void showToast(String msg) {}
		});
		AppLauncher.idleUntil(() -> synced[0]);
		tap(main, R.id.menu_button_all);
		tile(main, 0).performClick();
		// Once a higher grade has been bought, the tap first asks through a dialog holding msg.
		assertNotNull(dialogWith(R.id.msg));

		dialogWith(R.id.msg).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the upgrade still opens the book.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SyrefenFragment);
	}

	@Test
	public void backOnTheDownloadErrorLeavesTheShelfWorking() throws Exception {
		Activity main = launch(member("7013", "travel"), 1);
		// what a failed download shows, closed with Back
		shelf(main).showErrorDialog();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		tap(main, R.id.menu_button_favorites);
		// Mode 1 after the favourites button shows that the shelf still answers taps once the
		// error dialog is closed.
		assertEquals(1, shelf(main).mode);
	}

	@Test
	public void offlineTapShowsTheOfflineDialog() throws Exception {
		Activity main = launch(member("7012", "travel"), 1);
		// With no active network, the tap shows the offline dialog instead of downloading.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tile(main, 0).performClick();
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offline.isShowing() && !(offline instanceof ProgressDialog));
		assertEquals(main.getString(R.string.net_title), shadowOf(offline).getTitle());
		// the sync's progress box did not tell an online user to connect
		Dialog sync = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertNotEquals(shadowOf(offline).getMessage().toString(), shadowOf((ProgressDialog) sync).getMessage().toString());
	}
}
