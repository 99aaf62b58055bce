/*
 * Shows InformationFragment's screen, but keeps the title that was in place before it resumed.
 */
package com.syrefen.a001;

/**
 * お知らせ（プッシュ通知）画面：InformationFragmentの画面を、MainActivity.setNotificationが付けたタイトルのまま表示する
 */
public class NotificationFragment extends InformationFragment {

	@Override
	public void onResume() {
		// The title is read before super.onResume runs and set again afterwards, so any title set
		// during it is replaced.
		CharSequence title = getActivity().getActionBar().getTitle();
		super.onResume();
		getActivity().setTitle(title);
	}
}
