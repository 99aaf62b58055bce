/*
 * Favorites list for one content book, opened with a "content_book_id" argument. On creation it
 * loads favorite sounds from YubiDbManager, matches them to words in the book's content database,
 * fills the list and reports a screen view to Google Analytics. A row tap plays the word's sound,
 * shows its sound key, or jumps MainActivity to the word's page and pops back; play and jump taps
 * are reported with a label of the Japanese and alien text. The edit menu action pushes
 * YubiFavoritesEditFragment for the same book onto the back stack.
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
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

public class YubiFavoritesListFragment extends Fragment implements AdapterView.OnItemClickListener, actionMenuFavoritesListenerInterface{

	private ContentWordListAdapter pfadapter;
	
	private ContentWordListDatas mListdatas_fl = null;
	private YubiDbOpenHelper.db_content_book cb_info = null;
	private int m_content_book_id;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorites_list, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// お気に入り一覧画面表示
		m_content_book_id =  getArguments().getInt("content_book_id");
		
		// コンテンツ情報の取得
		cb_info = ContentBook.getContent(getActivity(), m_content_book_id);
		
		((MainActivity)getActivity()).setActionbarMenuItems(new String[] { "menu_favorites_list_edit" });
		
		// アクションバー表示
		ActionBar actionBar = getActivity().getActionBar();
		// onResume runs after this and turns home-as-up off and the menu items to return plus
		// edit, so these settings last only until then.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		
		// DBからお気に入り一覧を取得する
		YubiDbManager videb = null;
		List<YubiDbOpenHelper.db_content_favorites> fl = null;
		try{
			videb= new YubiDbManager(getActivity());
			fl = videb.getContentFavoritesListByContentBookId(m_content_book_id);
		} finally {
			videb.close();
		}
		
		// Sound keys of the favorites, used to query the content database in one call.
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

		
		// With no favorites, no adapter is set and pfadapter stays null.
		if(fl.size() > 0){
			if(mListdatas_fl ==null) mListdatas_fl =  new ContentWordListDatas(new ArrayList<ContentWordListData>());
			// Cleared so a rebuilt view does not repeat rows kept in the surviving holder.
			mListdatas_fl.getList().clear();
			
			// Favorites order is kept; favorites with no matching word are skipped.
			for(int i=0;i<fl.size();i++){
				for(int k=0;k<wl.size();k++){
					if(fl.get(i).sound.equals(wl.get(k).sound)){
						mListdatas_fl.getList().add(
								new ContentWordListData(
										wl.get(k).sound, 
										wl.get(k).japanese, 
										wl.get(k).alien, 
										wl.get(k).ruby, 
										wl.get(k).page,
										1
								));
					}
					
				}
			}
			
			
			
			//リストビュー作成
			pfadapter = new ContentWordListAdapter(getActivity(), 0, mListdatas_fl.getList());
		    // Looked up from the activity's whole view hierarchy, where this fragment's layout is
		    // attached by this point.
		    ListView listview = (ListView) getActivity().findViewById(R.id.fragment_favorites_list_listview);
		    listview.setAdapter(pfadapter);
		    listview.setOnItemClickListener(this);
		}
		
		// お気に入り画面表示のGoogle Analyticsアクセス解析
	    sendGoogleAnalytics(null, null);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// 選択位置より該当データを取得
		ContentWordListData data = pfadapter.getItem(position);
		// Google Analytics送信用のラベル
		String label = data.getContentJapanese() + " " + data.getContentAlien();
		
		Log.v("info", "id_str:" + String.valueOf(view.getId()));
		
		switch (view.getId()) {
		// The file name is the sound key plus ".dat", so "w01" becomes "w01.dat".
		case R.id.imagePreview:
			// 単語音声ファイル再生
			YubiMediaPlayer.play( getActivity()
							, cb_info.lang
							, cb_info.content_key
							, data.getSound()+ ".dat"
							, new YubiMediaPlayer.YubiMediaPlayerCallbascks() {
								// Playback errors are ignored.
								@Override
								public void onError() {										
								}
							});
			sendGoogleAnalytics(getString(R.string.ga_event_sound_out), label);
			break;
		case R.id.imageDelete:
			// Only shows the sound key; nothing is deleted from this screen.
			Toast.makeText(getActivity(), data.getSound() , Toast.LENGTH_SHORT).show();
			break;
		default:
			// リストタップ時は音声詳細画面へ遷移
			((MainActivity) getActivity()).setContentSelectPage(data.getPage());
			
			// 前の画面を戻る
			getFragmentManager().popBackStack();
			// popBackStack runs later, so the fragment is still attached when getString is called
			// here.
			sendGoogleAnalytics(getString(R.string.ga_event_word_link), label);
			break;
		}
		
	}

    /**
     * A null event_action sends only the screen view; otherwise it sends an event in the tap
     * category with the given action and label. The screen name joins content_key, a delimiter and
     * the favorites screen string, so cb_info must already be loaded.
     */
    private void sendGoogleAnalytics(String event_action, String label) {
		String delimiter = getString(R.string.ga_screen_delimiter);
		String screen_name = cb_info.content_key + delimiter + getString(R.string.ga_screen_syrefen_favorites);
		YubiApplication application = (YubiApplication) getActivity().getApplication();
		if(event_action == null){
			application.sendGoogleAnalytics(screen_name);
			return;
		}
		application.sendGoogleAnalytics(screen_name, getString(R.string.ga_event_category_tap), event_action, label);
	}
	
	
	public void showErrorDialog(){
	    new AlertDialog.Builder(getActivity()).setTitle( getResources().getText(R.string.main_dlg_title) )
	                       .setMessage( getResources().getText(R.string.main_dlg_message) )
	                       .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
									// The dialog cannot be cancelled, so OK is the only way out,
									// and it finishes the hosting activity.
									public void onClick(DialogInterface dialog, int which) {
										//インスタンスを保持しているActivityのfinishを実行.
										getActivity().finish();
									}
	                       } )
	                       .setCancelable( false )
	                       .show() ;
	}

	
	
	
	
	public void actionMenuFavoritesEdit(){
		
		/***********************
		 * FragmentTranzactionを利用して、画面遷移
		*************************/
		Fragment fragment = new YubiFavoritesEditFragment();
		
		// お気に入り編集画面表示
		// フラグメントにパラメータを設定
		Bundle args = new Bundle();
		// The edit screen reads the same key to load the same book.
		args.putInt("content_book_id", m_content_book_id);
		fragment.setArguments(args);
		
		FragmentManager fragmentManager = getFragmentManager();
		
		// addToBackStack lets a single pop return here; the edit screen's row tap pops twice to go
		// past this screen as well.
		fragmentManager.beginTransaction()
							.replace(R.id.content_frame, fragment)
							.addToBackStack(null)
							.commit();
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Both the return and edit items are shown on this screen.
		String[] cmd = {"menu_favorites_list_return", "menu_favorites_list_edit"};
		((MainActivity)getActivity()).setActionbarMenuItems(cmd);
		
		// アクションバー表示
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		actionBar.setHomeButtonEnabled(false);
		
		// アクションバー表示
		actionBar.show();
		
		((MainActivity)getActivity()).setTitle(R.string.content_footer_menu03);
		
		// ドロワーを閉じた状態でロック
		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}


	/**
	 * Pops one entry, returning to the screen that opened the list.
	 */
	@Override
	public void actionMenuFavoritesReturn() {
		// 前の画面を戻る
		getFragmentManager().popBackStack();
	}


}
