package com.syrefen.a001;

/**
 * Told by PagedDragDropGrid when it has scrolled to another page.
 */
public interface OnPageChangedListener {
	void onPageChanged(PagedDragDropGrid gridView, int page);
}
