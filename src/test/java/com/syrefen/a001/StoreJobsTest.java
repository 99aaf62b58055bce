/*
 * Robolectric checks of the store against ContentServer. They cover tab and search URLs, the buy
 * history list, free and paid purchases including billing results and the retry of a purchase left
 * unsent, and the links store pages hand to the WebViewClient. openStore and tapStore reach the
 * store through the drawer after the launch sync. Dialogs are told apart by which views they hold;
 * press waits for one to show and clicks a button on it. billingRows and bookId read the app
 * database, and ContentServer.member shows what the server recorded.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.ContentServer;

/** Jobs 17-19: the store's tabs and search, buy history, purchases, and the links its pages send. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	/**
	 * The application context, used for preferences, database access and system services.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ContentServer.start();
		// Registers file-system stats for "/" so space queries made while downloading get values.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	private static Fragment content(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Launches the app for a member who has consented, then taps the drawer's Store item. */
	private Activity openStore(String memberId) throws Exception {
		AppPreferences.putBoolean(mContext, "consent", true);
		// Sets the member id that the store passes to the server, so each check can use its own
		// member.
		AppPreferences.putString(mContext, "member_id", memberId);
		return tapStore(AppLauncher.launch(null));
	}

	/** Taps the drawer's Store item once the screen's sync is over (its dialog covers the screen). */
	private static Activity tapStore(Activity main) {
		// A sync dialog covers the screen while it runs, so the tap waits for a screen and for no
		// dialog to be showing. performItemClick takes a null view and uses only the position.
		AppLauncher.idleUntil(() -> content(main) != null && (ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing()));
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.MENU_INDEX_STORE, 0);
		AppLauncher.idleUntil(() -> content(main) instanceof StoreFragment);
		return main;
	}

	private static String url(Activity main) {
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Hands the store's WebViewClient a link as a page would send it. */
	private static boolean link(Activity main, String url) {
		WebView web = (WebView) main.findViewById(R.id.webView);
		// Returns true when the client takes the link itself instead of letting the WebView load
		// it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The dialog on top when it holds the view shown and not the view missing. */
	private static AlertDialog dialogWith(int shownId, int missingId) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The store's dialog holds a title without a cover; the download size dialog has progcount
		// without a progressbar; the done dialog has an image without progcount.
		return d != null && d.isShowing() && d.findViewById(shownId) != null && d.findViewById(missingId) == null ? d : null;
	}

	/** Presses a button of the dialog holding shownId, once it shows. */
	private static void press(int shownId, int missingId, int button) {
		AppLauncher.idleUntil(() -> dialogWith(shownId, missingId) != null);
		dialogWith(shownId, missingId).getButton(button).performClick();
		// Runs the work the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** OK on the store's own dialog (purchase confirm, open a bought book): a title and no cover. */
	private static void confirm() {
		press(R.id.title, R.id.image, DialogInterface.BUTTON_POSITIVE);
	}

	/** OK on the download's size dialog, then the given button on its done dialog. */
	private static void download(int done) {
		press(R.id.progcount, R.id.progressbar, DialogInterface.BUTTON_POSITIVE);
		// done is the button pressed on the done dialog; the positive button leads into the
		// reader, and the negative one is used to stay in the store.
		press(R.id.image, R.id.progcount, done);
	}

	/** Waits for the reader and gives the book it shows. */
	private static int reading(Activity main) {
		AppLauncher.idleUntil(() -> content(main) instanceof SyrefenFragment);
		// The reader's arguments name the book by content_book_id, which is compared with bookId.
		return content(main).getArguments().getInt("content_book_id");
	}

	private static boolean messageShown(Activity main, int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// True only while the top dialog shows exactly the given string.
		return d != null && d.isShowing() && main.getString(message).equals(shadowOf(d).getMessage().toString());
	}

	/** billing_history's rows as comp_token/comp_buy, oldest first; null when none. */
	private String billingRows() {
		YubiDbOpenHelper helper = new YubiDbOpenHelper(mContext);
		try {
			// group_concat joins the rows with commas and yields null for an empty table, so no
			// purchase reads as null and two finished ones as "1/1,1/1".
			return DatabaseUtils.stringForQuery(helper.getReadableDatabase(), "select group_concat(comp_token || '/' || comp_buy) from billing_history", null);
		} finally {
			helper.close();
		}
	}

	private int bookId(String key) {
		YubiDbManager db = new YubiDbManager(mContext);
		try {
			// Looks the book up by the device language and its content key.
			return db.getOneContentBook(Lang.getTerminalLang(), key).id;
		} finally {
			db.close();
		}
	}

	private static int action(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The resource behind the row's buy action tells its state: the download button before a
		// download, the book button after.
		return shadowOf(row.findViewById(R.id.imv_buy_action).getBackground()).getCreatedFromResId();
	}

	@Test
	public void tabsAndSearchLoadTheirPages() throws Exception {
		Activity main = openStore("1001");
		// Opening the store must put the member id in the server domain's cookie.
		assertTrue(CookieManager.getInstance().getCookie(ServerUrl.getDomain()).contains("auth_member_id=1001"));
		assertEquals(ServerUrl.getUrl("/store/recommend.html"), url(main));
		assertEquals(main.getString(R.string.store_menu_recommend), main.getActionBar().getTitle());
		// Each footer tab loads its own page and retitles the action bar.
		main.findViewById(R.id.footer_ranking).performClick();
		assertEquals(ServerUrl.getUrl("/store/ranking.html"), url(main));
		assertEquals(main.getString(R.string.store_menu_ranking), main.getActionBar().getTitle());
		main.findViewById(R.id.footer_release).performClick();
		assertEquals(ServerUrl.getUrl("/store/release.html"), url(main));
		assertEquals(main.getString(R.string.store_menu_release), main.getActionBar().getTitle());
		// The search_off menu item shows the search bar.
		shadowOf(main).clickMenuItem(R.id.search_off);
		assertEquals(View.VISIBLE, main.findViewById(R.id.search).getVisibility());
		((EditText) main.findViewById(R.id.search_word)).setText("こんにちは good");
		main.findViewById(R.id.search_run).performClick();
		// The search text is sent UTF-8 percent-encoded, with the space as "+".
		assertEquals(ServerUrl.getUrl("/store/search.html") + "?word=%E3%81%93%E3%82%93%E3%81%AB%E3%81%A1%E3%81%AF+good", url(main));
		assertEquals(main.getString(R.string.title_search), main.getActionBar().getTitle());
	}

	@Test
	public void buyHistoryListsTheBooksAndOpensThem() throws Exception {
		Activity main = openStore("1001");
		main.findViewById(R.id.footer_buyhistory).performClick();
		ListView list = (ListView) main.findViewById(R.id.buy_history_listView);
		// The list is filled later from the server, so the check waits for a row.
		AppLauncher.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Greetings", ((TextView) row.findViewById(R.id.tx_buy_content_name)).getText().toString());
		// The grade column shows "[Free]" for the free book.
		assertEquals("[Free]", ((TextView) row.findViewById(R.id.tx_buy_grade)).getText().toString());
		assertEquals(R.drawable.buy_action_down_btn_selecter, action(list, 0));
		list.performItemClick(row, 0, 0);
		// Tapping the row downloads the book, and OK on the done dialog opens it in the reader.
		download(DialogInterface.BUTTON_POSITIVE);
		assertEquals(bookId("greeting"), reading(main));

		// downloaded now: the row asks, then opens the book from the bookshelf
		tapStore(main).findViewById(R.id.footer_buyhistory).performClick();
		ListView again = (ListView) main.findViewById(R.id.buy_history_listView);
		// Waits for the list again, and for the sync dialog from returning to the store to close.
		AppLauncher.idleUntil(() -> again.getAdapter().getCount() > 0 && !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.buy_action_book_btn_selecter, action(again, 0));
		again.performItemClick(null, 0, 0);
		// A downloaded book asks first, and OK opens it from the bookshelf.
		confirm();
		assertEquals(bookId("greeting"), reading(main));
		// The reader adds exactly one back-stack entry.
		assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void freeBookIsBoughtDownloadedAndOpenedWhileAPaidOneNeedsBilling() throws Exception {
		Activity main = openStore("9180");
		// Grade 1 is paid; billing is not available here, so the buy stops at the
		// billing_notbilling message and the server records no grade.
		assertTrue(link(main, "native://BuyContent/?content_key=dining&grade=1&title=At+the+Restaurant"));
		AppLauncher.idleUntil(() -> messageShown(main, R.string.billing_notbilling));
		assertTrue(messageShown(main, R.string.billing_notbilling));
		assertFalse(ContentServer.member("9180").grades.containsKey("dining"));

		// Grade 0 is free: after the store's confirm it goes straight to the download.
		assertTrue(link(main, "native://BuyContent/?content_key=greeting&grade=0&title=Greetings"));
		confirm();
		download(DialogInterface.BUTTON_POSITIVE);
		assertEquals(bookId("greeting"), reading(main));
		assertEquals(Integer.valueOf(0), ContentServer.member("9180").grades.get("greeting"));
		// A free book leaves no billing_history row.
		assertNull(billingRows());
	}

	@Test
	@Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.vending.billing")
	public void paidBookGoesThroughBillingAndAnUntreatedOneIsRetriedOnTheNextLaunch() throws Exception {
		Activity main = openStore("9181");
		// Empties the queue of activities started for a result, so the next entry taken from it is
		// the purchase screen.
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
			// the launcher's start of this screen is queued there too
		}
		String buy = "native://BuyContent/?content_key=dining&grade=1&title=At+the+Restaurant";
		// cancelled on the purchase screen: its answer carries no data
		link(main, buy);
		confirm();
		ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
		// RESULT_CANCELED with no data must leave billing_history empty.
		shadowOf(main).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
		assertNull(billingRows());

		link(main, buy);
		confirm();
		screen = shadowOf(main).getNextStartedActivityForResult();
		// The purchase screen's own intent is handed back as the result data with RESULT_OK.
		shadowOf(main).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, screen.intent);
		download(DialogInterface.BUTTON_POSITIVE);
		assertEquals(bookId("dining"), reading(main));
		assertEquals(Integer.valueOf(1), ContentServer.member("9181").grades.get("dining"));
		// One row, with both comp_token and comp_buy at 1, is left after the server records grade
		// 1.
		assertEquals("1/1", billingRows());

		// a purchase consumed but not yet sent to the server, left by the last run
		YubiDbManager db = new YubiDbManager(mContext);
		// setInsertBillingHistory returns the row that setCompTokenBillingHistory marks, leaving a
		// consumed purchase for travel grade 2.
		db.setCompTokenBillingHistory(db.setInsertBillingHistory("token", "9181", "travel", "2", "book.travel.grade2"));
		db.close();
		Activity next = tapStore(AppLauncher.launch(null));
		// The next launch finds that row and asks whether to retry it.
		AppLauncher.idleUntil(() -> messageShown(next, R.string.buy_retry_dialog_msg));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK both rows read "1/1" and the server holds grade 2 for travel.
		AppLauncher.idleUntil(() -> "1/1,1/1".equals(billingRows()));
		assertEquals("1/1,1/1", billingRows());
		assertEquals(Integer.valueOf(2), ContentServer.member("9181").grades.get("travel"));
	}

	@Test
	public void linksOpenTheBrowserDownloadAndReloadAndShowTheOfflinePageWithoutNetwork() throws Exception {
		Activity main = openStore("1001");
		String page = "https://www.phrasebook.example/guide?lang=en";
		// callBrowser carries its URL Base64-encoded without line breaks and opens it in a view
		// intent.
		assertTrue(link(main, "native://callBrowser?url=" + Base64.encodeToString(page.getBytes("UTF-8"), Base64.NO_WRAP)));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(page, browser.getDataString());

		Fragment store = content(main);
		// reloadWebView replaces the store fragment with a new StoreFragment, so the check waits
		// for the instance to change.
		assertTrue(link(main, "native://reloadWebView"));
		AppLauncher.idleUntil(() -> content(main) != store);
		assertTrue(content(main) instanceof StoreFragment);

		String download = ServerUrl.getUrl("/book/download.html") + "?content_key=greeting&grade=0&os=android";
		assertTrue(link(main, download));
		// The negative button on the done dialog stays in the store, yet the book is still stored
		// as downloaded.
		download(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, ContentBook.getContent(main, bookId("greeting")).download_flg);
		assertTrue(link(main, download));
		// A second download link for a downloaded book only shows the store_existsdown message.
		assertTrue(messageShown(main, R.string.store_existsdown));

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(link(main, ServerUrl.getUrl("/book/detail.html") + "?content_key=dining"));
		// With no network a detail link loads the offline page in place of the server's.
		assertEquals(ServerUrl.getUrlOffline(main), url(main));

		Activity offline = AppLauncher.launch(null);
		AppLauncher.idleUntil(() -> content(offline) instanceof StoreFragment);
		assertEquals(ServerUrl.getUrlOffline(main), url(offline));
		// A launch while offline opens the store on the offline page, showing only the
		// menu_bookshelf_off and search_off items.
		assertEquals("menu_bookshelf_off search_off", AppLauncher.shownItems(offline));
	}
}
