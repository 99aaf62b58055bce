/*
 * Adds nothing to IndexSearchResult; the constructor only passes the six values through.
 */
package com.syrefen.a001;

/**
 * 50音詳細・検索結果の1行。中身は IndexSearchResult と同じ。
 */
public class IndexListDetailData extends IndexSearchResult {

	public IndexListDetailData(int page, String sound, String japanese, String alien, String ruby, String kana) {
		super(page, sound, japanese, alien, ruby, kana);
	}
}
