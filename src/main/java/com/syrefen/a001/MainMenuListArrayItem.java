/*
 * Holds one drawer row, whose values can't change after construction.
 */
package com.syrefen.a001;

/**
 * ナビゲーションドロワーの1行（アイコンのリソースIDとタイトル）
 */
public class MainMenuListArrayItem {
	private int img;
	private String title;

	public MainMenuListArrayItem(int img, String title) {
		this.img = img;
		this.title = title;
	}

	public int getImg() {
		return this.img;
	}

	public String getTitle() {
		return this.title;
	}
}
