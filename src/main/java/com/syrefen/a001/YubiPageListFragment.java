/*
 * Shows a book's page list. It reads the book id from the fragment arguments, loads the catalog
 * and the local page map, and fills a ListView with section header rows and page rows. Tapping a
 * page row passes the zero-based page to MainActivity and pops back to the previous screen.
 * onResume sets the action bar and locks the drawer, and the return menu item also pops the back
 * stack. Screen views and taps are sent to Google Analytics.
 */
package com.syrefen.a001;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class YubiPageListFragment extends Fragment implements actionMenuPageListListenerInterface{
	public final static String RESULT_ERROR = "ResultError";
	public final static String RESULT_PAGE = "ResultPage";

	private int m_content_book_id;
	/**
	 * Section of the last header row added; a new header row is added whenever a shown catalog
	 * row's section differs from it.
	 */
	public String section_str = "";
	public String content_name = "";
	/**
	 * Page numbers listed as not existing for this book; used both to fetch the page map and to
	 * keep those pages from adding section headers.
	 */
	private List<Integer> not_exist_page_no_list;
	
    private YubiDbOpenHelper.db_content_book cb_info = null;
    
    /**
     * Keys are page numbers held as strings; a catalog row is listed only when its page equals one
     * of these keys after parsing.
     */
    private Map<String, String> real_page_map_list = new HashMap<String, String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_yubilist, container, false);

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Only the return item is shown, and it is handled by actionMenuPageListReturn.
		String[] items = {
				"menu_page_list_return",	// 戻る
		};
		((MainActivity)getActivity()).setActionbarMenuItems(items);
		android.app.ActionBar actionbar = getActivity().getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(false);
		actionbar.show();
		((MainActivity)getActivity()).setTitle(R.string.content_footer_menu01);
		((MainActivity) getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	@Override    
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 渡された連想配列の取得
		Bundle b = this.getArguments();
		m_content_book_id = b.getInt("content_book_id");
		// Must be loaded before the page map below, which is built from this list.
		not_exist_page_no_list = ContentBook.getNotExistPageNoList(this.getActivity() , m_content_book_id);
		// コンテンツ本の情報を取得
		cb_info = ContentBook.getContent(getActivity() , m_content_book_id );

		// ローカル情報取得
		YubiDbContentManager localDb = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
		// The finally closes the local database even if reading the map throws.
		try {
			real_page_map_list = localDb.getPageMapList(not_exist_page_no_list);
		} finally {
			localDb.close();
		}
		
		
        YubiDbContentManager db = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
        List<YubiDbContentManager.db_catalog> list = null;
        try {
	        list = db.getAllCatalog();
        } finally {
        	db.close();
        }
    	Bitmap myBitmap = null;
    	
		List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();
		// Starts at 1 and is reset to 1 after every excluded page, so each catalog row is judged
		// on its own.
		int view_flag = 1;
		for (int i = 0; i < list.size(); i++) {
    		// The catalog image field is a format pattern given the 1-based row index; for a
    		// pattern such as img_%d, row 0 loads img_1.dat.
    		myBitmap = YubiEncDecManager.getBitmap(getActivity(), cb_info.lang, cb_info.content_key, String.format(list.get(i).image, i+1) + ".dat");
    		
    		// 先頭データ
    		if (i == 0) {
    			// The first catalog row always opens with a header, even when its page is
    			// excluded, so a non-empty list always begins with a header.
    			section_str = list.get(i).section;
    			items.add(new IconTextArrayItem(null
    					, list.get(i).section
    					, list.get(i).section
    					, 0
    					, 1
    					));
    		}
    		
    		// 目次から削除しているページは飛ばす
    		for (int ii = 0; ii < not_exist_page_no_list.size(); ii++) {
    			if (list.get(i).page == not_exist_page_no_list.get(ii) ) {
    				view_flag = 0;
    			}
    		}
    		
    		// Excluded pages never add a header or update section_str; the next shown row in a new
    		// section adds the header instead.
    		if (view_flag != 0) {
    			// 見出しの追加
    			if (!list.get(i).section.equals(section_str)) {
    				section_str = list.get(i).section;
        			items.add(new IconTextArrayItem(null
        					, list.get(i).section
        					, list.get(i).section
        					, 0
        					, 1
        					));
    			}
    		} else {
    			view_flag = 1;
    		}
    		
    		// コンテンツDBのページとローカルDBのページが一致しているかを判断する（存在しないページの場合、一覧に表示しない）
    		int _check_page_flag = 0;
    		int _map_key;
    		
    		for (Map.Entry<String, String> elem : real_page_map_list.entrySet()) {
    			// Keys must be decimal numbers; a non-numeric key makes parseInt throw
    			// NumberFormatException.
    			_map_key = Integer.parseInt(elem.getKey());
    			if (_map_key == list.get(i).page) {
    				_check_page_flag = 1;
    			}
    		}
    		// A catalog page missing from the local map is skipped; later rows are still listed.
    		if (_check_page_flag == 0) {
    			continue;
    		}
    		
			// Added after the check, so a missing page adds no row of its own.
			items.add(new IconTextArrayItem(myBitmap
					, list.get(i).section
					, list.get(i).caption
					, list.get(i).page +1 // DBのページ情報は０スタート
					, 0)
					);

    	}

		IconTextArrayAdapter adapter = new IconTextArrayAdapter(getActivity()
				, R.layout.yubilistitem
				, items);

		ListView listView = (ListView) getView().findViewById(R.id.fragment_yubilist_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView listView = (ListView) getView().findViewById(R.id.fragment_yubilist_listview);
				IconTextArrayItem item = (IconTextArrayItem)listView.getItemAtPosition(position);
				
				// Headers carry page 0 and page rows carry the database page plus one, so only
				// page rows react. For example, database page 0 is stored as 1 and selected as 0.
				if (item.getPage() > 0) {
					// 選択ページを設定
					((MainActivity)getActivity()).setContentSelectPage(item.getPage() -1);
					// Highlights the tapped row before the fragment is popped off the back stack.
					view.setBackgroundColor(Color.parseColor("#e6e6e6"));
					getFragmentManager().popBackStack();

					sendGoogleAnalytics(getString(R.string.ga_event_page_link), item.getSection() + " " + item.getCaption());
				}
			} 
		});
		// A null action records a screen view each time the activity is created.
		sendGoogleAnalytics(null, null);
	}
	/**
	 * Builds the screen name from the content key, a delimiter and the page-list screen string. A
	 * null action sends only a screen view; otherwise a tap event is sent with the given action
	 * and label.
	 */
	private void sendGoogleAnalytics(String action, String label) {
		String separate = getString(R.string.ga_screen_delimiter);
		String screenName = cb_info.content_key + separate + getString(R.string.ga_screen_syrefen_page_list);
		
		YubiApplication application = (YubiApplication)getActivity().getApplication();
		if (action == null) {
			application.sendGoogleAnalytics(screenName);
		} else {
			application.sendGoogleAnalytics(
					screenName
					, getString(R.string.ga_event_category_tap)
					, action
					, label
					);
		}
	}
	/**
	 * The return menu item leaves this list by popping the back stack, the same way a page tap
	 * does.
	 */
	@Override
    public void actionMenuPageListReturn() {
        // ページ一覧の場合、目次に戻る
    	getFragmentManager().popBackStack();
    }
}
