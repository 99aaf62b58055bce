package com.syrefen.a001;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 地図画像のダウンロード. Run it off the UI thread.
 */
public class DownloadMapImage {

	/**
	 * GETs url with the form parameters and decodes the reply.
	 * @return the image, or null on a non-200 reply, an error or a body that is no image
	 */
	public Bitmap download(String url, List<NameValuePair> params) {
		Bitmap bitmap = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			//タイムアウト設定
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, DownloadImageLoader.HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DownloadImageLoader.HTTP_SO_TIMEOUT);
			HttpGet get = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		} catch (Exception e) {
			Log.d("DownloadMapImage", "download failed: " + url, e);
		}
		return bitmap;
	}
}
