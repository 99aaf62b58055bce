/*
 * Fetches an image with an Apache HttpClient GET on a loader background thread and decodes it into
 * a Bitmap. The constructor turns the Bundle's URL and optional parameter Bundle into a query
 * list. loadInBackground attaches member and language cookies for the server domain and applies
 * 30-second timeouts. It requires status 200 and decodes the body, returning null on any failure.
 */
package com.syrefen.a001;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadImageLoader extends AsyncTaskLoader<Bitmap> {
	//送信Key
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_PARAM = "param";
	public static final String BUNDLE_KEY_FILE = "file";

	public static final int HTTP_CONNECTION_TIMEOUT = 30 * 1000;
	public static final int HTTP_SO_TIMEOUT = 30 * 1000;

	//URL
	private String mUrl = "";
	//パラメータ
	private List<NameValuePair> mParams = null;
	//Context
	private Context mContext;
	/**
	 * コンストラクタ
	 * @param context
	 */
	public DownloadImageLoader(Context context, Bundle bundle) {
		super(context);
		mContext = context;
		//送信先URL
		mUrl = bundle.getString(BUNDLE_KEY_URL);
		//送信パラメータ
		Bundle param_bundle = bundle.getBundle(BUNDLE_KEY_PARAM);
		mParams = new ArrayList<>();
		// A missing parameter Bundle is allowed and gives an empty query, so the request URL ends
		// in a bare question mark.
		if(param_bundle != null) {
			for(String key : param_bundle.keySet()) {
				//送信パラメータ設定
				mParams.add(new BasicNameValuePair(key, param_bundle.getString(key)));
			}
		}
	}

	@Override
	public Bitmap loadInBackground() {
		Bitmap bitmap = null;
		//クライアント生成、セッション設定
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			BasicClientCookie cookie = new BasicClientCookie("auth_member_id", Member.getID(mContext));
			// Cookies are scoped to the server domain with path /, so the client sends them only
			// on requests to that domain.
			cookie.setDomain(ServerUrl.getDomain());
			cookie.setPath("/");
			client.getCookieStore().addCookie(cookie);
			cookie = new BasicClientCookie("terminal_lang", Lang.getTerminalLang());
			cookie.setDomain(ServerUrl.getDomain());
			cookie.setPath("/");
			client.getCookieStore().addCookie(cookie);
			//タイムアウト設定
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_SO_TIMEOUT);
			//GETリクエスト作成
			HttpGet get = new HttpGet();
			//パラメータをuri化
			String param = URLEncodedUtils.format(mParams, "UTF-8");
			get.setURI(new URI(mUrl + "?" + param));
			//リクエスト実行
			HttpResponse response = client.execute(get);
			// Only exactly 200 is accepted; any other status, even another 2xx, throws and is
			// caught, leaving the result null.
			if(response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException();
			}
			bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
		} catch (Exception e){
		} finally {
			// The body is fully decoded before this point, so shutting down the connection manager
			// here releases the socket without cutting the stream short.
			client.getConnectionManager().shutdown();
		}
		return bitmap;
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
