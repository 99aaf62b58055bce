/*
 * Favorites edit screen for one content book, opened with a "content_book_id" argument.
 * onActivityCreated reads the favorite sounds from YubiDbManager, fetches the matching words from
 * the book's content database and lists them in favorites order. Tapping a delete icon asks for
 * confirmation, then removes the row from the adapter and the favorite from the database. Tapping
 * elsewhere on a row jumps MainActivity to the word's page and pops both this screen and the
 * favorites list beneath it; select_pos carries the tapped row from the click to the dialog
 * callback.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

public class YubiFavoritesEditFragment extends Fragment implements
		AdapterView.OnItemClickListener, actionMenuFavoritesListenerInterface {

	private ContentWordListAdapter pfadapter;
	private int select_pos;

	private ContentWordListDatas mListdatas_fl = null;
	private YubiDbOpenHelper.db_content_book cb_info = null;
	private int m_content_book_id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorites_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getInt returns 0 when the argument is missing.
		m_content_book_id = getArguments().getInt("content_book_id");
		
		// コンテンツ情報の取得
		cb_info = ContentBook.getContent(getActivity(), m_content_book_id);

		// DBからお気に入り一覧を取得する
		YubiDbManager videb = null;
		List<YubiDbOpenHelper.db_content_favorites> fl = null;
		try{
			videb= new YubiDbManager(getActivity());
			fl = videb.getContentFavoritesListByContentBookId(m_content_book_id);
		} finally {
			// Closed in finally so the database is released even if the query throws.
			videb.close();
		}
		// Sound keys of the favorites, used as the lookup keys into the content database.
		final String[] sounds = new String[fl.size()];
		for(int i=0;i<fl.size();i++){
			sounds[i] = fl.get(i).sound;
		}
		// データベースから該当ワードを取得する
		YubiDbContentManager vcdb = null;
		List<YubiDbContentManager.db_word> wl = null;
		try{
			// コンテンツデータベース取得
			vcdb = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
			wl = vcdb.getWordArrayListByArraySound(sounds);
		} finally {
			vcdb.close();
		}

		// With no favorites, no adapter is set, pfadapter stays null and the list stays empty.
		if (fl.size() > 0) {
			if (mListdatas_fl == null) {
				mListdatas_fl = new ContentWordListDatas(
						new ArrayList<ContentWordListData>());
			}
			// The holder outlives the view, so clearing it keeps a rebuilt view from repeating
			// rows.
			mListdatas_fl.getList().clear();

			// The outer loop keeps favorites order; a favorite with no matching word is skipped,
			// and every matching word is added.
			for(int i=0;i<fl.size();i++){
				for(int k=0;k<wl.size();k++){
					if(fl.get(i).sound.equals(wl.get(k).sound)){
						// Passes 2 where the list screen passes 1 for the same fields.
						mListdatas_fl
							.getList()
							.add(new ContentWordListData(wl.get(k).sound, wl.get(k).japanese,
									wl.get(k).alien, wl.get(k).ruby, wl.get(k).page, 2));
					}
				}
			}

			// リストビュー作成
			pfadapter = new ContentWordListAdapter(getActivity(), 0,
					mListdatas_fl.getList());
			// Looked up within this fragment's own view.
			ListView listview = (ListView) getView().findViewById(
					R.id.fragment_favorites_list_listview);
			listview.setAdapter(pfadapter);
			listview.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Kept in a field because the dialog's button handler reads it later.
		select_pos = position;

		// 選択位置より該当データを取得
		ContentWordListData data = pfadapter.getItem(select_pos);

		Log.v("info", "id_str:" + String.valueOf(view.getId()));

		// The branch depends on the id of the clicked view; imagePreview does nothing on this
		// screen.
		switch (view.getId()) {
		case R.id.imagePreview:
			break;
		case R.id.imageDelete:
			// 削除アラートダイアログ表示
			showDeleteDialog();
			break;
		default:
			// リストタップ時は音声詳細画面へ遷移
			((MainActivity) getActivity()).setContentSelectPage(data.getPage());
			// お気に入り編集画面を戻す
			FragmentManager fm = getFragmentManager();
			// Two pops: the first removes this edit screen, the second removes the favorites list
			// it was opened from.
			fm.popBackStack();
			// お気に入り一覧画面を戻る
			fm.popBackStack();
			break;
		}

	}

	public void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set the dialog title
		builder.setTitle(R.string.alert_dialog_title_content_favorites_delete)
		// Set the dialog message
				.setMessage(
						R.string.alert_dialog_message_content_favorites_delete)
				// Set the action buttons
				.setPositiveButton(
						R.string.alert_dialog_button2_content_favorites_delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// データベースから削除　＞　ダイアログ上から削除
								ContentWordListData cwData = pfadapter.getItem(select_pos);
								// Removing from the adapter updates the list at once; the database
								// row is then deleted by book id and sound.
								pfadapter.remove(cwData);
								deleteFavoritesList(cwData.getSound());
							}
						})
				.setNeutralButton(
						R.string.alert_dialog_button1_content_favorites_delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.cancel();
							}
						});

		// false指定でバックボタンとタッチアウトを無効にする
		builder.setCancelable(false);
		// Create the AlertDialog object
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private final void deleteFavoritesList(String sound) {
		// DBから削除する
		YubiDbManager videb = null;
		try{
			videb= new YubiDbManager(getActivity());
			videb.setDeleteContentFavoritesList(m_content_book_id, sound);
		} finally {
			videb.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the return item, so the edit action is not offered here.
		String[] cmd = { "menu_favorites_list_return" };
		((MainActivity) getActivity()).setActionbarMenuItems(cmd);

		// アクションバー表示
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setHomeButtonEnabled(false);

		// アクションバー表示
		actionBar.show();

		((MainActivity) getActivity())
				.setTitle(R.string.content_footer_menu03);

		// ドロワーを閉じた状態でロック
		((MainActivity) getActivity())
				.setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void actionMenuFavoritesReturn() {
		// 前の画面を戻る
		getFragmentManager().popBackStack();
	}

	/**
	 * Empty because this screen is already the edit screen.
	 */
	@Override
	public void actionMenuFavoritesEdit() {

	}

}
