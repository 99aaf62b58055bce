/*
 * Fetches an XML document with an Apache HttpClient GET and returns it as an XmlPullParser ready
 * to parse from the start. The constructor copies the URL and query parameters from the Bundle.
 * loadInBackground sends the same member and language cookies as the image loader and reads the
 * whole body of a 200 response into memory. It wraps that body in a parser and returns null on any
 * other status or on error.
 */
package com.syrefen.a001;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class DownloadXMLLoader extends AsyncTaskLoader<XmlPullParser> {
	//送信Key
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_PARAM = "param";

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
	public DownloadXMLLoader(Context context, Bundle bundle) {
		super(context);
		mContext = context;
		//送信先URL
		mUrl = bundle.getString(BUNDLE_KEY_URL);
		//送信パラメータ
		Bundle param = bundle.getBundle(BUNDLE_KEY_PARAM);
		mParams = new ArrayList<>();
		// The parameter Bundle is required here: callers must put one under BUNDLE_KEY_PARAM, even
		// if it is empty.
		for(String key : param.keySet()) {
			//送信パラメータ設定
			mParams.add(new BasicNameValuePair(key, param.getString(key)));
		}
	}

	@Override
	public XmlPullParser loadInBackground() {
		XmlPullParser xml = null;
		String data = null;
		//クライアント生成、セッション設定
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			BasicClientCookie cookie = new BasicClientCookie("auth_member_id", Member.getID(mContext));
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
			if(mParams == null) {
				mParams = new ArrayList<>();
			}
			String param = URLEncodedUtils.format(mParams, "UTF-8");
			get.setURI(new URI(mUrl + "?" + param));
			//リクエスト実行
			HttpResponse response = client.execute(get);
			// A non-200 status throws nothing; xml simply stays null.
			if(response.getStatusLine().getStatusCode() == 200) {
				//データ取得
				byte[] bytes = EntityUtils.toByteArray(response.getEntity());
				data = new String(bytes, "utf-8");
				xml = Xml.newPullParser();
				xml.setInput(new StringReader(data));
			}
		} catch (Exception e){
			// Any failure, including a parser setup error after xml was created, yields null
			// rather than a half-initialized parser.
			xml = null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return xml;
	}
}
