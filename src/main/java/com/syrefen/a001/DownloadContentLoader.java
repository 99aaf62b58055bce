/*
 * Downloads a file over HTTP GET on a loader background thread and writes it to a path given in
 * the constructor's Bundle, reporting percent progress through a callback. The constructor copies
 * the URL, query parameters, target path and expected size out of the Bundle. loadInBackground
 * builds the query URL, sends member and language cookies, and streams the body to the file. It
 * returns true only when the whole body was written. cancel() sets a volatile flag that the read
 * loop checks between chunks, so a running download stops early and returns false.
 */
package com.syrefen.a001;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class DownloadContentLoader extends AsyncTaskLoader<Boolean> {
	//バッファサイズ
	private static final int HTTP_DOWNLOAD_BUFFER = 50 * 1024;
	//HTTP Download進捗表示間隔
	private static final int PROGRESS_VIEW_PERIOD = 10;
	
	//送信Key
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_PARAM = "param";
	public static final String BUNDLE_KEY_FILE = "file";
	public static final String BUNDLE_KEY_FILESIZE = "filesize";

	public static final int HTTP_CONNECTION_TIMEOUT = 60 * 1000;
	public static final int HTTP_SO_TIMEOUT = 60 * 1000;

	//URL
	private String mUrl = "";
	//パラメータ
	private List<NameValuePair> mParams = null;
	//保存ファイル名
	private String mFile = "";
	//ファイルサイズ
	private Long mFileSize;
	//Context
	private Context mContext;
	//進捗通知インターフェース
	private LoaderProgressCallbacks mProgressInfe = null;
	//処理中断フラグ
	private volatile boolean mCancel = false;
	/**
	 * コンストラクタ
	 * @param context
	 */
	public DownloadContentLoader(Context context, LoaderProgressCallbacks recipient, Bundle bundle) {
		super(context);
		mContext = context;
		mProgressInfe = recipient;
		//送信先URL
		mUrl = bundle.getString(BUNDLE_KEY_URL);
		//送信パラメータ
		Bundle param_bundle = bundle.getBundle(BUNDLE_KEY_PARAM);
		mParams = new ArrayList<>();
		for(String key : param_bundle.keySet()) {
			//送信パラメータ設定
			mParams.add(new BasicNameValuePair(key, param_bundle.getString(key)));
		}
		//ファイル名
		mFile = bundle.getString(BUNDLE_KEY_FILE);
		mFileSize = bundle.getLong(BUNDLE_KEY_FILESIZE);
	}

	@Override
	public Boolean loadInBackground() {
		// Cleared at every start, so a cancel() that arrives before this point is forgotten and
		// the download still runs.
		mCancel = false;
		long total = 0;
		InputStream is = null;
		FileOutputStream os = null;
		try {
			File file = new File(mFile);
			// Removing an old file first means a request that fails before the output stream is
			// opened leaves no file at this path.
			if(file.exists()) {
				file.delete();
			}
			//データサイズ
			long datasize = mFileSize;
			//HTTP Connection 設定
			String param = URLEncodedUtils.format(mParams, "UTF-8");
			URL url = new URL(mUrl + "?" + param);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Redirects are not followed, so a 3xx reply fails the 2xx check below and the load
			// returns false.
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			con.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			con.setReadTimeout(HTTP_SO_TIMEOUT);
			con.setRequestProperty("Cookie", "auth_member_id=" + Member.getID(mContext) + "; terminal_lang=" + Lang.getTerminalLang());
			//受信ストリームと保存先
			is = con.getInputStream();
			os = new FileOutputStream(mFile, false);
			//成功チェック
			int responseCode = con.getResponseCode();
			if(!(200 <= responseCode && responseCode < 300)) {
				throw new DownloadException();
			}
			//ファイル保存
			byte[] buf = new byte[HTTP_DOWNLOAD_BUFFER];
			int len = 0;
			int count = 0;
			Integer pos = 0;
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				if(mCancel) {
					//キャンセル処理
					return false;
				}
				os.write(buf, 0, len);
				//受信済みデータ量
				total += len;
				// Progress is reported on every twelfth read: count climbs from 0 to 11 over
				// eleven reads, and the next read, seeing 11 > 10, reports and resets. For
				// example, 600 KB received of a 1200 KB file gives pos = 100 * 614400 / 1228800 =
				// 50.
				if(count > PROGRESS_VIEW_PERIOD) {
					pos = (int) ((100L * total) / datasize);
					mProgressInfe.onProgressUpdate(pos);
					count = 0;
				} else {
					count++;
				}
			}
			mProgressInfe.onProgressUpdate(100);
			return true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Boolean result) {
	}
	/**
	 * ダウンロード中断
	 */
	public void cancel() {
		mCancel = true;
		cancelLoad();
	}
	
}
