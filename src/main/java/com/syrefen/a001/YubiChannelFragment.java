/*
 * Shows the channel page in the inherited web view with zoom controls, or an offline page when no
 * network is found, and on resume sets the action bar menu and the channel title.
 */
package com.syrefen.a001;

import android.os.Bundle;

public class YubiChannelFragment extends WebViewFragment {
    private static final String PAGE = "channel";
    /**
     * Index into MainActivity's title array that picks the action bar title in onResume.
     */
    private static final int MENU_INDEX = MainActivity.MENU_INDEX_CHANNEL;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWebView.getSettings().setBuiltInZoomControls(true);

        // ネットワーク接続チェック
        if(!AppUtility.isNetWork(mContext)) {
            mWebView.loadUrl(ServerUrl.getUrlOffline(this.mContext));
        }
        else {
            mWebView.loadUrl(ServerUrl.getUrlWith(PAGE, this.getActivity()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* actionbarのメニュー表示を切り替え */
        String actionbarMenu[] = {"dummy"};

        ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);

        /* actionbarの表示を変更 */
        String[] titles = ((MainActivity) getActivity()).getMPlanetTitles();
        // actionbarの表示文字列をセットする
        getActivity().setTitle(titles[MENU_INDEX]);
    }

}
