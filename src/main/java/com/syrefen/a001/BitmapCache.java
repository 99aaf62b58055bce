/*
 * Keeps decoded bitmaps under string keys in one lazily created shared instance. Each bitmap sits
 * behind a SoftReference, so the garbage collector may clear it under memory pressure and a later
 * lookup then misses. The map exists only when AndroidVersionUtils.hasHoneycomb() is true;
 * otherwise adds and removes do nothing and lookups return null.
 */
package com.syrefen.a001;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapCache {

	private static BitmapCache bitmapCache = null;

	private Map<String, SoftReference<Bitmap>> mReusableBitmaps;

	/**
	 * @return インスタンス
	 */
	synchronized public static BitmapCache getInstance() {

		if (bitmapCache == null) {
			bitmapCache = new BitmapCache();
		}

		return bitmapCache;
	}

	/**
	 * コンストラクタ 初期化処理のみ
	 */
	private BitmapCache() {

		init();
	}

	/**
	 * 初期化
	 */
	private void init() {
		if (AndroidVersionUtils.hasHoneycomb()) {
			mReusableBitmaps = Collections
					.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		}
	}

	/**
	 * 追加 BitmapCache内に値が追加されていなければ追加します
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void addToCache(String key, Bitmap bitmap) {

		// A key whose bitmap is still held is ignored, so the first bitmap stored under it stays.
		if (mReusableBitmaps != null && getFromCache(key) == null) {
			mReusableBitmaps.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * 
	 * 削除
	 * 
	 * @param key
	 */
	public void removeFromCache(String key) {

		if(mReusableBitmaps != null && mReusableBitmaps.containsKey(key)){
			mReusableBitmaps.remove(key);
			Log.i("st", key);
		}
	}

	public Bitmap getFromCache(String key) {

		if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
			// Iterating a synchronizedMap's key set needs a manual lock on the map itself; puts
			// and removes from other threads wait on the same lock.
			synchronized (mReusableBitmaps) {
				for (final Iterator<String> iterator = mReusableBitmaps.keySet().iterator(); iterator
						.hasNext();) {
					String getKey = iterator.next();
					if(getKey.equals(key)){
						final Bitmap bitmap = mReusableBitmaps.get(getKey).get();
						if (bitmap != null) {
							return bitmap;
						}
						// A key that matches but whose bitmap was collected ends the search with
						// null, and addToCache will then replace that entry.
						break;
					}
				}
			}
		}

		return null;

	}

}
