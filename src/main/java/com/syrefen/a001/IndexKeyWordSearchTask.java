/*
 * Runs the keyword search on a background thread against the book's word database, which is opened
 * and closed within that one call. The progress dialog and the task are linked both ways:
 * cancelling the dialog cancels the task, and either outcome dismisses the dialog before the
 * matching callback runs.
 */
package com.syrefen.a001;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.List;

/**
 * キーワードで索引（word テーブル）を検索する。
 * 終了時に進捗ダイアログを閉じ、コールバックに通知する。結果は getDbWordList() で取得。
 */
public class IndexKeyWordSearchTask extends AsyncTask<String, Void, List<YubiDbContentManager.db_word>> {

	private Context mContext;
	private YubiDbOpenHelper.db_content_book mCbInfo;
	private Dialog mDialog;
	private AsyncTaskCallbacks mCallbacks;
	private List<YubiDbContentManager.db_word> mDbWordList = null;

	public IndexKeyWordSearchTask(Context context, YubiDbOpenHelper.db_content_book db_content_book, Dialog dialog, AsyncTaskCallbacks callbacks) {
		// The application context is kept so that the task does not hold on to an activity.
		mContext = context.getApplicationContext();
		mCbInfo = db_content_book;
		mDialog = dialog;
		mCallbacks = callbacks;
		// ダイアログのキャンセルで検索も中止する
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// true interrupts the background thread; onCancelled then runs instead of
				// onPostExecute, and the result is dropped.
				cancel(true);
			}
		});
	}

	@Override
	protected List<YubiDbContentManager.db_word> doInBackground(String... params) {
		YubiDbContentManager yubiDb = null;
		try {
			yubiDb = new YubiDbContentManager(mContext, mCbInfo.lang, mCbInfo.content_key);
			// params[0] is the keyword, so execute must be called with at least one string.
			return yubiDb.getWordList(params[0]);
		}
		finally {
			// The database is closed whether the query returns or throws.
			if (yubiDb != null) yubiDb.close();
		}
	}

	@Override
	protected void onPostExecute(List<YubiDbContentManager.db_word> result) {
		// The result is stored before the callback runs so that onTaskFinished can read it through
		// getDbWordList.
		mDbWordList = result;
		mDialog.dismiss();
		mCallbacks.onTaskFinished();
	}

	@Override
	protected void onCancelled() {
		mDialog.dismiss();
		mCallbacks.onTaskCancelled();
	}

	public List<YubiDbContentManager.db_word> getDbWordList() {
		return mDbWordList;
	}
}
