/*
 * Shows the bookstore in a WebView, with a footer that switches between three web pages and a
 * native purchase-history list. Special links that pages ask to open are caught in
 * shouldOverrideUrlLoading and turned into native actions: opening an external browser, buying a
 * book, downloading one, or rebuilding the store. A purchase moves through a chain. The buy link
 * fills the mBuy fields, a book-auth request returns a product id, and a confirmation dialog then
 * either posts a free purchase to the server or starts in-app billing. Billing then writes a local
 * history row, consumes the token, posts the purchase, syncs and downloads. That row carries two
 * completion flags, so on the first resume a purchase that stopped part way can be retried before
 * the first database sync runs. Page loads go to the offline page when there is no network or when
 * the offline_flg argument is set.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 書店表示フラグメント
 */
public class StoreFragment extends Fragment implements BackPressedListener, actionMenuSearchListenerInterface, actionMenuBookListenerInterface {

    /**
     * Name of the global object through which page scripts reach WebAppInterface; a page script
     * must use this exact name to call showToast or showBrowser.
     */
    protected static final String mJavascriptInterfaceName = "Android";
    /**
     * Created in onCreate and closed in onDestroy. It holds the billing connection used by
     * showDialogBuyContentBefore, onActivityResult and execBillingUntreated.
     */
    private BillingHelper mBillingHelper;
    /**
     * Passed to billingBuy and checked first in onActivityResult, which ignores any result
     * carrying another request code.
     */
    private int mRequestCode = 1001;
    /**
     * Row id of the local billing-history record being worked on. setBillingHistory sets it after
     * a paid purchase and execBillingUntreated sets it from a stored row. The completion flags are
     * then written against it.
     */
    private long mBuyBillingId;

    /**
     * Bound by ButterKnife in onCreateView, so it is null until that call has run.
     */
    @BindView(R.id.webView)
    WebView mWebView;
    /**
     * Prefixes tested with startsWith in shouldOverrideUrlLoading; a requested URL beginning with
     * one of them runs native code instead of being loaded by the WebView.
     */
    private static final String SCHEMA_BROWSER = "native://callBrowser";
    private static final String SCHEMA_BUY = "native://BuyContent/";
    private static final String RELOAD_BROWSER = "native://reloadWebView";
    /**
     * Set just before a top-level page load. onPageFinished then clears the WebView history once
     * and resets the flag, so Back does not return to pages from an earlier tab or search.
     */
    private boolean mWebViewHistoryClearFlag = false;

    // 購入処理の作業用パラメータ
    private String mDeveloperPayload = "";
    /**
     * Filled from the buy link's query when the link is caught. They are read later by
     * BookAuthLoaderCallbacks, the confirmation dialog and onActivityResult after asynchronous
     * steps. They describe one purchase at a time, and a second buy link overwrites them.
     */
    private String mBuyContentKey = "";
    private String mBuyGrade = "";
    private String mBuyTitle = "";
    /**
     * Not taken from the link: it is set from the ProductId value in the book-auth response, then
     * used for billing and the purchase request.
     */
    private String mBuyProductId = "";

    /**
     * Backing list shared with mBuyHistoryAdapter. displayBuyHistoryList clears and refills this
     * same object, and the click handler indexes it by list position, so it must stay the list the
     * adapter was built with.
     */
    List<BuyHistoryListArrayItem> mBuyHistoryListItems;
    private ArrayAdapter mBuyHistoryAdapter = null;

    /**
     * Current tab as one of the DISP_MODE values. onResume reads it to choose action bar items,
     * and setDispMode stores its argument here at the end.
     */
    private int mDispMode = 0;

    // ローダーID
    private static final int LOADER_ID_BOOKAUTH = 0;
    /**
     * Separate ids keep the three server requests apart in the LoaderManager; restartLoader with
     * an id replaces whatever loader was running under that id.
     */
    private static final int LOADER_ID_BOOKPURCHASE = 1;
    private static final int LOADER_ID_BOOKPURCHASE_UNTREATED = 2;

    // 表示モード
    private static final int DISP_MODE_RECOMMEND = 0;
    /**
     * The disp_mode fragment argument uses these values. getInt returns 0 for a missing key, so an
     * absent argument keeps the default, recommend.
     */
    private static final int DISP_MODE_RANKING = 1;
    private static final int DISP_MODE_RELEASE = 2;
    private static final int DISP_MODE_BUYHISTORY = 3;

    /**
     * Comes from the offline_flg argument. loadWebUrl treats it like having no network, and the
     * first-run branch of onResume clears it when it skips the sync.
     */
    private boolean mOffLineMode = false;

    // Footerメニューアイテム
    private int[] mVIdImg = {R.id.footer_recommend, R.id.footer_ranking, R.id.footer_release, R.id.footer_buyhistory};
    /**
     * Parallel arrays: index i in mVIdImg, mImgSelecter and mVidText describes one footer item,
     * for example index 1 is the ranking image, its selector drawable and its label. changeImg
     * relies on matching lengths.
     */
    private int[] mImgSelecter = {R.drawable.footer_menu_store_recomm_selecter, R.drawable.footer_menu_store_ranking_selecter, R.drawable.footer_menu_store_new_selecter, R.drawable.footer_menu_store_list_selecter};
    private int[] mVidText = {R.id.footer_recommend_text, R.id.footer_ranking_text, R.id.footer_release_text, R.id.footer_buyhistory_text};
    /**
     * Parsed by Color.parseColor for the selected footer label; the eight hex digits are alpha
     * then red, green, blue.
     */
    private String mFooterTextColor = "#FF619df3";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing setup starts as soon as the fragment is created. An unsupported response only
        // shows a toast here; the purchase dialog checks canInAppBilling again before a paid
        // purchase.
        mBillingHelper = new BillingHelper(getActivity());
        mBillingHelper.startSetup(new BillingHelper.OnUnSupportedListener() {
            @Override
            public void onUnSupported(int response) {
                Toast.makeText(getActivity(), getString(R.string.billing_unsupported), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_store, container, false);
        // Binds mWebView to the inflated layout. Other views are looked up later through
        // getView(), which is available only once this method has returned the root view.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    /**
     * Reads the offline flag, sets the action bar items and writes cookies before setView. The
     * cookies are therefore in place before the first page request that setView triggers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are optional; without them the fragment opens the default tab online.
        if (getArguments() != null) {
            mOffLineMode = getArguments().getBoolean("offline_flg");
        }

        // Actionbarメニュー設定
        String[] actionbarMenu = {
                "menu_bookshelf_off",
                "search_off",
        };
        ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);

        // クッキーの設定
        CookieSyncManager.createInstance(getActivity());
        // Sends the member id and terminal language as cookies on the server domain, so store
        // pages receive them with every request; sync() pushes the values out before the first
        // load.
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setCookie(ServerUrl.getDomain(), "auth_member_id=" + Member.getID(getActivity()));
        CookieManager.getInstance().setCookie(ServerUrl.getDomain(), "terminal_lang=" + Lang.getTerminalLang());
        CookieSyncManager.getInstance().sync();

        // The saved state is passed on but not read by setView.
        setView(savedInstanceState);
    }

    private void setView(Bundle savedInstanceState) {
        // ウェブビューの表示設定
        setWebViewClient();
        // JavaScript is switched on before the interface is added, because WebAppInterface can be
        // called only from page scripts.
        setWebViewSettings();
        mWebView.setVerticalScrollbarOverlay(true);
        // The interface object is created with the activity as its context, and its showBrowser
        // runs through this fragment's startActivity.
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), mJavascriptInterfaceName);

