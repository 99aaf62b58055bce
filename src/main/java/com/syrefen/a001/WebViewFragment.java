/*
 * Base fragment that hosts a WebView for server pages. onCreateView binds the WebView with
 * ButterKnife. onActivityCreated then clears the action bar menu, installs the client, enables
 * JavaScript with the "Android" bridge and starts cookie syncing. The client loads an offline page
 * in place of navigation when there is no network, sets a wide viewport on each page, and syncs
 * cookies after each load before calling the overridable onPageFinished hook. setMemberCookies
 * writes the same auth_member_id and terminal_lang cookies for the server domain that SyncFragment
 * sends with its HTTP requests.
 */
package com.syrefen.a001;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

public class WebViewFragment extends Fragment {
    /**
     * Page scripts reach WebAppInterface under this name, for example
     * window.Android.showToast("hi").
     */
    protected static final String mJavascriptInterfaceName = "Android";

    @BindView(R.id.webView)
    protected WebView mWebView;

    /**
     * Set in onActivityCreated; WebAppInterface has its own mContext field, which hides this one
     * inside that class.
     */
    protected Context mContext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity must be a MainActivity, because of the cast below.
        mContext = getActivity();

        // アクションバーにメニューを表示する
        String[] arrMenu = {};

        ((MainActivity) mContext).setActionbarMenuItems(arrMenu);

        setWebViewClient();
        setWebViewSettings();

        setCookieManeger();
    }

    //WebViewクライアントを設定
    protected void setWebViewClient() {
        // WebViewクライアントを設定
        mWebView.setWebViewClient(new WebViewClient() {
            //オフライン時はオフライン用ページを表示
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the requested URL and loads the offline page instead;
                // returning false lets the WebView load the URL normally.
                if(!AppUtility.isNetWork(getActivity())) {
                    mWebView.loadUrl(ServerUrl.getUrlOffline(mContext));

                    return true;
                }

                return false;
            }

            //onPageStarted
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // These settings are applied again at the start of every page, so the page fits
                // the screen width.
                view.setVerticalScrollbarOverlay(true);
                WebSettings settings = view.getSettings();
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Cookies are flushed after each load, so cookies set by the page are kept.
                CookieSyncManager.getInstance().sync();
                WebViewFragment.this.onPageFinished(url);
            }
        });
    }

    //ページ読み込み完了時（サブクラスで使う）
    protected void onPageFinished(String url) {
    }

    /**
     * Hands the URL to an external app through ACTION_VIEW; startActivity throws if no app can
     * handle it.
     */
    public void showBrowser(String pUrl) {
        Uri uri = Uri.parse(pUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    //Javascriptの設定
    protected void setWebViewSettings() {
        WebSettings settings = mWebView.getSettings();

        // JavaScriptを有効にする
        settings.setJavaScriptEnabled(true);
        // Only the methods annotated with @JavascriptInterface are visible to page scripts.
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), mJavascriptInterfaceName);
    }

    //cookieに会員IDと言語設定をセット
    protected void setMemberCookies() {
        // cookieに、会員IDをセット
        CookieManager.getInstance().setCookie(ServerUrl.getDomain(),
                "auth_member_id=" + Member.getID(getActivity()));

        // cookieに、言語設定をセット
        CookieManager.getInstance().setCookie(ServerUrl.getDomain(),
                "terminal_lang=" + Lang.getTerminalLang());

        CookieSyncManager.getInstance().sync();
    }

    //クッキーの同期を開始
    protected void setCookieManeger() {
        // createInstance must run before any getInstance call; setMemberCookies and onPageFinished
        // depend on this having happened.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        CookieSyncManager.getInstance().sync();
    };

    /**
     * The WebView calls these methods on its JavaScript bridge thread, not on the main thread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void showBrowser(String url) {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }

        @JavascriptInterface
        public void close() {
        }
    }
}
