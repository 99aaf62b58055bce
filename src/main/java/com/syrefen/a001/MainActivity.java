/*
 * Hosts one content frame and a navigation drawer, and swaps one fragment into R.id.content_frame
 * for each drawer choice or launch case. onCreate builds the drawer rows from planets_array and
 * the icon table, then picks the first screen from a first-launch flag, a stored reload URL and
 * intent extras. onCreateOptionsMenu makes the same choice again to show the matching action-bar
 * items. Each navigation method clears the back stack, replaces the fragment, checks a drawer row,
 * sets the title and closes the drawer. Action-bar taps and back presses are passed to the current
 * fragment through listener interfaces it may implement.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private FrameLayout mDrawerListLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	/**
	 * Last title passed to setTitle; onDrawerClosed puts the action bar title back to it.
	 */
	private CharSequence mTitle;
	/**
	 * Drawer row labels from R.array.planets_array, indexed by the MENU_INDEX_ constants; they
	 * also serve as screen titles and are exposed through getMPlanetTitles.
	 */
	private String[] mPlanetTitles;
	private MainMenuListArrayAdapter mMainMenuListArrayAdapter;
	private List<MainMenuListArrayItem> mMainMenuListItems;

	/**
	 * Drawer row positions; selectItem maps each one to its fragment and uses it to index
	 * mPlanetTitles.
	 */
	public static final int MENU_INDEX_MY_PAGE = 0;
	public static final int MENU_INDEX_BOOKSHELF = 1;
	public static final int MENU_INDEX_STORE = 2;
	public static final int MENU_INDEX_CHANNEL = 3;

	public static final int MENU_INDEX_INFORMATION = 4;
	public static final int MENU_INDEX_SETTING = 5;
	public static final int MENU_INDEX_HELP = 6;

	/**
	 * Kept from onCreate so onCreateOptionsMenu can tell a fresh launch (null) from a recreation.
	 */
	private Bundle saved_instance_state;
	/**
	 * Action-bar item sets, given as menu resource entry names that setActionbarMenuItems matches
	 * against the inflated R.menu.main items.
	 */
	private String[] item_list_book = { "menu_store_off","menu_bookshelf_edit_off" };
	private String[] item_list_mypage = { "dummy" };
	private String[] item_list_notification = { "dummy" };
	private String[] item_list_store = { "menu_bookshelf_off","search_off" };
	/**
	 * Written through setContentSelectPage, which also raises mContentSelectPageFlg; callers read
	 * it back to know which list page led to a detail page.
	 */
	private int content_select_page = 0;
	private boolean mContentSelectPageFlg = false; // コンテンツを一覧から
													// 詳細ページを開いている状態をチェックするフラグ
	private String mRegid = "";
	/**
	 * True only after checkPlayServices succeeded in onCreate; read through getGcmUse.
	 */
	private boolean mGcmUse = false;
	/**
	 * True while the drawer is open; onOptionsItemSelected then swallows every action-bar tap
	 * except the drawer toggle.
	 */
	private boolean mMenuDisplay = false;
	/**
	 * Set by selectItem: true only when the help row was chosen.
	 */
	private boolean mHelpFlg = false;

	/**
	 * GooglePlayServiceのエラーダイアログ用リクエストコード
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * メインメニューのアイコン
	 */
	private int[] mMainMenuIcon = { 0, R.drawable.syrefen,
			R.drawable.apptop, R.drawable.channel, R.drawable.information,
			R.drawable.appsetting, R.drawable.apphelp, };

	/**
	 * アクションバーのオプションメニューのリスト
	 */
	private Menu actionBarMenuList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden when the activity starts, even if a focused view would ask for
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_main);

		// Written on every start; the first-launch check below uses the separate app_first_one
		// key.
		AppPreferences.putBoolean(this, "app_first", true);

		YubiEncDecManager.init();

		saved_instance_state = savedInstanceState;

		// ActionBar
		mTitle = mDrawerTitle = getTitle();
		mPlanetTitles = getResources().getStringArray(R.array.planets_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerListLayout = (FrameLayout) findViewById(R.id.left_drawer_layout);

		mDrawerLayout
				.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Row 0 gets icon 0, but the adapter draws row 0 with the header layout and never applies
		// that icon.
		mMainMenuListItems = new ArrayList<MainMenuListArrayItem>();
		mMainMenuListItems.clear();
		// Row count comes from planets_array, and row i takes mMainMenuIcon[i] and
		// mPlanetTitles[i].
		for (int i = 0; i < mPlanetTitles.length; i++) {
			mMainMenuListItems.add(new MainMenuListArrayItem(mMainMenuIcon[i],
					mPlanetTitles[i]));
		}

		// ArrayAdapter keeps a reference to this same list, so changes to mMainMenuListItems show
		// up after updateMainMenuList.
		mMainMenuListArrayAdapter = new MainMenuListArrayAdapter(this,
				R.layout.navi_menu_list_item, mMainMenuListItems,
				R.layout.navi_menu_list_item_top,
				R.layout.navi_menu_list_item_dummy);

		mDrawerList.setAdapter(mMainMenuListArrayAdapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Enable ActionBar app icon to behave as action to toggle nav drawer
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' */
				R.string.drawer_open, /* "open drawer" description for */
				R.string.drawer_close) /* "close drawer" description for */
		{

			/**
			 * メニューが開いた時.
			 */
			public void onDrawerOpened(View drawerView) {
				// 入力系の出力クローズ
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Closes the soft keyboard so it doesn't stay over the opened drawer.
				inputMgr.hideSoftInputFromWindow(drawerView.getWindowToken(),
						0);

				Log.v("info", "メニューが表示されました。");

				// スライドメニュー表示フラグ
				mMenuDisplay = true;
			}

			/**
			 * メニューが閉じた時.
			 */
			public void onDrawerClosed(View view) {
				// Restores the screen title last set by setTitle.
				getActionBar().setTitle(mTitle);

				Log.v("info", "メニューが閉じられました。");

				// スライドメニュー表示フラグ
				mMenuDisplay = false;

			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// 初回起動か
		boolean launchedBefore = AppPreferences.getBoolean(this,
				"app_first_one");
		// The drawer views and adapter must exist before this point, because every navigation
		// method checks a row in mDrawerList and closes mDrawerLayout. On first launch the flag is
		// stored and the bookshelf opens, whatever the intent carries.
		if (!launchedBefore) {
			// 本棚画面へ
			AppPreferences.putBoolean(this,
					"app_first_one", true);
			selectItem(MENU_INDEX_BOOKSHELF);
		} else {
			String reload_url = AppPreferences.getString(MainActivity.this,
					"loadurl");
			// With no stored reload URL the intent decides: a notification extra opens the
			// notification screen, an offline_flg extra opens the offline store, and otherwise the
			// config's show-info flag chooses between the information screen and the bookshelf.
			if (reload_url.equals("")) {

				Intent intent = getIntent();
				if (intent.getBooleanExtra("notification", false)) {

					setNotification(true);

				} else if (intent.getBooleanExtra("offline_flg", false)) {

					setOffLineStoreDetail();

				} else {

					ConfigManager cm = ConfigManager
							.getInstanceWithActivity(this);
					boolean showInfo = cm.getShouldShowInfoFirstFlg();
					if (showInfo) {

						// The one-time info flag is set and saved before the information screen
						// opens.
						cm.setShowInfoOnetimeFlg(true);
						cm.saveShowInfoOnetimeFlg();
						setNotification(false);

					} else {

						selectItem(MENU_INDEX_BOOKSHELF);

					}

				}

			} else {
				// A stored URL that contains mypage opens My Page with that URL as its loadurl
				// argument; any other stored URL places no fragment here.
				Bundle arguments = new Bundle();
				arguments.putString("loadurl", reload_url);

				// マイページ
				int result = reload_url.indexOf("mypage");
				if (result != -1)
					setMypage(arguments);
			}
		}

		getFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {

					public void onBackStackChanged() {
					}
				});

		Log.d("info", "tab_count:");

		// actionBarMenuList is assigned only in onCreateOptionsMenu, so this call does nothing
		// until the menu exists; onCreateOptionsMenu applies an item set again.
		setActionbarMenuItems(item_list_book);

		// GCM Push対応
		if (checkPlayServices()) {

			mRegid = AppPreferences.getString(this,
					"fcm_registration_id");
			mGcmUse = true;

		} else {

			Toast.makeText(this, R.string.gcm_google_play_not_found,
					Toast.LENGTH_LONG).show();
		}

		// Growth Push SDK Initialize
		GrowthPushUtil.Initialize(this);

		Log.d("DEBUG", "MainActivity : onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * .OptionsMenuの表示
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Stored so setActionbarMenuItems, including calls from fragments, can change item
		// visibility later.
		actionBarMenuList = menu;

		// On a fresh launch this repeats onCreate's routing to pick the matching item set; the
		// offline store and the information screen are told by the screen onCreate opened. After
		// recreation the book set is always used.
		if (saved_instance_state == null) {

			// 初回起動か
			boolean launchedBefore = AppPreferences.getBoolean(this,
					"app_first_one");
			if (!launchedBefore) {
				setActionbarMenuItems(item_list_book);

			} else {

				String reload_url = AppPreferences.getString(MainActivity.this,
						"loadurl");

				// マイページ
				int result_mypage = reload_url.indexOf("mypage");
				// This is checked before the intent extras, so a stored mypage URL takes
				// precedence even when the intent carries the notification extra.
				if (result_mypage != -1) {
					setActionbarMenuItems(item_list_mypage);

				} else {

					// お知らせ画面から起動
					Intent intent = getIntent();
					if (intent.getBooleanExtra("notification", false)) {

						setActionbarMenuItems(item_list_notification);

					} else if (getFragmentManager().findFragmentById(R.id.content_frame) instanceof StoreFragment) {

						// オフラインで起動したストア
						setActionbarMenuItems(item_list_store);

					} else if (getFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationFragment) {

						// 起動時に開いたお知らせ画面
						setActionbarMenuItems(item_list_notification);

					} else {

						setActionbarMenuItems(item_list_book);

					}

				}
			}

		} else {

			setActionbarMenuItems(item_list_book);

		}

		// ActionBarの表示
		getActionBar().show();
		// ロックを解除
		setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_UNLOCKED);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * オプションメニューが表示される直前に呼び出されるメソッド.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The drawer toggle gets the tap first, so the home icon opens and closes the drawer; while
	 * the drawer is open every other item is consumed and does nothing. Other ids go to the
	 * content fragment only if it implements the matching interface, and each known id is reported
	 * as handled even when no fragment acted on it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 選択されているナビゲーションタブを取得
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.content_frame);

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (mMenuDisplay) {
			return true;
		}

		// Handle your other action bar items...

		switch (item.getItemId()) {

		case R.id.menu_index_list_return:

			if (fragment != null && fragment instanceof actionMenuIndexListListenerInterface) {
				((actionMenuIndexListListenerInterface) fragment).actionMenuIndexListReturn();
			}
			return true;

		case R.id.menu_page_list_return:

			if (fragment != null && fragment instanceof actionMenuPageListListenerInterface) {
				((actionMenuPageListListenerInterface) fragment).actionMenuPageListReturn();
			}
			return true;

		case R.id.menu_bookshelf_off:

			if (fragment != null && fragment instanceof actionMenuBookListenerInterface) {
				((actionMenuBookListenerInterface) fragment).actionMenuBook();
			}
			return true;

		case R.id.menu_bookshelf_edit_off:

			if (fragment != null && fragment instanceof actionMenuBookshelfListenerInterface) {
				((actionMenuBookshelfListenerInterface) fragment).actionMenuBookshelf();
			}
			return true;

		// Edit and return both go through the same favorites interface.
		case R.id.menu_favorites_list_edit:

			if (fragment != null && fragment instanceof actionMenuFavoritesListenerInterface) {
				((actionMenuFavoritesListenerInterface) fragment).actionMenuFavoritesEdit();
			}
			return true;

		case R.id.menu_favorites_list_return:

			if (fragment != null && fragment instanceof actionMenuFavoritesListenerInterface) {
				((actionMenuFavoritesListenerInterface) fragment).actionMenuFavoritesReturn();
			}
			return true;
		case R.id.menu_store_off:

			if (fragment != null && fragment instanceof actionMenuStoreListenerInterface) {
				((actionMenuStoreListenerInterface) fragment).actionMenuStore();
			}
			return true;

		case R.id.search_off:

			if (fragment != null && fragment instanceof actionMenuSearchListenerInterface) {
				((actionMenuSearchListenerInterface) fragment).actionMenuSearch();
			}
			return true;

		default:
			// Unknown ids fall through to the framework default.
			return super.onOptionsItemSelected(item);
		}
	}

	// ----------メニュー タップ時の処理 メニューのタップ処理----------//
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list position is used directly as the menu index.
			selectItem(position);
		}

	}

	/**
	 * Example: position 2 creates a StoreFragment, checks row 2 and sets the title to
	 * mPlanetTitles[2]. Positions outside 0–6 fall back to a BookshelfFragment.
	 */
	public void selectItem(int position) {
		// update the main content by replacing fragments
		Fragment fragment;
		switch (position) {
		case MENU_INDEX_MY_PAGE:
			fragment = new MypageFragment();
			break;
		case MENU_INDEX_BOOKSHELF:
			fragment = new BookshelfFragment();
			break;
		case MENU_INDEX_STORE:
			fragment = new StoreFragment();
			break;
		case MENU_INDEX_CHANNEL:
			fragment = new YubiChannelFragment();
			break;
		case MENU_INDEX_INFORMATION:
			fragment = new InformationFragment();
			break;
		case MENU_INDEX_SETTING:
			fragment = new SettingsFragment();
			break;
		case MENU_INDEX_HELP:
			fragment = new MainMenuHelpFragment();
			break;
		default:
			fragment = new BookshelfFragment();
			break;
		}

		// Only the help row raises mHelpFlg; every other selection clears it.
		if (position == MENU_INDEX_HELP) {
			mHelpFlg = true;
		} else {
			mHelpFlg = false;
		}
		Log.v("info", "mHelpFlg:" + mHelpFlg);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 戻りスタックを全権クリアして遷移させる
		if (getFragmentManager().getBackStackEntryCount() > 0) {

			// Popping inclusively by the name of the bottom entry removes every back-stack entry.
			// The pop is queued before the replace below is committed, so it runs first and the
			// new fragment ends up with an empty back stack.
			getFragmentManager().popBackStack(
					getFragmentManager().getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// Replaced without addToBackStack, so back cannot undo this switch and instead reaches the
		// exit dialog.
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(position, true);
		// This goes through the overridden setTitle, so mTitle is updated too and survives a
		// drawer close.
		setTitle(mPlanetTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerListLayout);
	}

	/**
	 * ストアーのデータを再生成
	 */
	public void setStoreDetail(Bundle args) {

		// Same sequence as selectItem for the store row, but the fragment receives the caller's
		// arguments.
		Fragment fragment = new StoreFragment();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 戻りスタックを全権クリアして遷移させる
		if (getFragmentManager().getBackStackEntryCount() > 0) {

			getFragmentManager().popBackStack(
					getFragmentManager().getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(MENU_INDEX_STORE, true);
		setTitle(mPlanetTitles[MENU_INDEX_STORE]);
		mDrawerLayout.closeDrawer(mDrawerListLayout);
	}

	/**
	 * ストアーのデータをオフラインに再生成
	 */
	public void setOffLineStoreDetail() {

		// offline_flg
		Fragment fragment = new StoreFragment();
		Bundle args = new Bundle();
		// The offline_flg argument is the only difference from setStoreDetail.
		args.putBoolean("offline_flg", true);

		fragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 戻りスタックを全権クリアして遷移させる
		if (getFragmentManager().getBackStackEntryCount() > 0) {

			getFragmentManager().popBackStack(
					getFragmentManager().getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(MENU_INDEX_STORE, true);
		// The offline store still highlights the store row.
		setTitle(mPlanetTitles[MENU_INDEX_STORE]);
		mDrawerLayout.closeDrawer(mDrawerListLayout);
	}

	/**
	 * マイページを起動
	 */
	public void setMypage(Bundle args) {

		// Called from onCreate with a stored loadurl, or by other code with its own bundle.
		Fragment fragment = new MypageFragment();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 戻りスタックを全権クリアして遷移させる
		if (getFragmentManager().getBackStackEntryCount() > 0) {

			getFragmentManager().popBackStack(
					getFragmentManager().getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(MENU_INDEX_MY_PAGE, true);
		setTitle(mPlanetTitles[MENU_INDEX_MY_PAGE]);
		mDrawerLayout.closeDrawer(mDrawerListLayout);
	}

	/**
	 * お知らせを起動
	 */
	public void setNotification(boolean parse_flg) {

		// Gets no arguments; parse_flg only picks the title: true (launch from a notification
		// intent) gives title_notification, false (show-info launch) gives title_information.
		Fragment fragment = new NotificationFragment();

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 戻りスタックを全権クリアして遷移させる
		if (getFragmentManager().getBackStackEntryCount() > 0) {

			getFragmentManager().popBackStack(
					getFragmentManager().getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(0, true);
		if (parse_flg) {
			setTitle(getString(R.string.title_notification));
		} else {
			setTitle(getString(R.string.title_information));

		}

		mDrawerLayout.closeDrawer(mDrawerListLayout);
	}

	/**
	 * 書籍ページ内容を表示
	 */
	public void setBook(Bundle args) {

		// 本のIDなど
		Fragment fragment = new BookshelfFragment();
		// Same clear-and-replace sequence as the other navigation methods, and it marks the
		// bookshelf row.
		fragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 戻りスタックを全権クリアして遷移させる
		if (getFragmentManager().getBackStackEntryCount() > 0) {

			getFragmentManager().popBackStack(
					getFragmentManager().getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();

		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(MENU_INDEX_BOOKSHELF, true);
		setTitle(mPlanetTitles[MENU_INDEX_BOOKSHELF]);
		mDrawerLayout.closeDrawer(mDrawerListLayout);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeping mTitle in step lets onDrawerClosed restore it; every title change in this class
		// goes through here.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * onBackPressedListener
	 */
	@Override
	public void onBackPressed() {

		// The fragment gets the first chance: a BackPressedListener that returns true has handled
		// back and nothing else happens. Otherwise the action bar is shown again and the drawer
		// unlocked, undoing any hide or lock a fragment applied, and back then pops the back stack
		// or, when the stack is empty, asks before finishing.
		ActionBar actionBar = getActionBar();
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.content_frame);

		if (fragment == null || !(fragment instanceof BackPressedListener)) {

			if (!actionBar.isShowing()) {
				actionBar.show();
			}

			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			// The navigation methods leave the back stack empty, so back on a top-level screen
			// reaches this dialog.
			if (getFragmentManager().getBackStackEntryCount() == 0) {

				// 終了ダイアログ表示
				showDialogfinish(MainActivity.this);

			} else {

				super.onBackPressed();
			}

		} else if (!((BackPressedListener) fragment).onBackPressed()) {

			if (!actionBar.isShowing()) {
				actionBar.show();
			}

			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			if (getFragmentManager().getBackStackEntryCount() == 0) {

				// 終了ダイアログ表示
				showDialogfinish(MainActivity.this);

			} else {

				super.onBackPressed();
			}
		}

	}

	/**
	 * 終了ダイアログを表示します
	 */
	private void showDialogfinish(final Context context) {
		// The dialog can't be cancelled, so the user must choose: yes finishes the activity and no
		// only dismisses it.
		new AlertDialog.Builder(context).setCancelable(false)
				.setTitle(R.string.app_name)
				.setMessage(R.string.app_finish_confirmation)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setNegativeButton(R.string.dialog_no, null).show();

	}

	/**
	 * オプションメニューのリソースIDを配列を元に表示する. @param
	 * itemID_arr メニューID(リソースID)の配列データ
	 * (例：String[]{"menu_back","menu_search"})
	 */
	public void setActionbarMenuItems(String[] itemID_arr) {

		// 一度全てのメニューを見えないようにする.
		if (actionBarMenuList != null) {
			// Before onCreateOptionsMenu has stored the menu, this method does nothing. Every item
			// is hidden first so that only the named ones end up visible; for example,
			// item_list_store leaves just the items with ids menu_bookshelf_off and search_off.
			for (int i = 0; i < actionBarMenuList.size(); i++) {
				actionBarMenuList.getItem(i).setVisible(false);
			}

			for (int i = 0; i < itemID_arr.length; i++) {
				for (int k = 0; k < actionBarMenuList.size(); k++) {
					MenuItem item = actionBarMenuList.getItem(k);
					int id = item.getItemId();
					// Matching uses the resource entry name, which is the id without its R.id
					// prefix, so names absent from the menu are ignored and a duplicate name just
					// sets the same item visible again.
					String id_str = getResources().getResourceEntryName(id);

					if (itemID_arr[i].equals(id_str)) {
						item.setVisible(true);
						Log.d("info-true", "id_str:" + id_str);
					}
				}
			}
		}
	}

	/**
	 * スライドメニュー（ハンバーガーメニュー）に鍵をする（たとえば、ブックシェルフなどから鍵をかけて使う）.
	 * DrawerLayout.LOCK_MODE_LOCKED_CLOSED:
	 * 閉じるは可能だが.開けなくするという状態.LOCK_MODE_LOCKED_OPEN:開ける状態だが.
	 * 閉じられない状態.LOCK_MODE_UNLOCKED:鍵をかけないモード(通常）.
	 * @param lockMode
	 */
	public void setDrawerLockModeForFragment(int lockMode) {
		// Lets fragments lock the drawer; onCreateOptionsMenu and onBackPressed set it back to
		// unlocked.
		mDrawerLayout.setDrawerLockMode(lockMode);
	}

	/**
	 * どこから詳細ぺーじにきたかのページの判断用 @param
	 * content_select_page
	 */
	public void setContentSelectPage(int content_select_page) {
		// Always raises the detail-page flag; only a call to setContentSelectPageFlg(false) lowers
		// it.
		this.content_select_page = content_select_page;
		// 書籍ページフラグのセット
		setContentSelectPageFlg(true);
	}

	public int getContentSelectPage() {
		return content_select_page;
	}

	/**
	 * コンテンツを一覧から 詳細ページを開いている状態をチェックするフラグをおく
	 * 
	 * @param mContentSelectPageFlg
	 */
	public void setContentSelectPageFlg(Boolean mContentSelectPageFlg) {
		this.mContentSelectPageFlg = mContentSelectPageFlg;
	}

	public boolean getContentSelectPageFlg() {
		return mContentSelectPageFlg;
	}

	public String[] getMPlanetTitles() {
		// Returns the field's own array; MainMenuHelpFragment indexes it with MENU_INDEX_HELP for
		// its title.
		return mPlanetTitles;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 選択されているナビゲーションタブを取得
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.content_frame);
		// The result goes only to the fragment currently in the content frame.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * メインメニューリストの更新
	 */
	public void updateMainMenuList() {
		// Redraws the rows, and the header row reads the profile image and nickname again when
		// drawn.
		mMainMenuListArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * 【概要】 GooglePlayServiceが動作可能かチェックする
	 * 
	 * @return 利用可能である場合はtrue
	 */
	private boolean checkPlayServices() {
		// A user-recoverable problem shows the Play Services resolution dialog with
		// PLAY_SERVICES_RESOLUTION_REQUEST; any other failure shows a toast. Both cases return
		// false.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// エラー情報を表示
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();

			} else {
				Toast.makeText(this, R.string.gcm_google_play_no_support,
						Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	public boolean getGcmUse() {
		return mGcmUse;
	}

	/**
 * Fragment that appears in the "content_frame", shows a planet
 */
public static class PlanetFragment extends Fragment {
	public static final String ARG_PLANET_NUMBER = "planet_number";

	public PlanetFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_planet, container,
				false);
		// Requires the ARG_PLANET_NUMBER argument; for example, 2 sets the activity title to
		// planets_array[2].
		int i = getArguments().getInt(ARG_PLANET_NUMBER);
		String planet = getResources().getStringArray(R.array.planets_array)[i];

		getActivity().setTitle(planet);
		return rootView;
	}
}

}
