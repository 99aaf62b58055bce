package com.syrefen.a001;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 短縮URLの取得 (ServerUrl.URL_GOOGLE_APIS_URL_SHORTENER). Run it off the UI thread.
 */
public class Googl {

	/**
	 * Posts {"longUrl": longUrl} and reads the short URL from the answer's "id".
	 * @return the short URL, or null on a non-200 reply or an error
	 */
	public String download(String longUrl) {
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(ServerUrl.URL_GOOGLE_APIS_URL_SHORTENER);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(new JSONObject().put("longUrl", longUrl).toString(), "UTF-8"));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getString("id");
			}
		} catch (Exception e) {
			Log.d("Googl", "shortening failed: " + longUrl, e);
		}
		return null;
	}
}
