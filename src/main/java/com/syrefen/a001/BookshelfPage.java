/*
 * Ordered list of bookshelf items for one grid page, with index-based swap, remove and delete;
 * setItems keeps the caller's list itself, so changes appear in that list.
 */
package com.syrefen.a001;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookshelfPage {

	private List<BookshelfItem> items = new ArrayList<BookshelfItem>();

	public List<BookshelfItem> getItems() {
		return this.items;
	}

	public void setItems(List<BookshelfItem> items) {
		this.items = items;
	}

	public void addItem(BookshelfItem data) {
		this.items.add(data);
	}

	public void swapItems(int firstIndex, int secondIndex) {
		Collections.swap(this.items, firstIndex, secondIndex);
	}

	/**
	 * Returns the removed item so the caller can add it to another page.
	 */
	public BookshelfItem removeItem(int itemIndex) {
		BookshelfItem removedItem = this.items.get(itemIndex);
		this.items.remove(itemIndex);
		return removedItem;
	}

	public void deleteItem(int itemIndex) {
		this.items.remove(itemIndex);
	}
}