        // 「Search」フィールドの項目の処理を設定
        ((EditText) (getView().findViewById(R.id.search_word))).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // ソフトキーボードの完了ボタン、またはEnterキーで検索を実行する
                if ((event == null && actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A Done action without a key event, or an Enter key event, starts the search;
                    // the handler returns true, so the field consumes every editor action,
                    // including ones that do not search.
                    onSearch();
                }

                return true;
            }
        });

        // 「Search」lページの処理を設定
        getView().findViewById(R.id.search_run).setOnClickListener(new View.OnClickListener() {
            // Same steps as onSearch, except that the keyboard is hidden with the window token of
            // the tapped button.
            @Override
            public void onClick(View v) {
                try {
                    String word = ((EditText) getView().findViewById(R.id.search_word)).getText().toString();
                    // An empty word changes nothing: the title, the visible view and the page stay
                    // as they were.
                    if (word.equals("")) {
                        return;
                    }
                    ((MainActivity) getActivity()).setTitle(R.string.title_search);
                    String searchUrl = ServerUrl.getUrl("/store/search.html");
                    // The word is form-encoded as UTF-8, so "a b" becomes "a+b". The checked
                    // exception from encode leads to the error dialog, whose OK button finishes
                    // the activity.
                    searchUrl += "?word=" + URLEncoder.encode(word, "UTF-8");
                    // The web view is shown before loading, so search results replace the
                    // purchase-history list if it was visible; the flag then clears history once
                    // the results page finishes.
                    setDispWebView();
                    mWebViewHistoryClearFlag = true;
                    loadWebUrl(searchUrl);

                    // キーボードを非表示にする
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (UnsupportedEncodingException e) {
                    showErrorDialog();
                }
            }
        });

        // フッターメニュー処理を設定
        getView().findViewById(R.id.footer_recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // おすすめ
                setDispMode(DISP_MODE_RECOMMEND);
            }
        });

        getView().findViewById(R.id.footer_ranking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ランキング
                setDispMode(DISP_MODE_RANKING);
            }
        });

        getView().findViewById(R.id.footer_release).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 新刊が出た本
                setDispMode(DISP_MODE_RELEASE);
            }
        });

        getView().findViewById(R.id.footer_buyhistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 購入履歴
                setDispMode(DISP_MODE_BUYHISTORY);
            }
        });

        // The adapter must exist before setDispMode runs, because the purchase-history mode calls
        // displayBuyHistoryList, which notifies this adapter.
        setViewBuyHistoryList();

        // データ表示処理
        if (getArguments() != null) {
            int disp_mode = getArguments().getInt("disp_mode");
            // Only positive values override, so disp_mode 3 opens the purchase history, while 0 or
            // a missing key keeps mDispMode as it was.
            if (disp_mode > 0) {
                mDispMode = disp_mode;
            }
        }

        // Loads the chosen tab's page; the argument-driven load below then replaces that page when
        // arguments exist.
        setDispMode(mDispMode);

        if (getArguments() != null) {
            // URL最優先
            String url = getArguments().getString("url");
	        // A non-empty url argument takes priority. Otherwise the book detail page is requested
	        // with the content_key argument, joined as a query string by ServerUrl.getParam.
	        if(url != null && !"".equals(url)) {
                loadWebUrl(url);
	        } else {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("content_key", getArguments().getString("content_key")));
		        loadWebUrl(ServerUrl.getUrl("/book/detail.html") + "?" + ServerUrl.getParam(params));
	        }
        }
    }

    /**
     * Runs from the search field's Done or Enter action; the search button is looked up only to
     * get a window token for hiding the keyboard.
     */
    public void onSearch() {
        final View v = getView().findViewById(R.id.search_run);
        try {
            final String word = ((EditText) getView().findViewById(R.id.search_word)).getText().toString();
            // Returns before any change when the field is empty.
            if (word.equals("")) {
                return;
            }
            ((MainActivity) getActivity()).setTitle(R.string.title_search);
            String searchUrl = ServerUrl.getUrl("/store/search.html");
            searchUrl += "?word=" + URLEncoder.encode(word, "UTF-8");
            setDispWebView();
            mWebViewHistoryClearFlag = true;
            loadWebUrl(searchUrl);

            // キーボードを非表示にする
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (UnsupportedEncodingException e) {
            showErrorDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The purchase-history tab drops the search item from the action bar; all other tabs show
        // both items.
        if (mDispMode != DISP_MODE_BUYHISTORY) {
            // Actionbarメニュー設定
            String[] actionbarMenu = {
                    "menu_bookshelf_off",
                    "search_off",
            };
            ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);
        } else {
            String[] actionbarMenu = {
                    "menu_bookshelf_off",
            };
            ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);
        }

        // 初回のみＤＢ同期を実施
        if (AppPreferences.getBoolean(getActivity(), "app_first")) {
            // The preference is cleared before the network test, so this first-run branch runs
            // once only: a first launch without network does not sync on a later resume.
            AppPreferences.putBoolean(getActivity(), "app_first", false);
            if (AppUtility.isNetWork(getActivity()) && (!mOffLineMode)) {
                // A billing row left unfinished by an earlier purchase is offered for retry first.
                // A null result means there is none, and the first sync starts at once.
                YubiDbOpenHelper.db_billing_history row = getBillingUntreated();
                if (row == null) {
                    execFirst();
                } else {
                    showDialogBillingUntreated(row);
                }
            } else {
                // Clearing the flag lets later loadWebUrl calls depend on the network check alone.
                if (mOffLineMode) {
                    // オフラインモードを解除する
                    mOffLineMode = false;
                }
            }
        }
    }

    // 初回起動時の処理
    private void execFirst() {
        // ＤＢ同期処理
        dbSync(new SyncCallbacks() {
            @Override
            public void onAfter(boolean result) {
                // After a successful sync the main menu list is rebuilt from the new data; a
                // failed sync switches the activity to its offline store detail instead.
                if (result) {
                    // メニューリストの更新
                    ((MainActivity) getActivity()).updateMainMenuList();
                } else {
                    ((MainActivity) getActivity()).setOffLineStoreDetail();
                }
            }

            @Override
            public void showToast(final String msg) {
                // The sync may report from a worker thread, so the toast is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // Restarts cookie syncing; onPause stops it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the startSync calls in onActivityCreated and execFirst.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper created in onCreate.
        mBillingHelper.close();
    }

    protected void setWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no network, every requested URL, native schemes included, is replaced by
                // the offline page and the original request is dropped.
                if (!AppUtility.isNetWork(getActivity())) {
                    mWebView.loadUrl(ServerUrl.getUrlOffline(getActivity()));
                    return true;
                }

                // Filled from the callBrowser link's query; stays empty when no url parameter is
                // present.
                String url_param = "";
                if (url.startsWith(SCHEMA_BROWSER)) {
                    // ネット接続可否確認
                    if (!AppUtility.isNetWork(getActivity())) {
                        AppUtility.showDialogOffline(getActivity());
                        return true;
                    }

                    try {
                        URI uri = new URI(url);
                        // Parses the query string of the link into name-value pairs; if a name
                        // repeats, the loop keeps the last value.
                        List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                        for (NameValuePair param : params) {
                            if (param.getName().equals("url")) {
                                url_param = param.getValue();
                                // The url parameter is Base64 text; the decoded bytes become a
                                // String in the platform default charset and are opened in an
                                // external app.
                                url_param = new String(Base64.decode(url_param, Base64.DEFAULT));
                            }
                        }
                        // A missing or empty url throws into the catch below, as does an
                        // ActivityNotFoundException from showBrowser when no app handles the link,
                        // and both show the error dialog.
                        if (url_param.equals("")) {
                            throw new Exception();
                        }

                        showBrowser(url_param);
                    } catch (Exception e) {
                        showErrorDialog();
                    }

                    return true;
                }

                // A buy link needs non-empty content_key, grade and title parameters; any one
                // missing shows the error dialog and nothing is requested.
                if (url.startsWith(SCHEMA_BUY)) {
                    // ネット接続可否確認
                    if (!AppUtility.isNetWork(getActivity())) {
                        AppUtility.showDialogOffline(getActivity());
                        return true;
                    }

                    String content_key = "";
                    String grade = "";
                    String title = "";
                    try {
                        URI uri = new URI(url);
                        List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                        for (NameValuePair param : params) {
                            if (param.getName().equals("content_key")) {
                                content_key = param.getValue();
                            }
                            if (param.getName().equals("grade")) {
                                grade = param.getValue();
                            }
                            if (param.getName().equals("title")) {
                                title = param.getValue();
                            }
                        }
                        if (content_key.equals("") || grade.equals("") || title.equals("")) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        showErrorDialog();
                        return true;
                    }

                    // Saved before the asynchronous request because BookAuthLoaderCallbacks reads
                    // them when the response arrives.
                    mBuyContentKey = content_key;
                    mBuyGrade = grade;
                    mBuyTitle = title;

                    // 購入可否確認
                    Bundle args = new Bundle();
                    // The book-auth request carries the member id, content key and grade; its
                    // response decides whether the purchase dialog is shown and supplies the
                    // product id.
                    args.putString("url", ServerUrl.getUrl("/api/bookAuth.html"));
                    Bundle params = new Bundle();
                    params.putString("member_id", Member.getID(getActivity()));
                    params.putString("content_key", content_key);
                    params.putString("grade", grade);
                    args.putBundle("param", params);
                    // restartLoader discards an earlier loader with this id, so a second tap on a
                    // buy link starts a fresh request with new callbacks.
                    getLoaderManager().restartLoader(LOADER_ID_BOOKAUTH, args, new BookAuthLoaderCallbacks());

                    // Google Analytics
                    sendGoogleAnalytics(url, content_key);

                    return true;
                }

                // Matched anywhere in the URL, whatever the host. content_key, grade and os must
                // all be present, but only content_key is used to start the download.
                if (url.indexOf("/book/download.html") != -1) {
                    String content_key = "";
                    String grade = "";
                    String os = "";
                    try {
                        URI uri = new URI(url);
                        List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                        for (NameValuePair param : params) {
                            if (param.getName().equals("content_key")) {
                                content_key = param.getValue();
                            }
                            if (param.getName().equals("grade")) {
                                grade = param.getValue();
                            }
                            if (param.getName().equals("os")) {
                                os = param.getValue();
                            }
                        }
                        if (content_key.equals("") || grade.equals("") || os.equals("")) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        showErrorDialog();
                        return true;
                    }

                    // downloadContent looks the book up in the local database and may show a
                    // dialog instead of downloading.
                    downloadContent(content_key);
                    // Google Analytics
                    sendGoogleAnalytics(url, content_key);

                    return true;
                }

                // Rebuilds the store by replacing this fragment with a new one that has no
                // arguments, so the store opens again at the recommend tab.
                if (url.startsWith(RELOAD_BROWSER)) {
                    // ネット接続可否確認
                    if (!AppUtility.isNetWork(getActivity())) {
                        mWebView.loadUrl(ServerUrl.getUrlOffline(getActivity()));
                        return true;
                    }

                    // StoreFragmentへ置き換え
                    showStoreFragment();

                    return true;
                }

                // Returning false lets the WebView load every other URL itself.
                return false;
            }

            // ページ表示開始処理
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start reports to analytics; the content key passed is null, and
                // sendGoogleAnalytics reads it from the URL for detail pages.
                super.onPageStarted(view, url, favicon);

                // Google Analytics
                sendGoogleAnalytics(url, null);
            }

            // ページ表示完了処理
            public void onPageFinished(WebView view, String url) {
                // Cookies set by the finished page are pushed to storage.
                super.onPageFinished(view, url);

                // クッキーの同期
                CookieSyncManager.getInstance().sync();

                // History is cleared after the flagged page has finished, so Back pressed on it
                // finds no earlier page and onBackPressed returns false.
                if (mWebViewHistoryClearFlag) {
                    // 履歴をクリア
                    mWebView.clearHistory();
                    mWebViewHistoryClearFlag = false;
                }
            }
        });
    }

    /**
     * Returns the value of the first pair with the given name, or null when none matches.
     */
    private String getUriQueryParam(List<NameValuePair> params, String name) {

        for (NameValuePair param : params) {
            if (param.getName().equals(name)) {
                return param.getValue();
            }
        }
        return null;
    }

    /**
     * Uses the screen name store plus delimiter plus purchase history. A null action sends a
     * screen view; otherwise a tap event is sent with the given action and label.
     */
    private void sendGoogleAnalyticsBuyHistory(String action, String label) {
        String delimiter = getString(R.string.ga_screen_delimiter);
        String screenName = getString(R.string.ga_screen_store) + delimiter + getString(R.string.ga_screen_store_buy_history);

        YubiApplication app = (YubiApplication) getActivity().getApplication();
        if (action == null) {
            app.sendGoogleAnalytics(screenName);
        } else {
            app.sendGoogleAnalytics(screenName, getString(R.string.ga_event_category_tap), action, label);
        }
    }
    // 検索画面スクリーンを記録するか
    String sendScreenName;
    /**
     * Flips on each search-page report: the first search.html start sets it and sends nothing, the
     * next one clears it and sends, so two page starts produce one report.
     */
    private boolean searchScreenGA = false;

    /**
     * Builds the screen name from the action bar title. For example, a ranking title and a detail
     * URL with content_key=K give store, ranking and K joined by the delimiter.
     */
    private void sendGoogleAnalytics(String url, String content_key) {
        String delimiter = getString(R.string.ga_screen_delimiter);
        String screenName = getString(R.string.ga_screen_store);

        // The title decides the section. The purchase-history title or any other title matches no
        // branch, and the method returns without sending.
        String title = ((MainActivity) getActivity()).getActionBar().getTitle().toString();
        if (title.equals(getString(R.string.store_menu_recommend))) {
            screenName += delimiter + getString(R.string.ga_screen_store_recommend);
        } else if (title.equals(getString(R.string.store_menu_ranking))) {
            screenName += delimiter + getString(R.string.ga_screen_store_ranking);
        } else if (title.equals(getString(R.string.store_menu_release))) {
            screenName += delimiter + getString(R.string.ga_screen_store_release);
        } else if (title.equals(getString(R.string.title_search))) {
            screenName += delimiter + getString(R.string.ga_screen_store_search);
        } else {
            return;
        }

        // For detail pages the key read from the URL replaces the passed argument; a detail URL
        // without content_key sends nothing.
        if (url.indexOf("/book/detail.html") != -1) {
            try {
                URI uri = new URI(url);
                List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                content_key = getUriQueryParam(params, "content_key");
                if (content_key == null) {
                    return;
                }
                screenName += delimiter + content_key;

            } catch (Exception e) {
                // A URL that fails to parse is logged, and the screen view is still sent without a
                // key.
                Log.d("debug", e.getMessage(), e);
            }
        } else if (url.indexOf("/store/recommend_detail.html") != -1) {
            screenName += delimiter + getString(R.string.ga_screen_store_recommend_detail);
        } else if (url.indexOf("/store/search.html") != -1) {
            if (searchScreenGA) {
                searchScreenGA = false;
            } else {
                searchScreenGA = true;
                return;
            }
        }


        YubiApplication app = (YubiApplication) getActivity().getApplication();
        // Buy and download links send a tap event labelled with the content key; every other URL
        // sends a screen view.
        if (url.startsWith(SCHEMA_BUY)) {
            app.sendGoogleAnalytics(screenName, getString(R.string.ga_event_category_tap), getString(R.string.ga_event_buy), content_key);
        } else if (url.indexOf("/book/download.html") != -1) {
            app.sendGoogleAnalytics(screenName, getString(R.string.ga_event_category_tap), getString(R.string.ga_event_download), content_key);
        } else {
            app.sendGoogleAnalytics(screenName);
        }
    }

    protected void setWebViewSettings() {
        // JavaScriptを有効化
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Handles Back by stepping through WebView history; returning false leaves the press to the
     * caller.
     */
    @Override
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Shown for bad native links, encoding and download errors. Its OK button finishes the whole
     * activity; dismissing the dialog with Back leaves the activity open.
     */
    public void showErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_error_msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Shown when in-app billing is unavailable and the book is not free; OK just closes it.
     */
    public void showNotBillingDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.billing_notbilling)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    // 既に保有済みのときの指定
    public void showExistsDownDialog() {
        // Shown by downloadContent when the book is already downloaded and has no update or
        // upgrade pending.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.store_existsdown)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    /**
     * Toggles the search bar between gone and visible; a bar set invisible by other code is left
     * as is.
     */
    @Override
    public void actionMenuSearch() {
        LinearLayout search = (LinearLayout) getView().findViewById(R.id.search);
        if (search.getVisibility() == View.GONE) {
            search.setVisibility(View.VISIBLE);
        } else if (search.getVisibility() == View.VISIBLE) {
            search.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms a purchase after book-auth succeeds. Grade "0" is handled as free: it needs no
     * billing support and posts the purchase straight to the server. Any other grade needs in-app
     * billing and goes through startBuyItem and then billingBuy, whose result arrives in
     * onActivityResult.
     */
    private void showDialogBuyContentBefore(final String content_key, final int grade, String title) {
        // The grade is tested through the mBuyGrade field, not the int parameter; with billing
        // unavailable, grade "0" still reaches the dialog.
        if (!mBillingHelper.canInAppBilling() && !(mBuyGrade.equals("0"))) {
            showNotBillingDialog();
            return;
        }

        // ダイアログビルダーの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // ダイアログのレイアウト設定
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the dialog supplies its own container once setView is
        // called.
        View inflate = layoutInflater.inflate(R.layout.dialog_buy_content_before1, null);
        // タイトル出力
        String buy_dialog_mes1 = "「" + title + "」";
        ((TextView) inflate.findViewById(R.id.title)).setText(buy_dialog_mes1);
        builder.setView(inflate);

        // 購入ボタン処理
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Free books skip billing, so no local billing row is written for them.
                if (mBuyGrade.equals("0")) {
                    // 課金なし時の場合
                    Bundle args = new Bundle();
                    args.putString("url", ServerUrl.getUrl("/api/bookPurchase.html"));
                    Bundle params = new Bundle();
                    params.putString("member_id", Member.getID(getActivity()));
                    params.putString("content_key", content_key);
                    params.putString("grade", String.valueOf(grade));
                    params.putString("product_id", mBuyProductId);
                    args.putBundle("param", params);
                    getLoaderManager().restartLoader(LOADER_ID_BOOKPURCHASE, args, new BookPurchaseLoaderCallbacks());
                } else {
                    // 課金時の場合
                    mBillingHelper.startBuyItem(mBuyProductId, new BillingHelper.OnBuyItemListener() {
                        // Runs once the billing helper finds the product id. A new developer
                        // payload is stored before the purchase flow starts, because
                        // onActivityResult compares the returned payload with this field.
                        @Override
                        public void onMatchItemListener() {
                            //実際の課金
                            mDeveloperPayload = mBillingHelper.getDeveloperPayload();
                            mBillingHelper.billingBuy(getActivity(), mRequestCode, mBuyProductId, mDeveloperPayload);
                        }

                        @Override
                        public void onNoItemListener() {
                            // The listener may run off the UI thread, so the toast is posted to
                            // it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.billing_notbuy), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        });
        // Cancel closes the dialog with no request sent.
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.create().show();
    }

    /**
     * Receives the billing flow result. Only the matching request code with non-null data is
     * handled, and only RESULT_OK goes further; other result codes end here with no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || data == null) return;

        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // The purchase data is JSON with productId, developerPayload and purchaseToken; a missing
        // key or null data throws and shows the buy-error toast.
        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject data_obj = new JSONObject(purchaseData);
                String product_id = data_obj.getString("productId");
                String payload = data_obj.getString("developerPayload");

                // ペイロードのチェック
                if (!payload.equals(mDeveloperPayload)) {
                    // A payload that differs from the one stored before the flow stops the
                    // purchase before anything is written.
                    Toast.makeText(getActivity(), getString(R.string.billing_buyerror), Toast.LENGTH_LONG).show();
                    return;
                }

                // The history row is inserted with the token before consumption. If consumption or
                // the server call fails, the row stays with incomplete flags and
                // getBillingUntreated can find it later.
                String token = data_obj.getString("purchaseToken");

                // ＤＢに購入履歴を追加
                mBuyBillingId = setBillingHistory(token, Member.getID(getActivity()), mBuyContentKey, String.valueOf(mBuyGrade), mBuyProductId);

                // Consumption success marks the row's token as consumed and then posts the
                // purchase; failure shows a toast and leaves the row unconsumed.
                mBillingHelper.billingConsume(token, new BillingHelper.OnConsumeItemListener() {
                    @Override
                    public void onOKListener() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ＤＢに消費したトークンを追加
                                setBillingCompToken(mBuyBillingId);

                                // 書籍の購入処理
                                Bundle args = new Bundle();
                                // The purchase request is built from the mBuy fields, which still
                                // hold the values from the buy link and book-auth.
                                args.putString("url", ServerUrl.getUrl("/api/bookPurchase.html"));
                                Bundle params = new Bundle();
                                params.putString("member_id", Member.getID(getActivity()));
                                params.putString("content_key", mBuyContentKey);
                                params.putString("grade", String.valueOf(mBuyGrade));
                                params.putString("product_id", mBuyProductId);
                                args.putBundle("param", params);
                                getLoaderManager().restartLoader(LOADER_ID_BOOKPURCHASE, args, new BookPurchaseLoaderCallbacks());

                            }
                        });
                    }

                    @Override
                    public void onNGListener() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.billing_buyerror), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // Also reached when the billing helper throws while consuming.
                Toast.makeText(getActivity(), getString(R.string.billing_buyerror), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Switches tabs. The three web tabs set the title, action bar, visible view and footer
     * highlight, then load their page with history clearing. The purchase-history tab shows the
     * native list online, or the offline page without network.
     */
    private void setDispMode(int dispMode) {
        String[] actionbarMenu = {
                "menu_bookshelf_off",
                "search_off",
        };

        String[] actionbarMenuBookshelf = {
                "menu_bookshelf_off",
        };

        switch (dispMode) {
            // Example: setDispMode(DISP_MODE_RANKING) shows the web view, loads
            // /store/ranking.html and highlights the ranking footer item.
            case DISP_MODE_RECOMMEND:
                ((MainActivity) getActivity()).setTitle(R.string.store_menu_recommend);
                ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);
                setDispWebView();
                mWebViewHistoryClearFlag = true;
                loadWebUrl(ServerUrl.getUrl("/store/recommend.html"));
                changeImg(mVIdImg, mImgSelecter, R.id.footer_recommend, R.drawable.icon_recomm_on, mVidText, mFooterTextColor);
                break;

            case DISP_MODE_RANKING:
                ((MainActivity) getActivity()).setTitle(R.string.store_menu_ranking);
                ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);
                setDispWebView();
                mWebViewHistoryClearFlag = true;
                loadWebUrl(ServerUrl.getUrl("/store/ranking.html"));
                changeImg(mVIdImg, mImgSelecter, R.id.footer_ranking, R.drawable.icon_ranking_on, mVidText, mFooterTextColor);
                break;

            case DISP_MODE_RELEASE:
                ((MainActivity) getActivity()).setTitle(R.string.store_menu_release);
                ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);
                setDispWebView();
                mWebViewHistoryClearFlag = true;
                loadWebUrl(ServerUrl.getUrl("/store/release.html"));
                changeImg(mVIdImg, mImgSelecter, R.id.footer_release, R.drawable.icon_new_on, mVidText, mFooterTextColor);
                break;

            case DISP_MODE_BUYHISTORY:
                // The native list needs a fresh sync, so without network the offline page is shown
                // in the web view instead.
                if (AppUtility.isNetWork(getActivity())) {
                    ((MainActivity) getActivity()).setTitle(R.string.store_menu_buyhistory);
                    ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenuBookshelf);
                    setDispBuyHistory();
                    // Cleared directly because no page is loaded in this branch, so the
                    // flag-driven clear in onPageFinished would not run.
                    mWebView.clearHistory();
                    changeImg(mVIdImg, mImgSelecter, R.id.footer_buyhistory, R.drawable.icon_list_on, mVidText, mFooterTextColor);
                    // ＤＢ同期処理
                    dbSync(new SyncCallbacks() {
                        @Override
                        public void onAfter(boolean result) {
                            // The list is refreshed from the local database whether the sync
                            // succeeded or not.
                            displayBuyHistoryList();
                        }

                        @Override
                        public void showToast(final String msg) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    // A null action makes this a screen view rather than a tap event.
                    sendGoogleAnalyticsBuyHistory(null, null);
                } else {
                    ((MainActivity) getActivity()).setTitle(R.string.store_menu_buyhistory);
                    ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenuBookshelf);
                    setDispWebView();
                    mWebViewHistoryClearFlag = true;
                    loadWebUrl(ServerUrl.getUrlOffline(getActivity()));
                    changeImg(mVIdImg, mImgSelecter, R.id.footer_buyhistory, R.drawable.icon_list_on, mVidText, mFooterTextColor);
                }
                break;

            // An unknown mode changes no view, yet it is still stored below, so onResume treats it
            // like a web tab.
            default:
                break;
        }

        mDispMode = dispMode;
    }

    // フッタメニューの画像とテキスト色を選択したものに差し替える
    private void changeImg(int[] vid, int[] background, int sel_vid, int sel_background, int[] vidText, String sel_color) {

        // パラメータ数が合わないときは何もしない
        if (vid.length <= 0 || vid.length != background.length) {
            // A length mismatch between images and selectors leaves the footer unchanged.
            return;
        }

        // footer_***_textと footer_*** のレイアウトの数が一致する場合のみ色を変更する
        boolean exists_text = false;
        // When the label ids do not line up with the images, only the images change and the label
        // colors keep their current values.
        if (vidText.length == vid.length) {
            exists_text = true;
        }

        // Every item is reset to its selector drawable first, and the selected one then gets its
        // highlighted icon. For ranking, index 1 gets icon_ranking_on and the blue label, and the
        // other labels get primary_text_light.
        for (int i = 0; i < vid.length; i++) {
            // 一旦＞指定のID領域のEFFECT解除＜
            ImageView rect = (ImageView) getView().findViewById(vid[i]);
            rect.setBackgroundResource(background[i]);

            if (sel_vid == vid[i]) {
                rect.setBackgroundResource(sel_background);

                // 選択状態の色を変更する
                if (exists_text) {
                    ((TextView) getView().findViewById(vidText[i])).setTextColor(Color.parseColor(sel_color));
                }
            } else {
                // 非選択状態の色を変更する
                if (exists_text) {
                    ((TextView) getView().findViewById(vidText[i])).setTextColor(getResources().getColor (android.R.color.primary_text_light));
                }
            }
        }
    }

    /**
     * Shows the purchase-history list in place of the web view; when the list is already visible
     * nothing changes.
     */
    private void setDispBuyHistory() {
        // 表示切り替え処理
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        ListView listView = (ListView) getView().findViewById(R.id.buy_history_listView);
        if (listView.getVisibility() == ListView.VISIBLE) {
            return;
        }

        webView.setVisibility(WebView.GONE);
        listView.setVisibility(ListView.VISIBLE);
    }

    /**
     * Reverse of setDispBuyHistory; when the web view is already visible the list is left as it
     * is.
     */
    private void setDispWebView() {
        // 表示切り替え処理
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        ListView listView = (ListView) getView().findViewById(R.id.buy_history_listView);
        if (webView.getVisibility() == WebView.VISIBLE) {
            return;
        }

        webView.setVisibility(WebView.VISIBLE);
        listView.setVisibility(ListView.GONE);
    }

    private void dbSync(SyncCallbacks callbacks) {
        // Depends on a fragment tagged sync_fragment being present in the same FragmentManager;
        // findFragmentByTag returns null otherwise.
        SyncFragment syncFragment = (SyncFragment) getFragmentManager().findFragmentByTag("sync_fragment");
        syncFragment.sync(callbacks);
    }

    // 本の直接ダウンロード
    private void downloadContent(String content_key) {
        // Looks the book up by terminal language and content key. When the row is missing nothing
        // happens; when it is already downloaded with no update or upgrade flag the exists dialog
        // is shown. Otherwise its id goes to the download fragment.
        YubiDbManager dbManager = null;
        int content_book_id;
        try {
            dbManager = new YubiDbManager(getActivity());

            // コンテンツ一覧から指定のcontent_keyに対するデータを取得する
            YubiDbOpenHelper.db_content_book row = dbManager.getOneContentBook(Lang.getTerminalLang(), content_key);
            if (row == null) {
                return;
            }

            // ダウンロード済みで更新もない場合
            if ((row.download_flg == 1) && (row.update_flg == 0) && (row.upgrade_flg == 0)) {
                // Example: download_flg 1 with update_flg 1 does not stop here and goes on to
                // download.
                showExistsDownDialog();
                return;
            }

            content_book_id = row.id;

        } finally {
            // The finally block runs even on the early returns above, so the database is closed
            // before the download starts.
            dbManager.close();
        }

        // ダウンロード処理
        DownloadContentFragment downloadContentFragment = (DownloadContentFragment) getFragmentManager().findFragmentByTag("download_content_fragment");
        // Depends on a fragment tagged download_content_fragment being present in this
        // FragmentManager.
        downloadContentFragment.downloadContent(content_book_id, new DownloadContentListener() {
            // Nothing is refreshed after a direct download from the store page.
            @Override
            public void onFragmentUpdate() {
            }

            @Override
            public void onErrorDownload() {
                showErrorDialog();
            }

            // Opens the downloaded book through MainActivity.
            @Override
            public void onShowBook(int content_book_id) {
                showSyrefenFragment(content_book_id);
            }
        });
    }

    private void setViewBuyHistoryList() {
        // 表示用購入履歴リストビュー生成
        ListView listView = (ListView) getView().findViewById(R.id.buy_history_listView);

        // The same list object is kept for the fragment's lifetime; displayBuyHistoryList refills
        // it in place.
        mBuyHistoryListItems = new ArrayList<>();
        mBuyHistoryAdapter = new BuyHistoryListArrayAdapter(getActivity(), R.layout.buy_history_list_item, mBuyHistoryListItems);
        listView.setAdapter(mBuyHistoryAdapter);

        // 購入履歴リストクリック処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // download_flg 0 downloads the book again, then syncs and refreshes the list;
                // other values except 1 do nothing on tap.
                if (mBuyHistoryListItems.get(position).getDownload_flg() == 0) {
                    // 本の再ダウンロード
                    DownloadContentFragment downloadContentFragment = (DownloadContentFragment) getFragmentManager().findFragmentByTag("download_content_fragment");

                    downloadContentFragment.downloadContent(mBuyHistoryListItems.get(position).getId(), new DownloadContentListener() {
                        // Called once the download has updated the data; syncing and redisplaying
                        // shows the item's new download state.
                        @Override
                        public void onFragmentUpdate() {
                            // ＤＢ同期処理
                            dbSync(new SyncCallbacks() {
                                @Override
                                public void onAfter(boolean result) {
                                    displayBuyHistoryList();
                                }

                                @Override
                                public void showToast(final String msg) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onErrorDownload() {
                            showErrorDialog();
                        }

                        @Override
                        public void onShowBook(int content_book_id) {
                            showSyrefenFragment(content_book_id);
                        }
                    });
                } else if (mBuyHistoryListItems.get(position).getDownload_flg() == 1) {
                    // A downloaded book asks for confirmation before opening and records an open
                    // event labelled with its title.
                    showDialogContentView(mBuyHistoryListItems.get(position).getId(), mBuyHistoryListItems.get(position).getTitle());
                    sendGoogleAnalyticsBuyHistory(getString(R.string.ga_event_open), mBuyHistoryListItems.get(position).getTitle());
                }
            }
        });
    }

    /**
     * Reads the purchase history from the local database, closes it, then rebuilds the adapter's
     * list in place and notifies the adapter so the ListView redraws.
     */
    private void displayBuyHistoryList() {
        YubiDbManager dbManager = null;
        List<YubiDbOpenHelper.db_content_buy_history> rows;
        try {
            dbManager = new YubiDbManager(getActivity());
            rows = dbManager.getContentBuyHistory();
        } finally {
            dbManager.close();
        }

        // Cleared and refilled rather than replaced, because the adapter keeps a reference to this
        // list.
        mBuyHistoryListItems.clear();
        for (int i = 0; i < rows.size(); i++) {
            mBuyHistoryListItems.add(new BuyHistoryListArrayItem(rows.get(i).id, rows.get(i).purchase_date, rows.get(i).title, rows.get(i).grade, rows.get(i).download_flg));
        }

        mBuyHistoryAdapter.notifyDataSetChanged();
    }

    // 購入済アイテムからのコンテンツ閲覧のダイアログ
    private void showDialogContentView(final int content_book_id, String book_title) {
        // ダイアログビルダーの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // ダイアログのレイアウト設定
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated without a parent; the dialog wraps the title in Japanese corner brackets.
        View inflate = layoutInflater.inflate(R.layout.dialog_content_view, null);
        // タイトル出力
        String buy_mes1 = "「" + book_title + "」";
        ((TextView) inflate.findViewById(R.id.title)).setText(buy_mes1);
        builder.setView(inflate);

        // 閲覧ボタン処理
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the book; Cancel closes the dialog with nothing else done.
                showSyrefenFragment(content_book_id);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.create().show();
    }

    /**
     * Passes the book id to MainActivity under content_book_id, and MainActivity.setBook shows the
     * reader.
     */
    private void showSyrefenFragment(int content_book_id) {
        Bundle args = new Bundle();
        args.putInt("content_book_id", content_book_id);
        ((MainActivity) getActivity()).setBook(args);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ウェブビューから、ブラウザを開く
    public class WebAppInterface {
        /**
         * The activity given in setView; toasts raised from page scripts use it.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Only methods with this annotation are callable from page scripts. The URL is opened with
         * ACTION_VIEW through the enclosing fragment's startActivity.
         */
        @JavascriptInterface
        public void showBrowser(String url_param) {
            Uri uri = Uri.parse(url_param);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Used by the callBrowser link handler. An ACTION_VIEW intent hands the decoded URL to
     * whichever app handles it, and a missing handler throws into that handler's catch.
     */
    public void showBrowser(String url_param) {
        Uri uri = Uri.parse(url_param);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Delegates the bookshelf action bar item to MainActivity, which switches to the bookshelf
     * entry.
     */
    @Override
    public void actionMenuBook() {
        // MainActivityに処理をまわす
        ((MainActivity) getActivity()).selectItem(MainActivity.MENU_INDEX_BOOKSHELF);
    }
    ////////////////////////////////////////////////////////////////////////////////
    // URLを開く
    // オフライン時はオフライン用ページを開く
    private void loadWebUrl(String url) {
        // The offline page is loaded when the device has no network or when the offline flag is
        // set.
        if (AppUtility.isNetWork(getActivity()) && (!mOffLineMode)) {
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl(ServerUrl.getUrlOffline(getActivity()));
        }
    }

    // 書店の表示
    private void showStoreFragment() {
        // The new instance has no arguments, so it starts online at the recommend tab.
        StoreFragment storeFragment = new StoreFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, storeFragment);
        // The transaction is not added to the back stack, so Back does not return to the replaced
        // fragment.
        transaction.commit();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // サーバー処理

    // Listenerクラス定義
    private class BookAuthLoaderCallbacks implements LoaderManager.LoaderCallbacks<XmlPullParser> {
        /**
         * Non-cancelable spinner shown while the request runs, and dismissed in onLoadFinished.
         */
        private ProgressDialog mDialog;
        /**
         * Set once a result has been handled, so a second delivery of a result to these callbacks
         * does nothing.
         */
        private Boolean mCompletion = false;

        @Override
        public Loader<XmlPullParser> onCreateLoader(int id, Bundle args) {
            mCompletion = false;
            DownloadXMLLoader loader = new DownloadXMLLoader(getActivity(), args);
            // forceLoad starts the XML request right away; args carry the API url and a param
            // bundle.
            loader.forceLoad();

            // Network通信中表示
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle(getResources().getText(R.string.net_title));
            mDialog.setMessage(getResources().getText(R.string.net_msg));
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);
            mDialog.show();

            return loader;
        }

        /**
         * Turns the response into a map: the text of each key element names the value of the next
         * string element. For example, key Status then string OK, key ProductId then string p1,
         * gives Status=OK and ProductId=p1.
         */
        @Override
        public void onLoadFinished(Loader<XmlPullParser> loader, XmlPullParser xml_parser) {
            if (mCompletion) return;
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            // 結果処理
            String name = "";
            Map<String, String> responses = new HashMap<String, String>();

            // XMLデータを読み出す
            try {
                int event = xml_parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if ((event == XmlPullParser.START_TAG) && xml_parser.getName().equals("key")) {
                        name = xml_parser.nextText();
                    } else if ((event == XmlPullParser.START_TAG) && xml_parser.getName().equals("string")) {
                        responses.put(name, xml_parser.nextText());
                    }
                    event = xml_parser.next();
                }
            } catch (XmlPullParserException e) {
                // A parse error ends the loop, and the map keeps the pairs read before it.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Status OK with a non-empty ProductId stores the product id and opens the purchase
            // dialog; anything else shows the failure toast.
            if (responses.get("Status").equals("OK") && (!responses.get("ProductId").equals(""))) {
                mBuyProductId = responses.get("ProductId");
                // parseInt throws on a grade that is not a decimal integer.
                showDialogBuyContentBefore(mBuyContentKey, Integer.parseInt(mBuyGrade), mBuyTitle);
            } else {
                // サーバー側エラーを画面で表示
                Toast.makeText(getActivity(), getResources().getString(R.string.buy_content_before_ng), Toast.LENGTH_SHORT).show();
            }

            mCompletion = true;
        }

        @Override
        public void onLoaderReset(Loader<XmlPullParser> loader) {
        }
    }

    /**
     * Handles the purchase API response for a new purchase. On OK it marks the billing row
     * complete, reloads the current page and syncs, then downloads the bought book.
     */
    private class BookPurchaseLoaderCallbacks implements LoaderManager.LoaderCallbacks<XmlPullParser> {
        private ProgressDialog mDialog;
        private Boolean mCompletion = false;

        @Override
        public Loader<XmlPullParser> onCreateLoader(int id, Bundle args) {
            mCompletion = false;
            DownloadXMLLoader loader = new DownloadXMLLoader(getActivity(), args);
            loader.forceLoad();

            // Network通信中表示
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle(getResources().getText(R.string.net_title));
            mDialog.setMessage(getResources().getText(R.string.net_msg));
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);
            mDialog.show();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<XmlPullParser> loader, XmlPullParser xml_parser) {
            // Guards against handling a second delivery of the same result.
            if (mCompletion) return;
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            // 結果処理
            String name = "";
            Map<String, String> responses = new HashMap<String, String>();

            // XMLデータを読み出す
            try {
                int event = xml_parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if ((event == XmlPullParser.START_TAG) && xml_parser.getName().equals("key")) {
                        name = xml_parser.nextText();
                    } else if ((event == XmlPullParser.START_TAG) && xml_parser.getName().equals("string")) {
                        responses.put(name, xml_parser.nextText());
                    }
                    event = xml_parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any status other than OK leaves the billing row without the completion flag and
            // shows the failure toast.
            if (responses.get("Status").equals("OK")) {
                // ＤＢに消費完了フラグを追加
                setBillingCompBuy(mBuyBillingId);

                Toast.makeText(getActivity(), getResources().getString(R.string.buy_content_after_ok), Toast.LENGTH_SHORT).show();
                // Re-requests the page currently shown in the WebView.
                mWebView.reload();
                // ＤＢ同期処理
                dbSync(new SyncCallbacks() {
                    // The download starts after the sync because downloadContent silently returns
                    // when the book's row is not yet in the local database.
                    @Override
                    public void onAfter(boolean result) {
                        // 書籍のダウンロード
                        downloadContent(mBuyContentKey);
                    }

                    @Override
                    public void showToast(final String msg) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            } else {
                // サーバー側エラーを画面で表示
                Toast.makeText(getActivity(), getResources().getString(R.string.buy_content_after_ng), Toast.LENGTH_SHORT).show();
            }

            mCompletion = true;
        }

        @Override
        public void onLoaderReset(Loader<XmlPullParser> loader) {
        }
    }

    // Listenerクラス定義
    private class BookPurchaseLoaderUntreatedCallbacks implements LoaderManager.LoaderCallbacks<XmlPullParser> {
        /**
         * Same request and parsing as BookPurchaseLoaderCallbacks, for a purchase retried from a
         * stored billing row.
         */
        private ProgressDialog mDialog;
        private Boolean mCompletion = false;

        @Override
        public Loader<XmlPullParser> onCreateLoader(int id, Bundle args) {
            mCompletion = false;
            DownloadXMLLoader loader = new DownloadXMLLoader(getActivity(), args);
            loader.forceLoad();

            // Network通信中表示
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle(getResources().getText(R.string.net_title));
            mDialog.setMessage(getResources().getText(R.string.net_msg));
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);
            mDialog.show();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<XmlPullParser> loader, XmlPullParser xml_parser) {
            // Same parsing as the other callbacks; only the handling of Status differs.
            if (mCompletion) return;
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            // 結果処理
            String name = "";
            Map<String, String> responses = new HashMap<String, String>();

            // XMLデータを読み出す
            try {
                int event = xml_parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if ((event == XmlPullParser.START_TAG) && xml_parser.getName().equals("key")) {
                        name = xml_parser.nextText();
                    } else if ((event == XmlPullParser.START_TAG) && xml_parser.getName().equals("string")) {
                        responses.put(name, xml_parser.nextText());
                    }
                    event = xml_parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On OK the row is marked complete and the first-run sync, postponed by the retry
            // dialog, runs now. A failure shows a toast, and the first sync does not run in this
            // session.
            if (responses.get("Status").equals("OK")) {
                // ＤＢに消費完了フラグを追加
                setBillingCompBuy(mBuyBillingId);

                Toast.makeText(getActivity(), getResources().getString(R.string.buy_content_after_ok), Toast.LENGTH_SHORT).show();

                // 初回起動時の処理
                execFirst();
            } else {
                // サーバー側エラーを画面で表示
                Toast.makeText(getActivity(), getResources().getString(R.string.buy_content_after_ng), Toast.LENGTH_SHORT).show();
            }

            // Marks the result handled so a later delivery is ignored.
            mCompletion = true;
        }

        @Override
        public void onLoaderReset(Loader<XmlPullParser> loader) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // DB処理

    // 購入履歴ＤＢ追加
    private long setBillingHistory(String token, String member_id, String content_key, String grade, String product_id) {
        // Inserts a billing-history row and returns the id given by setInsertBillingHistory; the
        // caller keeps it in mBuyBillingId.
        long billing_id;
        YubiDbManager dbManager = null;
        try {
            dbManager = new YubiDbManager(getActivity());
            // The token is stored so that a later retry can consume it again without the billing
            // flow.
            billing_id = dbManager.setInsertBillingHistory(token, member_id, content_key, grade, product_id);
        } finally {
            dbManager.close();
        }

        return billing_id;
    }

    /**
     * Marks the row's token as consumed; execBillingUntreated reads this flag as comp_token.
     */
    private void setBillingCompToken(long id) {
        YubiDbManager dbManager = null;
        try {
            dbManager = new YubiDbManager(getActivity());
            dbManager.setCompTokenBillingHistory(id);
        } finally {
            dbManager.close();
        }
    }

    /**
     * Marks the row's server purchase as done; execBillingUntreated reads this flag as comp_buy.
     */
    private void setBillingCompBuy(long id) {
        YubiDbManager dbManager = null;
        try {
            dbManager = new YubiDbManager(getActivity());
            dbManager.setCompBuyBillingHistory(id);
        } finally {
            dbManager.close();
        }
    }

    // 未処理の購入履歴取得
    private YubiDbOpenHelper.db_billing_history getBillingUntreated() {
        // Holds the row returned by getUntreatedBuyBillingHistory, or null when there is none;
        // onResume goes straight to execFirst on null.
        YubiDbOpenHelper.db_billing_history row;
        YubiDbManager dbManager = null;
        try {
            dbManager = new YubiDbManager(getActivity());
            row = dbManager.getUntreatedBuyBillingHistory();
        } finally {
            dbManager.close();
        }
        return row;
    }

    /**
     * Offers a retry of an unfinished purchase. Yes retries it; No or cancelling with Back or
     * outside the dialog runs the first sync instead.
     */
    private void showDialogBillingUntreated(final YubiDbOpenHelper.db_billing_history row) {
        // ダイアログビルダーの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // タイトル出力
        builder.setTitle(R.string.buy_retry_dialog_title);
        // はいボタン処理
        builder.setMessage(R.string.buy_retry_dialog_msg)
                // キャンセルできる
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    // On Yes the first sync is delayed until the retried purchase succeeds in
                    // BookPurchaseLoaderUntreatedCallbacks.
                    public void onClick(DialogInterface dialog, int id) {
                        execBillingUntreated(row);
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        execFirst();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        execFirst();
                    }
                })
                .show();
    }

    // 未処理データの処理
    private void execBillingUntreated(final YubiDbOpenHelper.db_billing_history row) {
        // Stored so BookPurchaseLoaderUntreatedCallbacks marks this row when the server accepts
        // the purchase.
        mBuyBillingId = row._id;

        // Chooses the step to resume from the flags. Both 0 means the token was never consumed, so
        // it is consumed first; comp_token 1 with comp_buy 0 goes straight to the server. Any
        // other combination does nothing, and execFirst is not called.
        if ((row.comp_token == 0) && (row.comp_buy == 0)) {
            // トークンの消費
            mBillingHelper.billingConsume(row.token, new BillingHelper.OnConsumeItemListener() {
                // A successful consume marks the token before the server call, so a failure after
                // this point resumes in the second branch next time.
                @Override
                public void onOKListener() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ＤＢに消費したトークンを追加
                            setBillingCompToken(mBuyBillingId);
                            // サーバーで購入処理
                            Bundle args = new Bundle();
                            args.putString("url", ServerUrl.getUrl("/api/bookPurchase.html"));
                            Bundle params = new Bundle();
                            params.putString("member_id", row.member_id);
                            params.putString("content_key", row.content_key);
                            params.putString("grade", row.grade);
                            params.putString("product_id", row.product_id);
                            args.putBundle("param", params);
                            getLoaderManager().restartLoader(LOADER_ID_BOOKPURCHASE_UNTREATED, args, new BookPurchaseLoaderUntreatedCallbacks());
                        }
                    });
                }

                @Override
                public void onNGListener() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.billing_buyerror), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else if ((row.comp_token == 1) && (row.comp_buy == 0)) {
            // サーバーで購入処理
            Bundle args = new Bundle();
            // The request takes member, key, grade and product id from the stored row rather than
            // from the mBuy fields, which start as empty strings in a new fragment.
            args.putString("url", ServerUrl.getUrl("/api/bookPurchase.html"));
            Bundle params = new Bundle();
            params.putString("member_id", row.member_id);
            params.putString("content_key", row.content_key);
            params.putString("grade", row.grade);
            params.putString("product_id", row.product_id);
            args.putBundle("param", params);
            // Uses its own loader id and callbacks, so success leads to execFirst rather than to a
            // download.
            getLoaderManager().restartLoader(LOADER_ID_BOOKPURCHASE_UNTREATED, args, new BookPurchaseLoaderUntreatedCallbacks());
        }
    }
}
