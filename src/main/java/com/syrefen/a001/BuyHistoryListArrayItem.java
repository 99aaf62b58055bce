/*
 * Holds one purchase history row: its id, title, grade and download flag, all read-only after
 * construction.
 */
package com.syrefen.a001;

/**
 * 購入履歴リストの1行
 */
public class BuyHistoryListArrayItem {
	private int id;
	private String title;
	private int grade;
	private int download_flg;

	public BuyHistoryListArrayItem(int id, String purchase_date, String title, int grade, int download_flg) {
		this.id = id;
		this.title = title;
		this.grade = grade;
		this.download_flg = download_flg;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public int getGrade() {
		return this.grade;
	}

	public int getDownload_flg() {
		return this.download_flg;
	}
}
