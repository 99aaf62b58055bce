/*
 * Searches a content book's index by keyword and also lists its kana headings the way
 * IndexListFragment does. The keyword comes from the text field on Enter or from the system speech
 * recognizer. keywordSearch shows a progress dialog and runs IndexKeyWordSearchTask with the
 * keyword; the task reports back through onTaskFinished. Hits are packed into IndexSearchResult
 * parcelables and shown in IndexSearchListDetailFragment, while an empty result shows an error
 * dialog. The ButterKnife binding in onCreateView must happen before onActivityCreated, which uses
 * the bound views together with the "content_book_id" argument.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public class IndexSearchFragment extends Fragment  implements AsyncTaskCallbacks,actionMenuIndexListListenerInterface,BackPressedListener{


	/**
	 * A free-form speech recognition request with a prompt, built once in onActivityCreated and
	 * reused for every press of the speech button.
	 */
	Intent				speakIntent;
	/**
	 * True when at least one activity can handle ACTION_RECOGNIZE_SPEECH; it decides whether the
	 * speech button is enabled and visible.
	 */
	boolean				speakServiceFlag;
	public final static int	RECOGNIZER_RESULTCODE_OK	= Activity.RESULT_OK;
	public final static int	RECOGNIZER_RESULTCODE_ERROR	= 0;
	public final static int	RECOGNIZER_RESULTCODE_CANCELL= 1;
	/**
	 * The request code passed to startActivityForResult and matched in onActivityResult.
	 */
	public final static int	RECOGNIZER_REQUESTCODE		= 1000;
	@BindView(R.id.indexsearch_list)ListView mListView;
	@BindView(R.id.indexsearch_edittext)EditText mEditText;
	@BindView(R.id.speech_button)ImageButton mImageButton;
	
	/**
	 * Holds the last keyword from typing or speech; keywordSearch passes it to the task.
	 */
	String keyword = "";

	/**
	 * Kept so onTaskFinished can read the results of the task it started.
	 */
	IndexKeyWordSearchTask  mIndexKeyWordSearchTask;
	
	// 50音索引リスト
	private List<YubiDbContentManager.db_japanese> mIndexList;
	private YubiDbOpenHelper.db_content_book mCbInfo;
	private Context mContext;
	private int m_content_book_id;		// コンテンツ指さしDB主キー
	private InputMethodManager mInputMethodManager;
	protected Dialog mDialog;
	/**
	 * Set in onTaskFinished from the task's word list; null or empty leads to the error dialog.
	 */
	List<YubiDbContentManager.db_word> results;
    @Override
    public View onCreateView(
    	LayoutInflater inflater,
    	ViewGroup container,
    	Bundle savedInstanceState){

    	// Clears whatever the container already holds before this layout is inflated.
    	container.removeAllViews();

    	//レイアウトの結合
        View view = inflater.inflate(R.layout.fragment_indexsearch,
        		container,
                false);
        // Fills mListView, mEditText and mImageButton; they stay null until this runs.
        ButterKnife.bind(this,view);
        return view;
    }

 	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

 		super.onActivityCreated(savedInstanceState);

 		// ローカルの音声認識アプリの存在チェック
 		speakServiceFlag =
 				isIntentAvailable(getActivity(), RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

 		//音声認識のためのIntent
 	        speakIntent = new Intent(
 	        RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
 	        // The free-form model together with the prompt string are the only extras set on the
 	        // recognition request.
 	        speakIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
 	        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
 	        speakIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources()
 	        .getString(R.string.index_search_speaking_message));

 	        //keyboard
 		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // mContext and mCbInfo must be set before setList, which opens the database with them.
        mContext = getActivity();
 		m_content_book_id = getArguments().getInt("content_book_id");
 	    mCbInfo = ContentBook.getContent(mContext, m_content_book_id);

		// 一覧表を作る
		setList();

		// リスト表示時のクリックイベント
 		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

 			@Override
 			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 				// The keyboard is hidden after the detail transaction is committed.
 				showIndexListDetailFragment(mIndexList.get(position).idx, mIndexList.get(position).kana);
 				mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
 			}

 		});

 		// キー入力時のイベント
 		mEditText.setOnKeyListener(new View.OnKeyListener(){
 	        public boolean onKey(View v, int keyCode, KeyEvent event) {
 	            // Only the key-down event is handled, so one Enter press starts at most one
 	            // search.
 	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
 	            	if (keyCode == KeyEvent.KEYCODE_ENTER) {
 	            		Spannable spn = (SpannableStringBuilder)mEditText.getText();
						keyword = spn.toString();
						// An empty keyword shows the keyword-miss dialog and hides the keyboard
						// instead of searching.
						if (keyword.length() < 1 ){
							 showErrorDialog(R.string.map_keyword_miss);
							 mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							return false;
						}
						else {
							keywordSearch();
	 	            	}
 	        		}
 	            }
 	            // Returning false leaves the key event to the EditText's own handling as well.
 	            return false;
 	        }

 	    });

 		// Without a recognizer the button is disabled and removed from the layout (GONE), not just
 		// hidden.
 		mImageButton.setEnabled(speakServiceFlag);
 		if (!speakServiceFlag){
 			mImageButton.setVisibility(View.GONE);
 		}

 		mImageButton.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {

 				// Speech input is only started when AppUtility reports a network connection;
 				// otherwise the offline dialog is shown.
 				if (!AppUtility.isNetWork(getActivity())){

 					AppUtility.showDialogOffline(getActivity());
 				}
 				else {
 					try{
 						// Any exception from starting the recognizer is caught and dropped, so the
 						// button press just does nothing.
 						startActivityForResult(speakIntent, RECOGNIZER_REQUESTCODE);
 					}catch(Exception e){
 						}
 					}
 				}
 		 });
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Logs every result code, including those from other requests.
		Log.v("debug", "RecognizerIntent resultCode is " + resultCode);

	    // A search runs only for this request code, with data present and RESULT_OK. Any other
	    // outcome, including cancel, goes to the else branch and toggles the soft keyboard.
	    if(requestCode == RECOGNIZER_REQUESTCODE	&& data != null && resultCode == RECOGNIZER_RESULTCODE_OK) {
	        List<String> result = data.getStringArrayListExtra(
	                RecognizerIntent.EXTRA_RESULTS);

	        // Only the first recognized string is used as the keyword.
	        String spokenText = result.get(0);
	        // The field is cleared and then set, so the spoken text replaces anything typed
	        // earlier.
	        mEditText.setText("");
	        mEditText.setText(spokenText);

	        Spannable spn = (SpannableStringBuilder)mEditText.getText();

			keyword = spn.toString();

			keywordSearch();
	    }
	    else {
    		mEditText.setFocusable(true);
    		mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}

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

		((MainActivity)getActivity()).getMPlanetTitles();

		// The title is set through the Activity directly, unlike the detail fragment, which goes
		// through MainActivity.setTitle.
		getActivity().setTitle(R.string.index_search);

		// ドロワーを閉じた状態でロックする
		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

	}

	//-----------------------------------------------------------
	// 一覧表の作成
	//-----------------------------------------------------------
	private void setList() {

		// db open
		YubiDbContentManager yubiDb = null;
		try {
			// The database is opened with the content book read in onActivityCreated and closed in
			// finally.
			yubiDb = new YubiDbContentManager(mContext, mCbInfo.lang, mCbInfo.content_key);
			mIndexList = yubiDb.getIndexList();		// 日本語索引一覧
		}
		finally {
			yubiDb.close();
		}

		// カナ一覧
		List<String> k_list = new ArrayList<String>();
		for(YubiDbContentManager.db_japanese item: mIndexList) {
			k_list.add(item.kana);
		}

		// ListViewのAdapterとArrayListの関連付け
		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, k_list);

		// Row i shows mIndexList.get(i).kana, which the click listener relies on to map a position
		// to idx and kana.
		mListView.setAdapter(arrayadapter);
	}

	//-----------------------------------------------------------
	/** 50音詳細画面 */
	//-----------------------------------------------------------
	private void showIndexListDetailFragment(int idx, String kana) {
		Fragment fragment = new IndexListDetailFragment();
		Bundle args = new Bundle();
		// The id comes from the loaded content book record rather than from the argument field.
		// The other keys match those IndexListDetailFragment reads.
		args.putInt("content_book_id", mCbInfo.id);
		args.putInt("idx", idx);
		args.putString("kana", kana);
		fragment.setArguments(args);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void keywordSearch(){

		// A new dialog is created for each search and handed to the task below, which receives it
		// together with this fragment as the callback.
		mDialog = new Dialog(mContext);

		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.progress_dialog_indexsearch);

		// The dialog can be cancelled by the user.
		mDialog.setCancelable(true);
		// Dialogを表示
		mDialog.show();


 		mIndexKeyWordSearchTask = new IndexKeyWordSearchTask(mContext,mCbInfo,mDialog,this);
        // The keyword is passed as the task's single parameter.
        mIndexKeyWordSearchTask.execute(keyword);
	}

	@Override
	public void onTaskFinished() {

		// Reads the last task's result after it finishes; onTaskCancelled does nothing, so a
		// cancelled search leaves the screen unchanged.
		results = mIndexKeyWordSearchTask.getDbWordList();


			// A null or empty list shows the same keyword-miss dialog that is used for an empty
			// typed keyword.
			if (results != null  && !results.isEmpty()){

				setParcelable(results);
			}
			else {
				showErrorDialog(R.string.map_keyword_miss);
			}
	}

	/**
	 * エラーダイアログ．
	 *
	 * @param resId
	 *            メッセージのリソースID
	 */
	private void showErrorDialog(int resId) {


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// set dialog message
		alertDialogBuilder.setMessage(resId).setCancelable(false);
		alertDialogBuilder.setNegativeButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, close the dialog
							dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	private void setParcelable(List<YubiDbContentManager.db_word> results){

		// Each db_word is copied field by field into an IndexSearchResult so the list can go into
		// the Bundle as parcelables.
		ArrayList<IndexSearchResult> resultArray = new ArrayList<IndexSearchResult>();

		for(YubiDbContentManager.db_word result: results) {
			IndexSearchResult resultData = new IndexSearchResult(result.page,result.sound,result.japanese,result.alien,result.ruby,result.kana);
			resultArray.add(resultData);
		}

		IndexSearchListDetailFragment fragment = new IndexSearchListDetailFragment();

		Bundle args = new Bundle();

		// The key "dbwordresult" and "content_book_id" are the arguments handed to
		// IndexSearchListDetailFragment.
		args.putParcelableArrayList("dbwordresult",resultArray);
		args.putInt("content_book_id", mCbInfo.id);
		fragment.setArguments(args);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// The result screen replaces this one and is added to the back stack, so popping returns
		// here.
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
		// Pops one back-stack entry, leaving the search screen.
		fm.popBackStack();
	}

	/**
	 * 利用可能なActivityの存在チェック．
	 * @param c コンテキスト
	 * @param action 検索対象のIntent Action 文字列
	 * @return Intent Action に対応するActivityが存在する場合は<code>true</code>
	 */
	private static boolean isIntentAvailable(Context c, String action) {
		// MATCH_DEFAULT_ONLY limits the check to activities that accept CATEGORY_DEFAULT, which
		// plain startActivity-style intents require.
		PackageManager pm = c.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> infolist = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// An empty match list means no recognizer is installed, and the speech button is hidden.
		return (infolist.size() > 0);
	}

	@Override
	public void onTaskCancelled() {
	}

	//-----------------------------------------------------------
		// バックキー押下時の処理
		//-----------------------------------------------------------
		@Override
		public boolean onBackPressed() {
			// The back key takes the same path as the return menu item and always reports true.
			actionMenuIndexListReturn();
			return(true);
		}
}
