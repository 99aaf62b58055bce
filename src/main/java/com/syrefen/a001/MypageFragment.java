/*
 * Shows the member page in the shared WebView. When offline, it loads the offline page; otherwise
 * it loads the loadurl argument or, when none is given, the my-page URL. After each page load, it
 * copies a non-empty auth_member_id cookie into the member_id preference.
 */
package com.syrefen.a001;

import android.os.Bundle;
import android.webkit.CookieManager;

/**
 * マイページを表示するFragment
 */
public class MypageFragment extends WebViewFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setMemberCookies();

		if (!AppUtility.isNetWork(mContext)) {
			mWebView.loadUrl(ServerUrl.getUrlOffline(mContext));
		} else {
			// A missing argument bundle and a missing key both become "", which selects the
			// default URL below.
			String url = getArguments() == null ? "" : getArguments().getString("loadurl", "");
			mWebView.loadUrl(url.equals("") ? ServerUrl.getUrl(ServerUrl.URL_MYPAGE) : url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// メニューセット
		String[] actionBarItemList = { "dummy" };
		((MainActivity) getActivity()).setActionbarMenuItems(actionBarItemList);

		String[] mTitle = ((MainActivity) getActivity()).getMPlanetTitles();
		// The title comes from the drawer's title list at the my-page index.
		getActivity().setTitle(mTitle[MainActivity.MENU_INDEX_MY_PAGE]);
	}

	/**
	 * ログイン・会員登録ページがcookieに残した会員IDを保存する
	 */
	@Override
	protected void onPageFinished(String url) {
		String cookies = CookieManager.getInstance().getCookie(ServerUrl.getDomain());
		if (cookies == null) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			// The limit of 2 keeps any '=' inside the value; for example, "auth_member_id=a=b"
			// gives the value "a=b".
			String[] pair = cookie.trim().split("=", 2);
			// An empty value is not saved, so any member ID stored earlier is kept.
			if (pair.length == 2 && pair[0].equals("auth_member_id") && !pair[1].equals("")) {
				AppPreferences.putString(getActivity(), "member_id", pair[1]);
			}
		}
	}
}
