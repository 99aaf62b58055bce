/*
 * Holds one book's shelf row, which is fixed when the item is built, plus a selection flag that
 * edit mode changes through setSelectionFlg.
 */
package com.syrefen.a001;

/**
 * 本棚の1冊（本棚リストの1行と、編集モードでの選択状態）
 */
public class BookshelfItem {
	private int id;
	private String lang;
	private String content_key;
	private int grade;
	private String title;
	private int download_flg;
	private int favorites_flg;
	private int update_flg;
	/**
	 * This is the only field that can change after construction.
	 */
	private boolean selection_flg;

	public BookshelfItem(int id, String lang, String content_key, int grade, String title,
			String purchase_date, String version, String file_size, int download_flg,
			int favorites_flg, int update_flg, int upgrade_flg, boolean selection_flg) {
		this.id = id;
		this.lang = lang;
		this.content_key = content_key;
		this.grade = grade;
		this.title = title;
		this.download_flg = download_flg;
		this.favorites_flg = favorites_flg;
		this.update_flg = update_flg;
		this.selection_flg = selection_flg;
	}

	public int getId() {
		return this.id;
	}

	public String getLang() {
		return this.lang;
	}

	public String getContentKey() {
		return this.content_key;
	}

	public int getGrade() {
		return this.grade;
	}

	public String getTitle() {
		return this.title;
	}

	public int getDownloadFlg() {
		return this.download_flg;
	}

	public int getFavoritesFlg() {
		return this.favorites_flg;
	}

	public int getUpdateFlg() {
		return this.update_flg;
	}

	public boolean getSelectionFlg() {
		return this.selection_flg;
	}

	/**
	 * The item is changed in place, so any list or adapter holding this object sees the new
	 * selection without copying it.
	 */
	public void setSelectionFlg(boolean selection_flg) {
		this.selection_flg = selection_flg;
	}
}
