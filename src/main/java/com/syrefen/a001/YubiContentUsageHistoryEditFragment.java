/*
 * Shows one content book's usage-history words in editable form and lets the user delete every
 * entry of a chosen sound. The book comes from the "content_book_id" argument. onActivityCreated
 * reads the history rows from the app database, finds the word records with the same sounds in the
 * book's content database, and builds list rows in history order with the flag 2, where the list
 * fragment passes 1. A tap on the delete icon opens a confirm dialog that removes the matching
 * rows from the adapter and the database. A tap elsewhere on a row selects that word's page and
 * pops two back-stack entries.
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

public class YubiContentUsageHistoryEditFragment extends Fragment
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

    /**
     * 選択されたリストアイテムの位置
     */
    private int select_pos;

    /**
     * Looked up from the argument id; its lang and content_key select the content database
     * searched for words.
     */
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

        // Bundle.getInt returns 0 when the key is absent, so a missing argument reads as book id
        // 0.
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

        // One sound per history row, in history order; repeated sounds stay repeated.
        String[] arr_sound = new String[history_list.size()];

        for (int i = 0; i < history_list.size(); i++) {
            arr_sound[i] = history_list.get(i).sound;
        }

        List<YubiDbContentManager.db_word> words = null;
        try {
            mng_content = new YubiDbContentManager(getActivity(), cb_info.lang, cb_info.content_key);
            // Looks up word records for all the history sounds at once; with no history rows the
            // list below is never filled and no adapter is set.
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

                // Matches every word record with the same sound, so a sound with two word records
                // gives two rows and one with none gives no row. E.g. history [a, b] against words
                // [b, a] yields rows a then b, following history order.
                for (j = 0; j < words.size(); j++) {
                    if (history_list.get(i).sound.equals(words.get(j).sound)) {
                        mListdatas_fl.getList().add(
                            new ContentWordListData(
                                words.get(j).sound,
                                words.get(j).japanese,
                                words.get(j).alien,
                                words.get(j).ruby,
                                words.get(j).page,
                                    2
                            )
                        );
                    }
                }
            }

            // アダプタ
            pfadapter = new ContentWordListAdapter(getActivity(), 0, mListdatas_fl.getList());

            // Found inside this fragment's own view inflated in onCreateView.
            ListView lv = (ListView)getView().findViewById(R.id.fragment_content_usage_history_list_listview);
            lv.setAdapter(pfadapter);
            lv.setOnItemClickListener(this);
        }
    }

    /**
     * select_pos is kept because the dialog's confirm handler reads it later to find the row to
     * delete.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 選択されたリストアイテムの位置を記憶する
        select_pos = position;

        // 選択されたリストアイテムの情報を取得する
        ContentWordListData dt = pfadapter.getItem(select_pos);

        String id_str = String.valueOf(view.getId());
        Log.v("info","id_str:"+id_str);

        // Branches on the id of the clicked view that the list passes in; any other id counts as a
        // tap on the row body.
        switch (view.getId()) {
            case R.id.imageDelete:
                // 履歴の削除を行う(確認ダイアログを表示）
                showDeleteDialog();
                break;
            case R.id.imagePreview:
                // プレビューする
                break;
            default:
                // ページを選択して、詳細ページへ遷移する
                ((MainActivity) getActivity()).setContentSelectPage(dt.getPage());

                // 編集画面と履歴リストの2画面分戻る
                FragmentManager fm = getFragmentManager();
                // Two pops return past both this edit screen and the history list that opened it.
                fm.popBackStack();

                fm.popBackStack();
                break;
        }
    }

    // 言葉をよく使うリストから削除するダイアログ表示
    public void showDeleteDialog() {
        // The positive button deletes and the neutral one only cancels; setCancelable(false) keeps
        // back and outside taps from dismissing it.
        AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(getActivity());

        // ////////////////////////////////////////////////////////////////////////////
        // タイトル/メッセージのセット
        // ////////////////////////////////////////////////////////////////////////////
        // タイトル
        alertDlgBldr.setTitle(R.string.alert_dialog_title_content_favorites_delete);
        // メッセージ
        alertDlgBldr.setMessage(R.string.alert_dialog_message_content_favorites_delete);

        // ////////////////////////////////////////////////////////////////////////////
        // ボタンイベントハンドラの登録
        // ////////////////////////////////////////////////////////////////////////////
        // ボタン２がタップされた場合に呼び出されるハンドラを登録
        alertDlgBldr.setPositiveButton(R.string.alert_dialog_button2_content_favorites_delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 選択されたリストアイテムの情報を取得する
                        ContentWordListData dt = pfadapter.getItem(select_pos);

                        // リストから選択した音声のアイテムを全て削除する（DBはその音声の行を全て消す）
                        for (int i = pfadapter.getCount() - 1; i >= 0; i--) {
                            if (pfadapter.getItem(i).getSound().equals(dt.getSound())) pfadapter.remove(pfadapter.getItem(i));
                        }

                        // 履歴のリストから削除する
                        deleteContentUsageHistory(dt.getSound());
                    }
                });
        // ボタン１がタップされた場合に呼び出されるハンドラを登録
        alertDlgBldr.setNeutralButton(R.string.alert_dialog_button1_content_favorites_delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログをとじる
                        dialog.cancel();
                    }
                });
        // タップしてもとじない
        alertDlgBldr.setCancelable(false);
        alertDlgBldr.create().show();
    }

    /**
     * Opens a fresh manager for the delete and closes it in finally, so it is closed even if the
     * delete throws.
     */
    private final void deleteContentUsageHistory(String sound) {

        YubiDbManager db_mng = null;

        try {
            db_mng = new YubiDbManager(getActivity());
            db_mng.setDeleteContentUsageHistoryList(m_content_book_id, sound);
        } finally {
            db_mng.close();
        }
    }

    /**
     * Shows only the return menu item. It also hides the Up button, disables the home icon and
     * locks the drawer closed.
     */
    public void onResume() {
        super.onResume();

        /* actionbarのメニュー表示を切り替え */
        String actionbarMenu[] = {"menu_favorites_list_return"};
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

    }

    /**
     * 言葉をよく使うリスト：戻る
     * @param なし
     * @return void
     */
    @Override
    public void actionMenuFavoritesReturn() {

        // A single pop returns to the history list this edit screen was opened from.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }
}
