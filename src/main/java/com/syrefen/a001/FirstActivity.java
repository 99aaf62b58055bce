/*
 * A launch screen that shows nothing itself. When online, it downloads the config XML through a
 * loader, flattens it into a map from element name to text and passes that on; when offline, it
 * passes null. startNextActivity lets ConfigManager judge the notice settings, then opens
 * MainActivity if the consent preference is set or ConsentActivity if not, and finishes.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * 起動画面：お知らせ設定（config.xml）を読んで判定し、同意画面またはメイン画面を開く
 */
public class FirstActivity extends Activity implements LoaderManager.LoaderCallbacks<XmlPullParser> {

	private static final int LOADER_ID_CONFIG = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// オフライン時は保存済みの設定で判定する
		if (!AppUtility.isNetWork(this)) {
			startNextActivity(null);
			return;
		}

		Bundle args = new Bundle();
		args.putString(DownloadXMLLoader.BUNDLE_KEY_URL, ConfigManager.CONF_XML_URL);
		args.putBundle(DownloadXMLLoader.BUNDLE_KEY_PARAM, new Bundle());
		getLoaderManager().initLoader(LOADER_ID_CONFIG, args, this);
	}

	@Override
	public Loader<XmlPullParser> onCreateLoader(int id, Bundle args) {
		DownloadXMLLoader loader = new DownloadXMLLoader(this, args);
		// forceLoad starts the download right away instead of waiting for the loader's own start.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<XmlPullParser> loader, XmlPullParser xml) {
		HashMap<String, String> config = null;
		// A null parser leaves config null, the same value the offline path passes on.
		if (xml != null) {
			// 要素名と値（date, show_information）のマップにする
			config = new HashMap<String, String>();
			try {
				String name = null;
				// Each text node is stored under the name of the latest start tag, so
				// <date>x</date> gives date → "x". Nesting is flattened, and a later element with
				// the same name overwrites the earlier one.
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						name = xml.getName();
					} else if (eventType == XmlPullParser.TEXT && !xml.isWhitespace()) {
						config.put(name, xml.getText().trim());
					}
				}
			} catch (Exception e) {
				// On a parse error, the entries read so far are kept and the screen still moves
				// on.
				e.printStackTrace();
			}
		}
		startNextActivity(config);
	}

	@Override
	public void onLoaderReset(Loader<XmlPullParser> loader) {
	}

	/**
	 * お知らせを判定し、同意済みならメイン画面、未同意なら同意画面へ
	 */
	private void startNextActivity(HashMap<String, String> config) {
		ConfigManager.getInstanceWithActivity(this).judgeShouldShowInfoFirst(config);

		// The consent flag defaults to false, so a fresh install goes to ConsentActivity.
		Class<?> next = AppPreferences.getBoolean(this, "consent") ? MainActivity.class : ConsentActivity.class;
		Intent intent = new Intent(this, next);
		// Forwards whether this launch came from a notification; the value is false when the extra
		// is absent.
		intent.putExtra("notification", getIntent().getBooleanExtra("notification", false));
		if (!AppUtility.isNetWork(this)) {
			intent.putExtra("offline_flg", true);
		}
		startActivity(intent);
		// finish takes this screen off the back stack so that Back does not return to it.
		finish();
	}
}
