/*
 * Wraps a list of detail rows; getList returns that same list object, not a copy.
 */
package com.syrefen.a001;

import java.util.List;

/**
 * 50音詳細一覧の行リスト
 */
public class IndexListDetailDatas {

	private List<IndexListDetailData> mItems;

	public IndexListDetailDatas(List<IndexListDetailData> items) {
		mItems = items;
	}

	public List<IndexListDetailData> getList() {
		return mItems;
	}
}
