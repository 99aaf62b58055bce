/*
 * Shows the words filed under one kana index entry of a content book as a list, and sends the user
 * back to the content page of a tapped word. The arguments "content_book_id", "idx" and "kana"
 * must be set before onActivityCreated runs. That method reads the entry's words and the page map
 * from the content database and builds the rows and adapter. onResume then sets up the action bar
 * and shows a dialog when no rows exist. A tap plays the word's sound or records the page and
 * sound and pops two back-stack entries; the return menu item and the back key both clear the
 * stored sound and pop one.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//=================================================
// Fragment 50音詳細一覧
//=================================================
public class IndexListDetailFragment
	extends Fragment
	implements
		AdapterView.OnItemClickListener,
		actionMenuFavoritesListenerInterface,
		actionMenuIndexListListenerInterface,
		BackPressedListener
{
	private int m_idx;							// 50音索引主キー
	private int m_content_book_id;				// コンテンツ指さしDB主キー
	private String m_kana;						// カナ表記
	/**
	 * Set in onActivityCreated; its lang and content_key open the content database, pick the sound
	 * file in onItemClick and build the analytics description.
	 */
	private YubiDbOpenHelper.db_content_book cb_info = null;		// コンテンツブックDBオブジェクト
	private IndexListDetailAdapter mAdapter;	// Adapter
	private IndexListDetailDatas   mListdatas = null;
	/**
	 * Keyed by page number as a string; only the keys are read, parsed back to int and compared
	 * with each word's page. The empty map is replaced by the database result in
	 * onActivityCreated.
	 */
	private Map<String, String>    real_page_map_list = new HashMap<String, String>();
	/**
	 * Passed to both database queries below, so the word list and the page map are read with the
	 * same missing-page list.
	 */
	private List<Integer> not_exist_page_no_list;					// 存在しないページ番号リスト

	//-----------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_index_list_detail, container, false);
		return view;
	}

	//-----------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get arguments
		m_content_book_id = getArguments().getInt("content_book_id");
		// Filled by showIndexListDetailFragment in IndexListFragment and IndexSearchFragment,
		// which both put these three keys.
		m_idx = getArguments().getInt("idx");
		m_kana = getArguments().getString("kana");

		// db open
		YubiDbContentManager yubiDb = null;
		List<YubiDbContentManager.db_word> db_word_list = null;

		// get ContentBook Object
		not_exist_page_no_list = ContentBook.getNotExistPageNoList(getActivity(), m_content_book_id);
		// Must run before the database is opened, because the manager needs cb_info.lang and
		// cb_info.content_key.
		cb_info = ContentBook.getContent(getActivity(), m_content_book_id);

		// db open
		try {
			// Each query opens its own manager and closes it in finally, so the database is
			// released even if the query throws.
			yubiDb = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
			db_word_list = yubiDb.getIndexListDetail(m_idx, not_exist_page_no_list);
		}
		finally {
			yubiDb.close();
		}

		// 実際のページターゲットを拾ってくる
		try {
			yubiDb = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
			// Used below as the set of pages a word may point to.
			real_page_map_list = yubiDb.getPageMapList(not_exist_page_no_list);

		}
		finally {
			yubiDb.close();
		}

		// With no words, no adapter is created and mAdapter stays null, so onResume shows the
		// keyword-miss dialog instead of a list.
		if (db_word_list.size() > 0) {
			// An existing list is cleared rather than appended to, so running onActivityCreated
			// again does not duplicate rows.
			if (mListdatas == null) {
				mListdatas = new IndexListDetailDatas(new ArrayList<IndexListDetailData>());
			}
			else {
				mListdatas.getList().clear();
			}

			for (YubiDbContentManager.db_word db_word : db_word_list) {
				// 存在するページのみ対象とする
				if (real_page_map_list.size() > 0) {
					for (Map.Entry<String, String> target_item : real_page_map_list.entrySet()) {
						// The keys are unique strings, so a word normally matches at most one
						// entry. A non-numeric key makes parseInt throw NumberFormatException.
						if (Integer.parseInt(target_item.getKey()) == db_word.page) {
							mListdatas.getList().add(
								new IndexListDetailData(
									db_word.page,
									db_word.sound,
									db_word.japanese,
									db_word.alien,
									db_word.ruby,
									db_word.kana
								)
							);
						}
					}
				}
				else {
					mListdatas.getList().add(
						new IndexListDetailData(
							db_word.page,
							db_word.sound,
							db_word.japanese,
							db_word.alien,
							db_word.ruby,
							db_word.kana
						)
					);
				}
			}

			// The adapter is built over the same list object held by mListdatas, so adapter
			// positions match list indexes in onItemClick.
			mAdapter = new IndexListDetailAdapter(getActivity(), 0, mListdatas.getList());
			// getView() is non-null here because onCreateView has already returned the inflated
			// layout.
			ListView lv = (ListView)getView().findViewById(R.id.fragment_index_list_listview);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
		}
	}

	//-----------------------------------------------------------
	// Fragment再開時の処理
	//-----------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// Only the return item is shown; its action arrives through actionMenuIndexListReturn.
		String[] menu_keys = {"menu_index_list_return"};
		((MainActivity)getActivity()).setActionbarMenuItems(menu_keys);

		// 自動アップボタンの無効化と戻るボタンの表示
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();

		// タイトル設定
		((MainActivity)getActivity()).setTitle((String)getResources().getText(R.string.content_footer_menu02) + "(" + m_kana + ")");

		// ドロワーを閉じた状態でロックする
		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Covers both no adapter (no words found) and an adapter whose rows were all filtered out
		// by the page map.
		if(mAdapter == null || mAdapter.isEmpty() ){
			showErrorDialog(R.string.map_keyword_miss);
		}
	}

	//-----------------------------------------------------------
	/** アイテム選択時の処理 */
	//-----------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position indexes the adapter's list, which is mListdatas' list.
		IndexListDetailData sltItem = mAdapter.getItem(position);
		String label = sltItem.getJapanese() + " " + sltItem.getAlien();

		// The clicked view's id decides the action: imagePreview plays the sound, and any other id
		// jumps to the word's page.
		if (v.getId() == R.id.imagePreview) {
			// 索引詳細 サウンド処理 ---------------------------------------
			// サウンド再生
			YubiMediaPlayer.play(
					getActivity(),
					cb_info.lang,
					cb_info.content_key,
					sltItem.getSound() + ".dat",
					new YubiMediaPlayer.YubiMediaPlayerCallbascks() {
						@Override
						public void onError() {
							// 何もしない
						}
					}
			);
			// The label sent with both events is the Japanese and foreign text joined by a space.
			sendGoogleAnalytics(getString(R.string.ga_event_sound_out), label);	// サウンドアウト
		}
		else {
			// 該当ページ処理 ---------------------------------------
			// 表示ページの設定
			((MainActivity)getActivity()).setContentSelectPage(sltItem.getPage());

			// 再生用音声ファイルの取り込み
			showSyrefenFragment(sltItem.getSound());
			// The page is set on MainActivity before the back stack is popped, so it is in place
			// when the earlier screen reappears.
			sendGoogleAnalytics(getString(R.string.ga_event_word_link), label);	// ページ遷移
		}
	}

	/** GoogleAnalyticsパラメータ送信 */
	private void sendGoogleAnalytics(String action, String label) {
		// The description is content_key, then the screen delimiter, then the index screen name,
		// the same form IndexListFragment sends.
		String desc = cb_info.content_key + getString(R.string.ga_screen_delimiter) + getString(R.string.ga_screen_syrefen_index);
		YubiApplication application = (YubiApplication) getActivity().getApplication();
		// Both callers in this class pass a non-null action, so they take the event branch.
		if(action == null ) {
			application.sendGoogleAnalytics(desc);
		} else {
			application.sendGoogleAnalytics(desc, getString(R.string.ga_event_category_tap), action, label);
		}
	}

	//エラーダイアログの表示
	public void showErrorDialog(){
		// Pressing OK finishes the host activity, closing the whole screen rather than popping
		// this fragment. The dialog cannot be cancelled.
		new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getText(R.string.main_dlg_title))
		.setMessage(getResources().getText(R.string.main_dlg_message))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		})
		.setCancelable(false)
		.show();
	}

	/**
	 * エラーダイアログ．
	 *
	 * @param resId
	 *            メッセージのリソースID
	 */
	private void showErrorDialog(int resId) {

		// The only button goes back to the index list through actionMenuIndexListReturn, because
		// this dialog appears when the entry has no displayable rows.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// set dialog message
		alertDialogBuilder.setMessage(resId).setCancelable(false);
		alertDialogBuilder.setNegativeButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
							// Popping the back stack first and then cancelling leaves no dialog on
							// screen after the return.
							actionMenuIndexListReturn();
							dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	//-----------------------------------------------------------
	/**
	 * 指さしFragmentを表示
	 *
	 */
	//-----------------------------------------------------------
	private void showSyrefenFragment(String sound) {
		// SharedPreferencesに再生対象のサウンドを保存する
		AppPreferences.putString(getActivity(), "sound", sound);

		// ２つ前の選択履歴にジャンプする
		FragmentManager fm = getFragmentManager();
		// Two pops remove the transaction that showed this fragment and the one before it, landing
		// two screens back. Both pops are queued on the FragmentManager, and the "sound"
		// preference is written before them.
		fm.popBackStack();
		fm.popBackStack();
	}

	//-----------------------------------------------------------
	/** 一覧画面に戻る */
	//-----------------------------------------------------------
	@Override
	public void actionMenuIndexListReturn() {
		// SharedPreferencesの値をクリアする（詳細画面から指さし→一覧に行ってから、戻るを押した場合と同じように）
		AppPreferences.putString(getActivity(), "sound", "");

		FragmentManager fm = getFragmentManager();
		// Unlike showSyrefenFragment, only one entry is popped, returning to the list that opened
		// this fragment.
		fm.popBackStack();
	}

	//-----------------------------------------------------------
	// お気に入り一覧に戻る
	//-----------------------------------------------------------
	@Override
	public void actionMenuFavoritesReturn() {
    }

	//-----------------------------------------------------------
	// お気に入り編集
	//-----------------------------------------------------------
	@Override
	public void actionMenuFavoritesEdit() {
	}

	//-----------------------------------------------------------
	// バックキー押下時の処理
	//-----------------------------------------------------------
	@Override
	public boolean onBackPressed() {
		// The back key takes the same path as the return menu item, clearing "sound" and popping
		// once, and always reports true.
		actionMenuIndexListReturn();
		return(true);
	}
}
