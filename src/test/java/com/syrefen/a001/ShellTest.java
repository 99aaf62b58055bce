/*
 * Robolectric checks of the app shell: the first launch through ConsentActivity, drawer
 * navigation, the notice screen driven by the server's config, a push notification opening the
 * app, and my page reading the member id from a cookie. ContentServer is started before each
 * check, and its static notice fields are put back afterwards because one check changes them.
 * AppLauncher starts activities and idles the app until a condition holds. launchAgain presets the
 * preferences a repeat launch relies on, so a check can begin on MainActivity.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.preference.PreferenceFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Copies of ContentServer's static notice fields, kept so tearDown can restore them; otherwise
	 * a changed notice would carry over into later checks.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final String mNoticeDate = ContentServer.noticeDate;
	private final String mNoticeShow = ContentServer.noticeShow;

	@Before
	public void setUp() {
		ContentServer.start();
	}

	@After
	public void tearDown() {
		ContentServer.noticeDate = mNoticeDate;
		ContentServer.noticeShow = mNoticeShow;
	}

	private static Fragment content(Activity activity) {
		// The fragment in content_frame is the screen currently shown.
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** A launch after the first one: consent given, the first-launch bookshelf and sync done. */
	private MainActivity launchAgain(Intent extras) throws Exception {
		// These three flags stand for consent given, the first-launch sync done and the bookshelf
		// already shown once.
		AppPreferences.putBoolean(mContext, "consent", true);
		AppPreferences.putBoolean(mContext, "app_first_one", true);
		AppPreferences.putBoolean(mContext, "bookshelf_initial_display_flg", true);
		MainActivity main = (MainActivity) AppLauncher.launch(extras);
		// Waits until MainActivity has put a screen in its content frame.
		AppLauncher.idleUntil(() -> content(main) != null);
		return main;
	}

	private static String loadedUrl(Fragment fragment) {
		// Reads the last URL the screen's WebView was told to load, as the shadow recorded it.
		return shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String title(Activity activity) {
		return activity.getActionBar().getTitle().toString();
	}

	@Test
	public void firstLaunchAsksConsentThenShowsTheBookshelfAndTheNextLaunchGoesStraightThere() throws Exception {
		// Without stored consent the launch stops at ConsentActivity.
		Activity consent = AppLauncher.launch(null);
		assertTrue(consent instanceof ConsentActivity);
		// Back on the consent screen asks before leaving, using the same message MainActivity
		// shows at its root.
		consent.onBackPressed();
		assertEquals(mContext.getString(R.string.app_finish_confirmation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		consent.findViewById(R.id.relativeLayout1).performClick();
		// Robolectric only records the activity the consent screen asks for, so AppLauncher.start
		// creates it.
		Activity main = AppLauncher.start(shadowOf(consent).getNextStartedActivity());
		AppLauncher.idleUntil(() -> content(main) != null);
		assertTrue(content(main) instanceof BookshelfFragment);
		assertEquals("Bookshelf", title(main));

		// Consent is stored by now, so a fresh launch skips straight to MainActivity.
		assertTrue(AppLauncher.launch(null) instanceof MainActivity);
	}

	@Test
	public void configNoticeSetToAlwaysOpensTheInformationScreen() throws Exception {
		// A notice dated now, with its show flag set to "true", makes the launch open the
		// information screen instead of the bookshelf.
		ContentServer.noticeDate = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		ContentServer.noticeShow = "true";
		AppPreferences.putString(mContext, "member_id", "1001");
		MainActivity main = launchAgain(null);
		assertTrue(content(main) instanceof NotificationFragment);
		assertEquals(mContext.getString(R.string.title_information), title(main));
		// shownItems gives the action-bar items shown; the notice screen shows none.
		assertEquals("", AppLauncher.shownItems(main));
		assertEquals(ServerUrl.getUrl("/push.html"), loadedUrl(content(main)));
		// The member id set before launch has to reach the server's domain as the auth_member_id
		// cookie.
		assertTrue(CookieManager.getInstance().getCookie(ServerUrl.getDomain()).contains("auth_member_id=1001"));
	}

	@Test
	public void drawerItemsOpenTheirScreensAndBackAtTheRootAsksBeforeLeaving() throws Exception {
		MainActivity main = launchAgain(null);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// URLs are indexed by drawer position; null marks screens with no web page to compare.
		String[] urls = { ServerUrl.getUrl(ServerUrl.URL_MYPAGE), null, null, ServerUrl.getUrlWith("channel", main),
				ServerUrl.getUrl("/push.html"), null, ServerUrl.getUrl("/faq.html") };
		Class<?>[] screens = { MypageFragment.class, BookshelfFragment.class, StoreFragment.class, YubiChannelFragment.class,
				InformationFragment.class, SettingsFragment.class, MainMenuHelpFragment.class };
		// the store last: its first visit syncs, and the sync expects the store still there
		for (int i : new int[] { 0, 1, 3, 4, 5, 6, 2 }) {
			drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
			AppLauncher.idleUntil(() -> true);
			// Each click must leave the expected screen class in the content frame.
			assertEquals(screens[i], content(main).getClass());
			// the store titles itself by its first tab
			assertEquals(i == 2 ? main.getString(R.string.store_menu_recommend) : main.getMPlanetTitles()[i], title(main));
			if (urls[i] != null) {
				assertEquals(urls[i], loadedUrl(content(main)));
			}
			if (i == 5) {
				// The settings screen shows the app version, "1.0", as the summary of
				// pref_key_app_ver.
				assertEquals("1.0", ((PreferenceFragment) content(main)).findPreference("pref_key_app_ver").getSummary());
			}
		}
		// The store's first visit starts a sync; the check waits for it to write profile_status.
		AppLauncher.idleUntil(() -> !AppPreferences.getString(main, "profile_status").equals(""));
		// The condition never holds, so this idles for the whole bound of 1000, letting the rest
		// of the sync finish before the network is cut.
		AppLauncher.idleUntil(() -> false, 1000);

		// no network: a web screen shows the page kept in assets
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Position 3 is the channel screen, one of the web screens.
		drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
		AppLauncher.idleUntil(() -> true);
		assertEquals(ServerUrl.getUrlOffline(main), loadedUrl(content(main)));

		// At the root screen back does not leave at once but shows the leave confirmation.
		main.onBackPressed();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.app_finish_confirmation), shadowOf(leave).getMessage().toString());
	}

	@Test
	public void pushMessageOpensTheAppOnTheNotificationScreen() throws Exception {
		FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
		// A data payload holding only "message", which becomes the notification's text.
		service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "New books")));
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(manager).getNotification(FCMMessagingService.NOTIFICATION_ID);
		assertEquals("New books", shadowOf(notification).getContentText().toString());

		// The notification's pending intent opens FirstActivity; handed to launchAgain as the
		// launch intent, it must land on the notification screen.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FirstActivity.class.getName(), opened.getComponent().getClassName());
		MainActivity main = launchAgain(opened);
		assertTrue(content(main) instanceof NotificationFragment);
		assertEquals(mContext.getString(R.string.title_notification), title(main));
	}

	@Test
	public void myPageStoresTheMemberIdTheSignInPageLeftInTheCookie() throws Exception {
		MainActivity main = launchAgain(null);
		// Opens my page directly by its menu index, not through the drawer.
		main.selectItem(MainActivity.MENU_INDEX_MY_PAGE);
		AppLauncher.idleUntil(() -> true);
		WebView web = (WebView) content(main).getView().findViewById(R.id.webView);
		// Sets the cookie a sign-in page would leave, then reports that page finished, which is
		// when my page reads the id.
		CookieManager.getInstance().setCookie(ServerUrl.getDomain(), "auth_member_id=2002");
		shadowOf(web).getWebViewClient().onPageFinished(web, ServerUrl.getUrl(ServerUrl.URL_MYPAGE));
		assertEquals("2002", Member.getID(main));
		// The screen must still be in place after the id is stored.
		assertNotNull(content(main));
	}
}
