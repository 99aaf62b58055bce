/*
 * Lists the kana headings of a content book's index as plain text rows, and opens
 * IndexListDetailFragment for a tapped heading. onActivityCreated reads the "content_book_id"
 * argument and then calls setList. setList loads the index rows from the content database, shows
 * each row's kana through an ArrayAdapter, installs the click listener and sends one analytics
 * screen event. The list mIndexList is shared by setList and the click listener. Adapter positions
 * line up with it because the kana array is built from it in the same order.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

//=================================================
// Fragment 50音一覧
//=================================================
public class IndexListFragment
	extends ListFragment
	implements actionMenuIndexListListenerInterface
{
	private int m_content_book_id;				// コンテンツブック主キー
	/**
	 * Kept after setList so the click listener can turn a row position back into that row's idx
	 * and kana.
	 */
	private List<YubiDbContentManager.db_japanese> mIndexList;		// 50音索引リスト

	//-----------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get arguments
		m_content_book_id = getArguments().getInt("content_book_id");

		// 一覧表を作る
		setList();
	}

	//-----------------------------------------------------------
	// Fragment再開時の処理
	//-----------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();

		String[] menu_keys = {"menu_index_list_return"};
		((MainActivity)getActivity()).setActionbarMenuItems(menu_keys);

		// 自動アップボタンの無効化と戻るボタンの表示
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();

		// タイトル設定
		((MainActivity)getActivity()).setTitle(R.string.content_footer_menu02);

		// ドロワーを閉じた状態でロックする
		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	//-----------------------------------------------------------
	// 一覧表の作成
	//-----------------------------------------------------------
	private void setList() {
		// get ContentBook Object
		YubiDbOpenHelper.db_content_book cb_info = ContentBook.getContent(getActivity(), m_content_book_id);

		// db open
		YubiDbContentManager yubiDb = null;
		try {
			// The manager is closed in finally, so the database is released even if getIndexList
			// throws.
			yubiDb = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
			mIndexList = yubiDb.getIndexList();		// 日本語索引一覧
		}
		finally {
			yubiDb.close();
		}

		// カナ一覧
		List<String> k_list = new ArrayList<String>();
		// One string per index row in the same order, so position i in the adapter is
		// mIndexList.get(i).
		for(YubiDbContentManager.db_japanese item: mIndexList) {
			k_list.add(item.kana);
		}
		String s[] = k_list.toArray(new String[0]);

		// ListViewのAdapterとArrayListの関連付け
		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, s);
		// Setting the adapter through ListFragment also creates the list view used by getListView
		// below.
		setListAdapter(arrayadapter);

		// リスト表示時のクリックイベント
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both idx and kana are read from the same position and handed to the detail
				// screen as arguments.
				showIndexListDetailFragment(mIndexList.get(position).idx, mIndexList.get(position).kana);
			}
		});

		// GA送信
		sendGoogleAnalytics(cb_info.content_key);
	}

	//-----------------------------------------------------------
	/** GoogleAnalyticsパラメータ送信 */
	//-----------------------------------------------------------
	private void sendGoogleAnalytics(String key) {
		// Sends a screen-view event only; the description is content_key + delimiter + index
		// screen name.
		String desc = key + getString(R.string.ga_screen_delimiter) + getString(R.string.ga_screen_syrefen_index);
		YubiApplication application = (YubiApplication) getActivity().getApplication();
		application.sendGoogleAnalytics(desc);
	}

	//-----------------------------------------------------------
	/** ２列目画面の表示 */
	//-----------------------------------------------------------
	private void showIndexListDetailFragment(int idx, String kana) {
		// The argument keys must match those read in IndexListDetailFragment.onActivityCreated:
		// "content_book_id", "idx" and "kana".
		Fragment fragment = new IndexListDetailFragment();
		Bundle args = new Bundle();
		args.putInt("content_book_id", this.m_content_book_id);
		args.putInt("idx", idx);
		args.putString("kana", kana);
		fragment.setArguments(args);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The detail replaces this list in content_frame. Because the transaction is added to the
		// back stack, one popBackStack returns to this list.
		ft.replace(R.id.content_frame, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	//-----------------------------------------------------------
	// 一覧画面に戻る
	//-----------------------------------------------------------
	@Override
	public void actionMenuIndexListReturn() {
		FragmentManager fm = getFragmentManager();
		// Pops one back-stack entry, leaving the index list.
		fm.popBackStack();
	}
}
