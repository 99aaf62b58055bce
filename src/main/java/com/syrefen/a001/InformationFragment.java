/*
 * WebView screen that sets member cookies, then loads an offline page when there is no network or
 * the server's push page otherwise. On resume it sets the action bar menu and takes its title from
 * the activity's title array at the information index.
 */
package com.syrefen.a001;

import android.os.Bundle;

public class InformationFragment extends WebViewFragment {

	private static final int MENU_INDEX = MainActivity.MENU_INDEX_INFORMATION;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setMemberCookies();

		if (!AppUtility.isNetWork(mContext)) {
			// オフライン
			mWebView.loadUrl(ServerUrl.getUrlOffline(mContext));
		} else {
			// オンライン
			mWebView.loadUrl(ServerUrl.getUrl("/push.html"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// メニュー設定
		String[] menuItemTags = { "dummy" };
		((MainActivity)getActivity()).setActionbarMenuItems(menuItemTags);

		String[] menuItemTitls = ((MainActivity)getActivity()).getMPlanetTitles();
		getActivity().setTitle(menuItemTitls[MENU_INDEX]);
	}
}
