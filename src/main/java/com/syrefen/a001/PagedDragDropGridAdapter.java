package com.syrefen.a001;

import android.view.View;

/**
 * Supplies PagedDragDropGrid with its pages and item views.
 */
public interface PagedDragDropGridAdapter {

	int pageCount();

	int itemCountInPage(int pageIndex);

	int columnCount();

	/**
	 * A value below 1 lets the rows follow the items: each row is as high as an item view.
	 */
	int rowCount();

	void printLayout();

	View view(int pageIndex, int itemIndex);

	void swapItems(int pageIndex, int oldItemIndex, int newItemIndex);

	void moveItemToPreviousPage(int currentPageIndex, int itemIndex);

	void moveItemToNextPage(int currentPageIndex, int itemIndex);

	void deleteItem(int pageIndex, int itemIndex);

	boolean showRemoveDropZone();

	boolean disableZoomAnimationsOnChangePage();

	int deleteDropZoneLocation();

	int getPageWidth(int pageIndex);

	int getPageHeight(int pageIndex);

	/**
	 * The item the grid sets as the tag of its view.
	 */
	Object getItemAt(int pageIndex, int itemIndex);
}
