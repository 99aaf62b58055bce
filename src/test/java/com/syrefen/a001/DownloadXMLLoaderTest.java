/*
 * Checks DownloadXMLLoader against the ContentServer started in setUp, calling the loader
 * synchronously through loadInBackground. load builds the loader's bundle: the full URL under
 * "url" and the request's form values in a nested "param" bundle. read flattens the returned
 * plist-like XML into a key-to-text map. One test expects null for a path the server does not
 * answer. The other chains auth, purchase and book-info requests and checks that the purchase
 * shows in the book info.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadXMLLoaderTest {
	private Context mContext;

	@Before
	public void setUp() {
		ContentServer.start();
		mContext = RuntimeEnvironment.getApplication();
		// Every test runs as member 2001, and the same id is also sent explicitly in each
		// request's params.
		AppPreferences.putString(mContext, "member_id", "2001");
	}

	private XmlPullParser load(String path, String... params) {
		Bundle bundle = new Bundle();
		bundle.putString("url", ServerUrl.getUrl(path));
		Bundle param = new Bundle();
		// Params alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException at
		// params[i + 1] for the last key.
		for (int i = 0; i < params.length; i += 2) {
			param.putString(params[i], params[i + 1]);
		}
		bundle.putBundle("param", param);
		// loadInBackground runs on the test thread, so the response, or null, is ready when this
		// returns.
		return new DownloadXMLLoader(mContext, bundle).loadInBackground();
	}

	/** Each <key> with the text that follows it, as the app's flat readers take them. */
	private static Map<String, String> read(XmlPullParser xml) throws Exception {
		Map<String, String> values = new HashMap<>();
		String key = "";
		for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
			// A <key> records its text as the current key with "" as its value, so a key followed
			// by a <dict> rather than a value tag stays mapped to "".
			if (e == XmlPullParser.START_TAG && xml.getName().equals("key")) {
				key = xml.nextText();
				values.put(key, "");
			} else if (e == XmlPullParser.START_TAG && !xml.getName().equals("dict") && !xml.getName().equals("plist")) {
				// A value tag that appears before any <key> is stored under the empty key.
				values.put(key, xml.nextText());
			}
		}
		return values;
	}

	@Test
	public void failingRequestGivesNull() {
		// A path the server does not serve makes the loader return null rather than a parser.
		assertNull(load("/api/unknown.html", "member_id", "2001"));
	}

	@Test
	public void purchaseShowsInBookInfo() throws Exception {
		// The auth response supplies the ProductId that the purchase request must send back.
		Map<String, String> auth = read(load(ServerUrl.URL_BOOKAUTH, "member_id", "2001", "content_key", "dining", "grade", "1"));
		assertEquals("OK", auth.get("Status"));
		Map<String, String> bought = read(load(ServerUrl.URL_BOOKPURCHASE, "member_id", "2001", "content_key", "dining", "grade", "1",
				"product_id", auth.get("ProductId")));
		assertEquals("OK", bought.get("Status"));

		Map<String, String> info = read(load(ServerUrl.URL_BOOKINFO, "member_id", "2001", "os", "android"));
		// "dining" is followed by its <dict>, which read skips, so it stays at "". That empty
		// entry shows the bought book is listed.
		assertEquals("", info.get("dining"));
		// The Grade and ja values come from the entries inside that dict, which are read as flat
		// keys.
		assertEquals("1", info.get("Grade"));
		assertEquals("レストランの会話", info.get("ja"));
	}
}
