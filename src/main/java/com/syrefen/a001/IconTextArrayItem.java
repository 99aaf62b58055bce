/*
 * One row of the page list. isHeader is true only when header is 1; any other value makes a page
 * row with an icon, caption and page number.
 */
package com.syrefen.a001;

import android.graphics.Bitmap;

/**
 * ページ一覧の1行：見出し行（header 1）またはサムネイル付きページ行（header 0）
 */
public class IconTextArrayItem {

	private Bitmap mIcon;
	private String mSection;
	private String mCaption;
	private int mPage;
	private int mHeader;

	public IconTextArrayItem(Bitmap icon, String section, String caption, int page, int header) {
		mIcon = icon;
		mSection = section;
		mCaption = caption;
		mPage = page;
		mHeader = header;
	}

	public Bitmap getIcon() {
		return mIcon;
	}

	public String getSection() {
		return mSection;
	}

	public String getCaption() {
		return mCaption;
	}

	public int getPage() {
		return mPage;
	}

	public boolean isHeader() {
		return mHeader == 1;
	}
}
