/*
 * Shows the index-search hits passed in the fragment arguments as a list, and keeps only hits
 * whose page appears in the content's page map when that map is non-empty. onActivityCreated loads
 * the content record, the hidden-page list and the page map, then builds the adapter. onResume
 * shows a blocking dialog when no adapter or no rows result. Tapping a row's preview view plays
 * its sound; any other tap stores the sound key in preferences and pops two back-stack entries,
 * while return and back clear that key and pop one entry.
 */
package com.syrefen.a001;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexSearchListDetailFragment extends Fragment implements AdapterView.OnItemClickListener,
    actionMenuFavoritesListenerInterface,actionMenuIndexListListenerInterface,BackPressedListener {
	private IndexListDetailDatas mListdatas = null;
	private IndexListDetailAdapter mAdapter;  
	private int m_content_book_id;
	private int m_idx;
	private String m_kana;
	ArrayList<IndexSearchResult> mIndexSearchResults;
	protected YubiDbOpenHelper.db_content_book mCbInfo = null;
	private List<Integer>  not_exist_page_no_list;
	private Map<String, String> real_page_map_list = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content_view = inflater.inflate(R.layout.fragment_index_list_detail, container, false);

        return content_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 引数から検索結果を読み込む
        mIndexSearchResults = getArguments().getParcelableArrayList("dbwordresult");
        // 引数のコンテンツIDからコンテンツ情報取得
        mCbInfo = ContentBook.getContent(getActivity(), getArguments().getInt("content_book_id"));
        // 非表示ページ情報を取得する
		not_exist_page_no_list = ContentBook.getNotExistPageNoList(getActivity(), mCbInfo.id);
		// 非表示ページの本来のページNo取得
		YubiDbContentManager content_manager = null;
		try {
			// The manager is opened with this content's language and key, and the finally block
			// closes it once the map lookup finishes or throws.
			content_manager = new YubiDbContentManager(getActivity(),mCbInfo.lang, mCbInfo.content_key);
			real_page_map_list = content_manager.getPageMapList(not_exist_page_no_list);
		} finally {
			content_manager.close();
		}

		// With no results the adapter is never created, so onResume finds mAdapter null and shows
		// the no-data dialog.
		if(0 < mIndexSearchResults.size()){
	        if (mListdatas == null) {
	           	mListdatas  = new IndexListDetailDatas(new ArrayList<IndexListDetailData>());
	        }
	        // Clearing stops a repeated onActivityCreated from appending to rows left in a list
	        // built by an earlier call.
	        mListdatas.getList().clear();

			for(IndexSearchResult result : mIndexSearchResults){
				// A non-empty map acts as a filter: a result is added once for each entry whose
				// key parses to its page, and results on unmapped pages are dropped. For example,
				// keys "5" and "9" keep page 9 hits and drop page 7 hits. Keys must be numeric
				// strings for parseInt.
				if( real_page_map_list.size() > 0){
					for(Map.Entry<String, String> entry : real_page_map_list.entrySet())
					{
						if(Integer.parseInt(entry.getKey()) == result.getPage()){
							mListdatas.getList().add(new IndexListDetailData(	result.getPage(),
									result.getSound(),
	 									result.getJapanese(),
	 									result.getAlien(),
	 									result.getRuby(),
	 									result.getKana()));
						}
					}
				} else {
					// With an empty map every result is listed without filtering.
					mListdatas.getList().add(new IndexListDetailData(	result.getPage(),
														result.getSound(),
	 													result.getJapanese(),
	 													result.getAlien(),
	 													result.getRuby(),
	 													result.getKana()));
				}
			}

	        // The adapter is built on this same list, so getItem(position) in onItemClick reads
	        // these rows.
	        mAdapter = new IndexListDetailAdapter(getActivity(), 0, mListdatas.getList());
	        ListView lv = (ListView) getView().findViewById(R.id.fragment_index_list_listview);
	        lv.setAdapter(mAdapter);
	        lv.setOnItemClickListener(this);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// This covers both no results and results that were all filtered out; the dialog's OK
		// button then returns one screen.
		if (mAdapter == null || mAdapter.isEmpty()) {
			// 対象のデータがない場合
			showErrorDialog(R.string.map_keyword_miss);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		// クリックされたデータ取得
		IndexListDetailData data = mAdapter.getItem(position);
		// The label shared by both tap events is the Japanese and alien text joined with one
		// space.
		String record = data.getJapanese() + " " + data.getAlien();
		// A tap whose view carries the preview id plays audio and stays on this screen; any other
		// tap navigates away.
		if (view.getId() == R.id.imagePreview) {
			// 音声再生
			YubiMediaPlayer.play(getActivity(), mCbInfo.lang, mCbInfo.content_key, data.getSound() + ".dat", new YubiMediaPlayer.YubiMediaPlayerCallbascks(){
				@Override
				public void onError() {
				}
			});
			sendGoogleAnalytics(getString(R.string.ga_event_sound_out), record);

		} else {
			// 選択されたページ番号をセットする
			((MainActivity)getActivity()).setContentSelectPage(data.getPage());
			moveFragment(data.getSound());
			sendGoogleAnalytics(getString(R.string.ga_event_word_link), record);
		}
	}

    /**
     * 音声キーを保存して二つ前の画面に戻る
     */
    private void moveFragment(String sound) {
        // The sound key is written before popping. The two pops remove this entry and the one
        // before it, unlike the single pop in actionMenuIndexListReturn.
        AppPreferences.putString(getActivity(), "sound", sound);
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
		fm.popBackStack();
    }

    /**
     * 対象データなしダイアログ表示
     * @param resId　メッセージID
     */
	private void showErrorDialog(int resId) {

		// The dialog cannot be cancelled, so its only exit is the OK button, which runs
		// actionMenuIndexListReturn to clear the sound key and pop one screen.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
        alertDlg.setMessage(resId).setCancelable(false);
        alertDlg.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	actionMenuIndexListReturn();
                dialog.cancel();
            }
        });

        alertDlg.create().show();
	}

    /**
     * Google analyticsへ画面通知
     */
    private void sendGoogleAnalytics(String action, String label) {
        String delimiter = getString(R.string.ga_screen_delimiter);
        // For example, content key "abc" with delimiter ":" gives "abc:" followed by the index
        // screen string.
        String screenName = mCbInfo.content_key + delimiter + getString(R.string.ga_screen_syrefen_index);
		YubiApplication yubiApplication = (YubiApplication) getActivity().getApplication();
        // A null action sends a screen view; otherwise a tap event under that screen name.
        if (action == null) {
        	yubiApplication.sendGoogleAnalytics(screenName);
		} else {
			yubiApplication.sendGoogleAnalytics(screenName, getString(R.string.ga_event_category_tap), action, label);
		}
    }

    @Override
    public void actionMenuIndexListReturn() {
        // This stores an empty sound key where moveFragment stores the word's key, and then pops
        // only once.
        AppPreferences.putString(getActivity(), "sound", "");
    	FragmentManager fm = getFragmentManager();
		fm.popBackStack();
    }

    @Override
    public void actionMenuFavoritesEdit() {
    	// 処理なし
    }

    @Override
    public void actionMenuFavoritesReturn() {
    	// 処理なし
    }

	@Override
	public boolean onBackPressed() {
		// Back is handled here by clearing the sound key and popping once, and the method returns
		// true in every case.
		actionMenuIndexListReturn();
		return true;
	}
}
