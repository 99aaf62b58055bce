/*
 * Shows the FAQ page in the inherited web view, or the offline page when there is no network, and
 * sets the help screen's action-bar items and drawer title.
 */
package com.syrefen.a001;

import android.os.Bundle;

/**
 * Main Menu Helpを表示するFragment
 */
public class MainMenuHelpFragment extends WebViewFragment {
	/** メインメニューのメニューリストのID(インデックス)(Help) */
	
	private static final int MENU_INDEX = MainActivity.MENU_INDEX_HELP;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cookies are set before either page loads.
		setMemberCookies();

		if (!AppUtility.isNetWork(mContext)) {
			mWebView.loadUrl(ServerUrl.getUrlOffline(mContext));
		} else {

			mWebView.loadUrl(ServerUrl.getUrl("/faq.html"));

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// メニューセット
		String[] actionBarItemList = { "dummy" };

		((MainActivity) getActivity()).setActionbarMenuItems(actionBarItemList);

		String[] mTitle = ((MainActivity) getActivity()).getMPlanetTitles();
		// The title comes from the drawer labels at the help index, so it matches the help row.
		getActivity().setTitle(mTitle[MENU_INDEX]);
	}

}
