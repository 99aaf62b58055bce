/*
 * Shows the user's books as a paged drag-and-drop grid loaded from the local database for one of
 * three shelf modes, and lets the user open, download, favourite, reorder or delete them. Mode
 * switches, leaving edit mode and refreshes after a change go through showBookshelfFragment, which
 * replaces this fragment with a fresh instance carrying the mode as an argument, so mFunctionMode
 * and selections start over. In normal mode a grid tap opens downloaded content in a
 * SyrefenFragment or asks the DownloadContentFragment to fetch it; in edit mode (mFunctionMode
 * above 0) taps only toggle selection flags that the favourite and delete actions later read from
 * adapter page mBookshelfPage. showDialogFlag is shared by the grid, button and edit-menu handlers
 * and is set while this class's dialogs are up. The item order on that page is written back to the
 * database in onPause.
 */
package com.syrefen.a001;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookshelfFragment extends Fragment implements View.OnClickListener,actionMenuStoreListenerInterface,actionMenuBookshelfListenerInterface {

    /**
     * mode picks which shelf list the database returns: 0 is set by the all button, 1 by
     * favourites and 2 by history. mFunctionMode above 0 means edit mode, and each new instance
     * starts at 0.
     */
    public  int mode = 0, mFunctionMode = 0;
    /**
     * Index of the adapter page whose items are read when saving order and for the favourite and
     * delete actions; it is only read in this class, so page 0 is used.
     */
    private int  mBookshelfPage = 0;
    private float basic_menu_heigth_dp = 58.0f, basic_menu_heigth = 0.0f;
    private int  m_content_book_id = 0;
    /**
     * Cleared after the first resume that opens the content_book_id argument.
     */
    private boolean mBookFlag = true;
    /**
     * True while one of this class's alert dialogs is showing; the grid and button handlers and
     * actionMenuBookshelf do nothing while it is set.
     */
    private boolean showDialogFlag = false;
    private int select_item_index;
    /**
     * Rebuilt by createBookshelfItem from the database and handed to the adapter; each item's
     * selection flag starts false.
     */
    public List<BookshelfItem> items = new ArrayList<BookshelfItem>();
    /**
     * Created in initPagedDragDropGrid and set to null in onDestroyView, so its pages can only be
     * read between those two calls.
     */
    public BookshelfPagedDragDropGridAdapter adapter;

    @BindView(R.id.gridview)
    PagedDragDropGrid gridview;

    @BindView(R.id.basic_menu)
    LinearLayout   basic_menu;

    @BindView(R.id.menu_button_all)
    ImageView menu_button_all;

    @BindView(R.id.menu_button_favorites)
    ImageView menu_button_favorites;

    @BindView(R.id.menu_button_history)
    ImageView menu_button_history;

    @BindView(R.id.function_menu)
    LinearLayout   function_menu_layout;

    @BindView(R.id.function_menu_sub)
    LinearLayout   function_menu_sub_layout;

    @BindView(R.id.menu_button_cancel)
    Button menu_button_cancel;

    @BindView(R.id.menu_button_cancel_sub)
    Button menu_button_cancel_sub;

    @BindView(R.id.menu_button_add_to_favourites)
    ImageView menu_button_add_to_favourites;

    @BindView(R.id.menu_button_release_to_favourites)
    ImageView menu_button_release_to_favourites;

    @BindView(R.id.menu_button_delete)
    ImageView menu_button_delete;

    @BindView(R.id.menu_button_delete_sub)
    ImageView menu_button_delete_sub;

    private LayoutInflater minflater;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){
        // Kept so later callbacks, such as the layout listener below, can reach a Context for
        // AppPreferences.
        minflater = inflater;

        //アクションバーがある場合とない場合の設定
        int actionbarHeight = 0;
        // Stores the action bar's current height in preferences under action_bar_height, or 0 when
        // the bar is hidden.
        if(getActivity().getActionBar().isShowing()) {
            actionbarHeight = getActivity().getActionBar().getHeight();
            AppPreferences.putInt(minflater.getContext(), "action_bar_height", actionbarHeight);
        }else{
            AppPreferences.putInt(minflater.getContext(), "action_bar_height", 0);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the @BindView fields stay null until the bind call that follows.
        View v = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // A fresh instance has no dialog open, so the handlers start enabled.
        showDialogFlag = false;

        String[] menu_items = {"menu_store_off", "menu_bookshelf_edit_off"};
        ((MainActivity) getActivity()).setActionbarMenuItems(menu_items);


        // Arguments are read before initPagedDragDropGrid below because the item query, tab images
        // and long-press setting all depend on mode; without arguments mode stays 0 and no book is
        // opened.
        if(getArguments() != null) {
            mode = getArguments().getInt("mode");
            m_content_book_id = getArguments().getInt("content_book_id");
        }

        // The listener stays registered, so it runs on each global layout of the menu; the height
        // is rewritten every time, but the sync branch runs only while the
        // bookshelf_initial_display_flg preference is false.
        basic_menu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Saves the measured pixel height of the basic menu under basic_menu_heigth.
                int basic_menu_heigth = basic_menu.getHeight();
                boolean bookshelf_initial_display_flg = AppPreferences.getBoolean(minflater.getContext(), "bookshelf_initial_display_flg");
                AppPreferences.putInt(minflater.getContext(), "basic_menu_heigth", basic_menu_heigth);
                if(!bookshelf_initial_display_flg){
                    // Setting the flag before the sync starts keeps later layout passes from
                    // starting another sync; app_first is cleared at the same point.
                    AppPreferences.putBoolean(minflater.getContext(), "bookshelf_initial_display_flg", true);
                    AppPreferences.putBoolean(getActivity(), "app_first", false);
                    //db同期
                    dbSync(new SyncCallbacks() {

                        // After the sync the side menu is refreshed and the shelf is reloaded in
                        // mode 0 so the synced database rows show up.
                        public void onAfter(boolean flg){
                            // メニューリストの更新（プロフィール）
                            ((MainActivity) getActivity()).updateMainMenuList();
                            showBookshelfFragment(0);
                        }

                        // A Toast must be shown on the UI thread, so posting through runOnUiThread
                        // lets this callback be called from any thread.
                        public void showToast(final String msg){
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                };
                            });
                        }
                    });
                }
            }
        });

        initPagedDragDropGrid();

        //全て表示
        menu_button_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                                  // The three tab buttons reload the fragment in mode 0, 1 or 2;
                                  // the reload also leaves edit mode and drops selections.
                                  if (!showDialogFlag) {
                                      showBookshelfFragment(0);
                                  }
                }
        });

        menu_button_favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showDialogFlag) {
                    showBookshelfFragment(1);
                }
            }
        });

        menu_button_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showDialogFlag) {
                    showBookshelfFragment(2);
                }
            }
        });

        //キャンセルボタン
        menu_button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling reloads the same mode; the new instance starts with mFunctionMode 0,
                // which brings back the basic menu and drops every selection.
                if (!showDialogFlag) {
                    showBookshelfFragment(mode);
                }
            }
        });

        //キャンセルボタン（お気に入り用）
        menu_button_cancel_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showDialogFlag) {
                    showBookshelfFragment(mode);
                }
            }
        });

        //お気に入りに追加
        menu_button_add_to_favourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected items are written as favourites before the reload, because the reload
                // replaces this instance and its selection flags are lost with it.
                if(!showDialogFlag) {
                    setFavoritesBookshelf();
                    Toast.makeText(getActivity(), R.string.bookshelf_add_favourites, Toast.LENGTH_SHORT).show();

                    showBookshelfFragment(mode);
                }
            }
        });

        //お気に入りから外す
        menu_button_release_to_favourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showDialogFlag) {
                    // Same order as adding: the database change comes first, so the reloaded
                    // fragment queries the updated favourites list.
                    deleteBookshelfFavorites();
                    Toast.makeText(getActivity(), R.string.bookshelf_release_favourites, Toast.LENGTH_SHORT).show();
                    showBookshelfFragment(mode);
                }
            }
        });

        //削除
        menu_button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //アラートダイアログ表示

                if (!showDialogFlag) {
                    // The delete dialog sets showDialogFlag itself, so a second tap cannot open
                    // another one.
                    showDeleteAlertDialog();
                }
            }
        });

        //削除
        menu_button_delete_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showDialogFlag) {
                    showDeleteAlertDialog();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause runs before onDestroyView nulls the adapter, so the page order can still be read
        // and saved for this mode.
        setBookshelfSeq(mode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter's image views before dropping the reference; after this the adapter
        // field is null.
        adapter.removeAllImageViewItems();
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(R.string.menu_bookshelf);

        String[] menu_items = {"menu_store_off","menu_bookshelf_edit_off"};
        ((MainActivity)getActivity()).setActionbarMenuItems(menu_items);
        // Opens the book named in the arguments once; because mBookFlag then stays false,
        // returning from the book via the back stack shows the shelf instead of reopening it.
        if(mBookFlag) {
            if (m_content_book_id != 0) {
                showFragmentContext(m_content_book_id);
                mBookFlag = false;
            }
        }
    }

    /**
     * Replaces items with one BookshelfItem per database row for the current mode, copying the row
     * fields in order with selection false; a null list leaves items empty.
     */
    public void createBookshelfItem(){

        //コンテント登録表示用
        items = new ArrayList<BookshelfItem>();

        //データベースから本棚表示用のリストを取得
        YubiDbManager dbm = new YubiDbManager(getActivity());
        List<YubiDbOpenHelper.db_bookshelf_list> list = null;

        // The manager is closed in finally so the database is released even if the query throws.
        try {
            list = dbm.getAllContentBookForBookShelfItemList(mode);
        } finally {
            dbm.close();
        }

        if(list != null){

            for(int i = 0 ;i < list.size(); i++) {

                items.add(new BookshelfItem(
                        list.get(i).id,
                        list.get(i).lang,
                        list.get(i).content_key,
                        list.get(i).grade,
                        list.get(i).title,
                        list.get(i).purchase_date,
                        list.get(i).version,
                        list.get(i).file_size,
                        list.get(i).download_flg,
                        list.get(i).favorites_flg,
                        list.get(i).update_flg,
                        list.get(i).upgrade_flg,
                        false));
            }
        }

    }

    /**
     * Sets up the grid in dependency order: menu visibility first, then items from the database,
     * then the adapter that needs them, then tab images and the long-press setting for mode.
     */
    public void initPagedDragDropGrid(){
        switchingMenuTab();

        createBookshelfItem();

        //基本枠グリッドビュー　セットアップ
        adapter = new BookshelfPagedDragDropGridAdapter(getActivity(), gridview);

        adapter.setItems(items);

        gridview.setAdapter(adapter);
        gridview.setClickListener(this);
        gridview.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(PagedDragDropGrid gridView, int page) {
            }
        });

        setMenuTab();

        // Long-press on the grid is turned off only for mode 2; modes 0 and 1 keep it on.
        if(mode != 2) {
            setLongPressFlg(true);
        }else{
            setLongPressFlg(false);

        }

    }

    //グリッド編集メニューかノーマルメニューかを切り替える
    public void switchingMenuTab() {
        basic_menu.setVisibility(View.VISIBLE);
        Log.v("info", "basic_menu.getHeight():" + basic_menu.getHeight());

        // In edit mode the basic menu is hidden and mode 1 gets function_menu_sub while any other
        // mode gets function_menu; outside edit mode only the basic menu shows, so one of the
        // three layouts is visible after either branch.
        if(mFunctionMode > 0) {

            if(mode == 1){
                basic_menu.setVisibility(View.GONE);
                function_menu_layout.setVisibility(View.GONE);
                function_menu_sub_layout.setVisibility(View.VISIBLE);
            }else{
                basic_menu.setVisibility(View.GONE);
                function_menu_layout.setVisibility(View.VISIBLE);
                function_menu_sub_layout.setVisibility(View.GONE);
            }
        }else{
            basic_menu.setVisibility(View.VISIBLE);
            function_menu_layout.setVisibility(View.GONE);
            function_menu_sub_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles grid taps; only views whose tag is a BookshelfItem are acted on, and nothing happens
     * while a dialog is showing.
     */
    @Override
    public void onClick(View view) {

        //各Shelfitemオブジェクト内各キーの取得
        Object tag = view.getTag();

        if (!showDialogFlag) {
            if (tag != null && tag instanceof BookshelfItem) {

                BookshelfItem item = (BookshelfItem) tag;
                if (mFunctionMode > 0) {
                    ViewGroup vg = (ViewGroup) view;
                    // Child 2 of the item view is toggled together with the item's selection flag,
                    // so the favourite and delete actions act on exactly what is marked on screen.
                    View selection_view = vg.getChildAt(2);
                    if (item.getSelectionFlg()) {
                        selection_view.setVisibility(View.INVISIBLE);
                        item.setSelectionFlg(false);
                    } else {
                        selection_view.setVisibility(View.VISIBLE);
                        item.setSelectionFlg(true);
                    }
                } else {
                    int content_book_id = item.getId();
                    //コンテントはダウンロード済みかどうか確認
                    //ダウンロード情報取得
                    YubiDbOpenHelper.db_content_book content = ContentBook.getContent(getActivity(), content_book_id);

                    // download_flg 0 means not yet downloaded: with a network connection the
                    // download fragment fetches it, otherwise an offline dialog shows. Its
                    // callbacks reload the shelf, show the error dialog or open the book.
                    if (content.download_flg == 0) {
                        //コンテントダウンロードFragment

                        if (AppUtility.isNetWork(getActivity())) {

                            // Precondition: a DownloadContentFragment must already be added under
                            // the tag download_content_fragment.
                            DownloadContentFragment downloadcontent_fragment = (DownloadContentFragment) getFragmentManager().findFragmentByTag("download_content_fragment");
                            downloadcontent_fragment.downloadContent(content_book_id, new DownloadContentListener() {
                                public void onFragmentUpdate() {
                                    //本棚を再表示
                                    showBookshelfFragment(mode);
                                }

                                public void onErrorDownload() {
                                    showErrorDialog();
                                }

                                public void onShowBook(int content_book_id) {
                                    showFragmentContext(content_book_id);
                                }
                            });
                        } else {
                            AppUtility.showDialogOffline(getActivity());
                        }
                    } else if (content.download_flg == 1 && (content.update_flg == 1 || content.upgrade_flg == 1)) {
                        showDialogDownloadUp(content_book_id);
                    } else if (content.download_flg == 1) {
                        //コンテントFragmentに切り替え

                        showFragmentContext(content_book_id);
                        // Only this direct-open path sends an analytics event carrying the content
                        // key.
                        String content_key = item.getContentKey();
                        sendGoogleAnalytics(content_key);

                    }
                }
            }
        }
    }

    @Override
    public void actionMenuStore() {
        //ストアに切り替え
        ((MainActivity) getActivity()).selectItem(MainActivity.MENU_INDEX_STORE);
    }

    /**
     * Toggles edit mode from the action bar: from normal mode it sets mFunctionMode to 1 and swaps
     * menus in place for modes 0 to 2, and other mode values do nothing; from edit mode it reloads
     * the fragment, which resets mFunctionMode to 0.
     */
    @Override
    public void actionMenuBookshelf() {

        if (!showDialogFlag) {
            if (mFunctionMode == 0) {
                switch (mode) {
                    case 0:
                        if (mFunctionMode == 0) {
                            mFunctionMode = 1;
                            switchingMenuTab();
                        }
                        break;
                    case 1:
                        if (mFunctionMode == 0) {
                            mFunctionMode = 1;
                            switchingMenuTab();
                        }
                        break;
                    case 2:
                        if (mFunctionMode == 0) {
                            mFunctionMode = 1;
                            switchingMenuTab();
                        }
                        break;
                }
            } else {
                //表示切替
                showBookshelfFragment(mode);
            }
        }
    }

 /**
  * Replaces the shelf with a SyrefenFragment for the given book and adds the transaction to the
  * back stack, so Back returns to the shelf.
  */
 private void showFragmentContext(int content_book_id){
     ((MainActivity) getActivity()).setContentSelectPageFlg(false);
     Fragment newFragment = new SyrefenFragment();
     FragmentTransaction transaction = getFragmentManager().beginTransaction();

     Bundle args = new Bundle();
     args.putInt("content_book_id", content_book_id);
     newFragment.setArguments(args);

     transaction.replace(R.id.content_frame, newFragment);
     transaction.addToBackStack(null);
     transaction.commit();
 }

    //表示順の保存
    private void setBookshelfSeq(int mode) {

        // Maps each item id to its 1-based position on the page as strings; for items with ids 7,
        // 3 and 12 in that order the map is 7 to 1, 3 to 2 and 12 to 3.
        Map map = new HashMap<String, String>();

        List<BookshelfItem> lst = adapter.pages.get(mBookshelfPage).getItems();

        for (int i = 0; i < lst.size(); i++) {
            map.put(String.valueOf(lst.get(i).getId()), String.valueOf(i+1));
        }


        YubiDbManager dbm = new YubiDbManager(getActivity());
        try {
            dbm.setUpdateBookshelfSeq(map,mode);
        } finally {
            dbm.close();
        }
    }

    //選択項目をお気に入りに追加
    private void setFavoritesBookshelf() {

        // Two passes: the first counts selected items to size the array, the second fills it in
        // grid order. For ids 4, 5 and 9 with only 4 and 9 selected, id becomes {4, 9}; with
        // nothing selected a zero-length array still reaches the database call.
        List<BookshelfItem> lst = adapter.pages.get(mBookshelfPage).getItems();
        int selection_count = 0;

        for (int i = 0; i < lst.size(); i++) {
            if(lst.get(i).getSelectionFlg()){
                selection_count++;
            }
        }

        int[] id = new int[selection_count];

        int count_index = 0;

        for (int i = 0; i < lst.size(); i++) {
            BookshelfItem item = lst.get(i);
            if (item.getSelectionFlg()) {
                id[count_index] = item.getId();
                count_index++;
            }
        }

        YubiDbManager dbm = new YubiDbManager(getActivity());
        try {
            dbm.setInsertBookshelfFavorites(id);
        } finally {
            dbm.close();
        }
    }

    //お気に入り欄用
    private void deleteBookshelfFavorites() {

        // Same two-pass collection as setFavoritesBookshelf, but the collected ids are removed
        // from favourites.
        List<BookshelfItem> lst = adapter.pages.get(mBookshelfPage).getItems();
        int selection_count = 0;

        for (int i = 0; i < lst.size(); i++) {
            if(lst.get(i).getSelectionFlg()){
                selection_count++;
            }
        }

        int[] id = new int[selection_count];

        int count_index = 0;

        for (int i = 0; i < lst.size(); i++) {
            BookshelfItem item = lst.get(i);
            if (item.getSelectionFlg()) {
                id[count_index] = item.getId();
                count_index++;
            }
        }

        YubiDbManager dbm = new YubiDbManager(getActivity());
        try {
            dbm.setDeleteBookshelfFavorites(id);
        } finally {
            dbm.close();
        }
    }

    //本棚欄用
    private void deleteBookshelf() {

        // For each selected item, collects its id, content directory path and cover image path at
        // the same index, so the three arrays line up.
        List<BookshelfItem> lst = adapter.pages.get(mBookshelfPage).getItems();
        int selection_count = 0;
        int content_path_index = 0;

        for (int i = 0; i < lst.size(); i++) {
            if(lst.get(i).getSelectionFlg()){
                selection_count++;
            }
        }

        int[] id = new int[selection_count];
        String[] paths = new String[selection_count];
        String[] cover_img_paths = new String[selection_count];


        for (int i = 0; i < lst.size(); i++) {
            BookshelfItem item = lst.get(i);
            if (item.getSelectionFlg()) {
                id[content_path_index] = item.getId();

                paths[content_path_index] = AppStorage.getPathContent(getActivity(), item.getLang(), item.getContentKey());
                String cover_img_path = AppStorage.getPathImageCoverFile(getActivity(), item.getLang(), item.getContentKey());
                // An empty or null cover path leaves that slot of cover_img_paths null.
                if(!"".equals(cover_img_path)&&cover_img_path!=null) {
                    cover_img_paths[content_path_index] = cover_img_path;
                }
                content_path_index++;
            }
        }

        // Database rows are removed first, then cached cover bitmaps are dropped, and only then
        // are the content directories deleted in the background.
        YubiDbManager dbm = new YubiDbManager(getActivity());
        try {
            dbm.setDeleteBookshelf(id);
        } finally {
            dbm.close();
        }

        if(cover_img_paths.length > 0){
            for (String path: cover_img_paths) {
                adapter.removeFromBitmapCache(path);
            }
        }

        //非同期処理でコンテンツ削除
        new BookshelfTask(getActivity()).execute(paths);
    }

    /**
     * Deletes content directories off the UI thread while a spinner dialog shows; execute passes
     * one String[] whose elements are the paths.
     */
    private class BookshelfTask extends AsyncTask<String[], Integer, Long> {

        // ダイアログ
        ProgressDialog dialog;

        private Context mContext;


        public BookshelfTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the calling UI thread inside execute(), before deleteBookshelf
            // returns and the caller reloads the shelf, so getResources() still has an attached
            // fragment here.
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(getResources().getText(R.string.delete_content_title));
            dialog.setMessage(getResources().getText(R.string.delete_content_msg));
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable lets Back dismiss the dialog; that does not cancel the task, so the
            // deletion continues.
            dialog.setCancelable(true);

            dialog.show();
        }

        @Override
        protected Long doInBackground(String[]... params)
        {
            // Only the first varargs array is used, and each path is deleted together with its
            // contents; an empty array skips the loop. onPostExecute ignores the null result.
            String[] paths = params[0];

            if(paths.length > 0) {
                for (int i = 0; i < paths.length; i++) {
                    //指定ディレクトリ配下のファイルも全て削除
                    AppStorage.deleteDirectory(paths[i]);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onCancelled() {
            // The dialog is dismissed both here and on completion, so the spinner does not outlive
            // the task.
            dialog.dismiss();

        }

        // 終了時に呼ばれる
        @Override
        protected void onPostExecute(Long result)
        {
            dialog.dismiss();
        }
    }

    /**
     * Shows the on image only on the button for the current mode and the plain image on the other
     * two, then records a screen view; an unknown mode changes no images.
     */
    private void setMenuTab(){

        //本棚ボタンセット
        switch(mode){
            case 0:
                menu_button_all.setImageResource(R.drawable.btn_all_on);
                menu_button_favorites.setImageResource(R.drawable.btn_favorite1);
                menu_button_history.setImageResource(R.drawable.btn_history);
                break;
            case 1:
                menu_button_all.setImageResource(R.drawable.btn_all);
                menu_button_favorites.setImageResource(R.drawable.btn_favorite1_on);
                menu_button_history.setImageResource(R.drawable.btn_history);
                break;
            case 2:
                menu_button_all.setImageResource(R.drawable.btn_all);
                menu_button_favorites.setImageResource(R.drawable.btn_favorite1);
                menu_button_history.setImageResource(R.drawable.btn_history_on);
                break;
        }

        sendGoogleAnalytics(null);

    }

    /**
     * Builds the screen name as the bookshelf name, the delimiter and the mode's part, so mode 1
     * gives the bookshelf name, the delimiter and the favourites part; any mode other than 0 to 2
     * returns without sending. A null content_key sends a screen view, otherwise an event with the
     * tap category, the open action and the key.
     */
    private void sendGoogleAnalytics(String content_key) {
        String screenName = getString(R.string.ga_screen_bookself);

        switch(mode){
            case 0:
                screenName += getString(R.string.ga_screen_delimiter) + getString(R.string.ga_screen_bookself_all);
                break;
            case 1:
                screenName += getString(R.string.ga_screen_delimiter) + getString(R.string.ga_screen_bookself_favorites);
                break;
            case 2:
                screenName += getString(R.string.ga_screen_delimiter) + getString(R.string.ga_screen_bookself_history);
                break;
            default:
                return;
        }

        YubiApplication app = (YubiApplication) getActivity().getApplication();
        if(content_key == null){
            app.sendGoogleAnalytics(screenName);
        }else{
            app.sendGoogleAnalytics(
                    screenName,
                    getString(R.string.ga_event_category_tap),
                    getString(R.string.ga_event_open),
                    content_key);
        }
    }

    /**
     * The dialog is not cancelable, so Back cannot close it and showDialogFlag is cleared only by
     * one of its two buttons.
     */
    public void showDeleteAlertDialog(){

        showDialogFlag = true;
        //アラートダイアログ表示

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());

        // タイトル
        alertDlg.setTitle(R.string.alert_dialog_title_bookshelf_delete);

        // メッセージ
        alertDlg.setMessage(R.string.alert_dialog_message_bookshelf_delete);

        //はい
        alertDlg.setPositiveButton(
                R.string.alert_dialog_button2_bookshelf_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //本棚に設定された項目を削除
                        deleteBookshelf();

                        // The flag is cleared on this old instance after the reload is requested;
                        // the new instance starts with its own flag false.
                        showBookshelfFragment(mode);
                        //終了
                        showDialogFlag = false;

                    }
                });

        //いいえ
        alertDlg.setNeutralButton(R.string.alert_dialog_button1_bookshelf_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showDialogFlag = false;

                    }
                });

        //canselを無効化
        alertDlg.setCancelable(false);

        // 表示
        alertDlg.create().show();
    }
    /**
     * Replaces this fragment with a new BookshelfFragment whose arguments carry only mode, so
     * content_book_id reads as 0 and no book is reopened; with no back stack entry, Back does not
     * step through earlier tabs.
     */
    private void showBookshelfFragment(int mode){

        Fragment newFragment = new BookshelfFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        newFragment.setArguments(args);

        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }

    //更新版ダウンロード確認ダイアログ
    private void showDialogDownloadUp(final int content_book_id) {

        // Blocks other taps while the update question is open; both buttons clear the flag.
        showDialogFlag = true;

        //コンテントバージョンアップに対応

        YubiDbOpenHelper.db_content_book content = ContentBook.getContent(getActivity(), content_book_id);
        // カスタムView
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.dialog_download_content_up, null);

        // メッセージ
        TextView msg = (TextView) view.findViewById(R.id.msg);
        // The book title is inserted into the formatted message string.
        msg.setText(getResources().getString(R.string.download_up_before_msg,content.title));

        //メッセージ用画像
        ImageView image = (ImageView) view.findViewById(R.id.image);

        //本のアイコン画像をセット
        String book_cover_img_path = AppStorage.getPathImageCoverFile(getActivity(),content.lang, content.content_key);
        //本のアイコン画像を読み込み
        Bitmap book_image;
        // decodeFile returns null when the cover file is missing or cannot be decoded, and
        // setImageBitmap(null) then leaves the image empty.
        book_image = BitmapFactory.decodeFile(book_cover_img_path);
        image.setImageBitmap(book_image);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                        //はい
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    // Yes clears the flag first, then downloads the new version under the same
                    // network check and callbacks as a first download.
                    public void onClick(DialogInterface dialog, int which) {

                        //終了
                        showDialogFlag = false;

                        if (AppUtility.isNetWork(getActivity())) {

                            DownloadContentFragment downloadcontent_fragment = (DownloadContentFragment) getFragmentManager().findFragmentByTag("download_content_fragment");
                            downloadcontent_fragment.downloadContent(content_book_id, new DownloadContentListener() {
                                public void onFragmentUpdate() {
                                    showBookshelfFragment(mode);
                                }

                                public void onErrorDownload() {
                                    showErrorDialog();
                                }

                                public void onShowBook(int content_book_id) {
                                    showFragmentContext(content_book_id);
                                }
                            });

                        } else {
                            AppUtility.showDialogOffline(getActivity());
                        }
                    }
                })
                        //いいえ
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    // No opens the version already on the device.
                    public void onClick(DialogInterface dialog, int which) {

                        showFragmentContext(content_book_id);

                        showDialogFlag = false;

                    }
                }).create();
        dlg.show();
    }

    /**
     * Shown when a download fails; OK finishes the whole activity.
     */
    public void showErrorDialog() {

        showDialogFlag = true;

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
        errorDialog.setTitle(R.string.app_name);
        errorDialog.setMessage(R.string.app_error_msg);
        errorDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().finish();

                        showDialogFlag = false;
                    }
                });
        // Back closes the dialog without OK, so the flag is cleared there too.
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                showDialogFlag = false;
            }
        });
        errorDialog.show();
    }

    /**
     * Precondition: a SyncFragment must already be added under the tag sync_fragment; the
     * callbacks are passed on to its sync call.
     */
    private void dbSync(SyncCallbacks listener){

        //db同期
        SyncFragment sync_fragment = (SyncFragment) getFragmentManager().findFragmentByTag("sync_fragment");
        sync_fragment.sync(listener);
    }



    /**
     * Forwards the long-press setting to the grid; initPagedDragDropGrid turns it off for mode 2.
     */
    public void setLongPressFlg(boolean longpress_flg){
        //GridViewの移動
        gridview.setLongPressFlg(longpress_flg);
    }
}
