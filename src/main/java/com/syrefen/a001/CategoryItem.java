package com.syrefen.a001;

/**
 * カテゴリの1件. Every field is a resource name (drawable, string, color) that CategoryAdapter
 * resolves when it shows the item.
 */
public class CategoryItem {
	private String drawId;
	private String title;
	private String textColor;
	private String borderColor;

	public CategoryItem(String drawId, String title, String textColor, String borderColor) {
		this.drawId = drawId;
		this.title = title;
		this.textColor = textColor;
		this.borderColor = borderColor;
	}

	public String getDrawId() {
		return this.drawId;
	}

	public String getTitle() {
		return this.title;
	}

	public String getTextColor() {
		return this.textColor;
	}

	public String getBorderColor() {
		return this.borderColor;
	}
}
