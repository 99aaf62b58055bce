/*
 * Shows one content book's usage-history words as a read-only list and reports screen and tap
 * events to analytics. It builds rows the same way as the edit fragment: history rows for the
 * "content_book_id" argument are matched by sound against the book's word records and added with
 * the flag 1. Tapping the preview icon plays the word's sound and sends an event. Tapping the
 * delete icon only toasts the sound. Tapping elsewhere on a row selects the word's page, pops back
 * one entry and sends a link event. The edit action pushes YubiContentUsageHistoryEditFragment for
 * the same book onto the back stack, so that fragment's two pops return past this list as well.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

public class YubiContentUsageHistoryListFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        actionMenuFavoritesListenerInterface {
    /**
     * リストデータ保持クラス
     */
    private ContentWordListDatas mListdatas_fl = null;

    /**
     * アダプタ
     */
    private ContentWordListAdapter pfadapter;

    private YubiDbOpenHelper.db_content_book cb_info = null;

    private int m_content_book_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_usage_history_list,
                container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getInt yields 0 when the key is absent.
        m_content_book_id = getArguments().getInt("content_book_id");

        // 選択された絵本
        cb_info = ContentBook.getContent(getActivity(), m_content_book_id);

        YubiDbManager mng = null;
        YubiDbContentManager mng_content = null;

        // 履歴データを取得する
        List<YubiDbOpenHelper.db_content_usage_history> history_list = null;
        try {
            mng = new YubiDbManager(getActivity());
            history_list = mng.getContentUsageHistoryListByContentBookId(m_content_book_id);
        } finally {
            mng.close();
        }

        // Sounds in history order, repeats kept, for a single word lookup.
        String[] arr_sound = new String[history_list.size()];

        for (int i = 0; i < history_list.size(); i++) {
            arr_sound[i] = history_list.get(i).sound;
        }

        List<YubiDbContentManager.db_word> words = null;
        try {
            mng_content = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
            words = mng_content.getWordArrayListByArraySound(arr_sound);
        } finally {
            mng_content.close();
        }

        // 履歴データがあるか？
        if (history_list.size() > 0) {
            // リストアイテムをセットする
            if (mListdatas_fl == null) {
                // リストデータ
                mListdatas_fl = new ContentWordListDatas(new ArrayList<ContentWordListData>());
            }

            // リストを初期化する
            mListdatas_fl.getList().clear();

            // 履歴データを追加する
            for (int i = 0; i < history_list.size(); i++) {
                int j;

                // A sound with several word records gives one row per record; a sound with none
                // adds no row.
                for (j = 0; j < words.size(); j++) {
                    if (history_list.get(i).sound.equals(words.get(j).sound)) {
                        mListdatas_fl.getList().add(
                            new ContentWordListData(
                                words.get(j).sound,
                                words.get(j).japanese,
                                words.get(j).alien,
                                words.get(j).ruby,
                                words.get(j).page,
                                    1
                            )
                        );
                    }
                }
            }

            // アダプタ
            pfadapter = new ContentWordListAdapter(getActivity(), 0, mListdatas_fl.getList());

            // Looked up through the activity's view tree rather than this fragment's own view.
            ListView lv = (ListView) getActivity().findViewById(R.id.fragment_content_usage_history_list_listview);
            lv.setAdapter(pfadapter);
            lv.setOnItemClickListener(this);
        }

        // Monitor Screen Transations
        sendGoogleAnalytics(null, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 選択されたリストアイテムの情報を取得する
        ContentWordListData dt = pfadapter.getItem(position);

        // Google analytics
        String word = dt.getContentJapanese() + " " + dt.getContentAlien();

        String id_str = String.valueOf(view.getId());
        Log.v("info","id_str:"+id_str);

        switch (view.getId()) {
            case R.id.imageDelete:
                // 選択された音声データを取得
                Toast.makeText(getActivity(), dt.getSound(), Toast.LENGTH_SHORT).show();
                break;
            case R.id.imagePreview:
                // プレビューする
                YubiMediaPlayer.play(getActivity(), cb_info.lang, cb_info.content_key, dt.getSound() + ".dat", new YubiMediaPlayer.YubiMediaPlayerCallbascks() {
                    @Override
                    public void onError() {
                        // エラーは無視する
                    }
                });

                // Monitor Contents play (Event)
                sendGoogleAnalytics(getString(R.string.ga_event_sound_out), word);
                break;
            default:
                // ページを選択して、詳細ページへ遷移する
                ((MainActivity) getActivity()).setContentSelectPage(dt.getPage());
                FragmentManager fm = getFragmentManager();
                // Pops only this list, returning to the screen that opened it.
                fm.popBackStack();

                // Monitor tap screen transation (Event)
                sendGoogleAnalytics(getString(R.string.ga_event_word_link), word);

                break;
        }
    }

    /**
     * The screen title is the book's content key, the delimiter string and the history screen
     * name. A null action sends a screen hit under that title. Otherwise it sends an event in the
     * tap category, with the given action and name.
     */
    private void sendGoogleAnalytics(String action, String name) {
        String divider = getString(R.string.ga_screen_delimiter);
        String title = cb_info.content_key + divider + getString(R.string.ga_screen_syrefen_history);
        YubiApplication yubiApplication = ((YubiApplication) getActivity().getApplication());

        if (action == null) {
            // Screen
            yubiApplication.sendGoogleAnalytics(title);
        }
        else {
            // Event. The "Category" for Events.
            String category = getString(R.string.ga_event_category_tap);
            yubiApplication.sendGoogleAnalytics(title, category, action, name);
        }
    }

    /**
     * OK finishes the whole activity, and the dialog can't be dismissed any other way.
     */
    public void showErrorDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this.getActivity());
        dlg.setTitle(getResources().getText(R.string.main_dlg_title));
        dlg.setMessage(getResources().getText(R.string.main_dlg_message));
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                getActivity().finish();
            }
        });

        dlg.setCancelable(false);//警告ダイヤログをタップしても消えないようにする
        dlg.show();
    }

    // **************************************************///
    // アクションメニュー実装
    // **************************************************///
    /**
     * 言葉をよく使うリスト：編集
     * @param なし
     * @return void
     */
    @Override
    public void actionMenuFavoritesEdit() {
        // 言葉をよく使うリスト編集フラグメントに遷移する
        Fragment fragment = new YubiContentUsageHistoryEditFragment();
        Bundle args = new Bundle();
        // Passes the same book id so the edit screen loads the same history.
        args.putInt("content_book_id", m_content_book_id);
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        tr.replace(R.id.content_frame, fragment);
        // Back-stack entry lets the edit screen's pops return here or past here.
        tr.addToBackStack(null);
        tr.commit();
    }

    /**
     * 言葉をよく使うリスト：戻る
     * @param なし
     * @return void
     */
    @Override
    public void actionMenuFavoritesReturn() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Shows both the return and edit menu items. It also hides the Up button and locks the drawer
     * closed.
     */
    public void onResume() {
        super.onResume();

        /* actionbarのメニュー表示を切り替え */
        String actionbarMenu[] = {"menu_favorites_list_return", "menu_favorites_list_edit"};
        ((MainActivity) getActivity()).setActionbarMenuItems(actionbarMenu);

        // ユーザーアクションバーにUpボタンを出すか
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // アイコンをクリックできるようにする
        actionBar.setHomeButtonEnabled(false);

        actionBar.show();

        /* actionbarの表示を変更 */
        // actionbarの表示文字列をセットする
        ((MainActivity) getActivity()).setTitle(R.string.content_footer_menu04);

        /* Drawerのロックモード変更 */
        ((MainActivity) getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
