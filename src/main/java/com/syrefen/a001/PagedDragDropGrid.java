package com.syrefen.a001;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 本棚のグリッド. Lays the adapter's item views out page by page, each page columnCount wide,
 * side by side, and scrolls a page at a time. A tap hands the item view (its tag is the adapter's
 * item) to the click listener. With long press on, a long-pressed view follows the finger, and
 * dropping it on another item of its page swaps the two in the adapter.
 */
public class PagedDragDropGrid extends HorizontalScrollView implements View.OnLongClickListener {

	private PagedDragDropGridAdapter mAdapter;
	private View.OnClickListener mClickListener;
	private OnPageChangedListener mPageChangedListener;
	private boolean mLongPressFlg = false;
	private int mCurrentPage = 0;
	// ドラッグ中のアイテム（なければnull）と、タッチ開始位置
	private View mDragView;
	private float mDownX, mDownY;
	private final Grid mGrid;

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGrid = new Grid(context);
		addView(mGrid);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		mAdapter = adapter;
		reload();
	}

	public void setClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mPageChangedListener = listener;
	}

	public void setLongPressFlg(boolean longpress_flg) {
		mLongPressFlg = longpress_flg;
	}

	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mClickListener != null) {
				mClickListener.onClick(v);
			}
		}
	};

	// アダプタからアイテムのViewを作り直す
	private void reload() {
		mGrid.removeAllViews();
		for (int page = 0; page < mAdapter.pageCount(); page++) {
			for (int item = 0; item < mAdapter.itemCountInPage(page); item++) {
				View v = mAdapter.view(page, item);
				v.setTag(mAdapter.getItemAt(page, item));
				v.setOnClickListener(mItemClickListener);
				mGrid.addView(v);
			}
		}
	}

	// {page, item} of the grid's child at index: the children follow the pages in order.
	private int[] position(int index) {
		int page = 0;
		while (index >= mAdapter.itemCountInPage(page)) {
			index -= mAdapter.itemCountInPage(page++);
		}
		return new int[] { page, index };
	}

	/**
	 * Starts dragging v when long press is on. The adapter's item views call this.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (!mLongPressFlg) {
			return false;
		}
		mDragView = v;
		v.setTranslationZ(8);
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		}
		if (mDragView != null) {
			return drag(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView != null) {
			return drag(ev);
		}
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			snapToPage();
		}
		return handled;
	}

	// While dragging, every touch event comes here, the one that takes it from the item included.
	private boolean drag(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			mDragView.setTranslationX(ev.getX() - mDownX);
			mDragView.setTranslationY(ev.getY() - mDownY);
		} else if (action == MotionEvent.ACTION_UP) {
			drop(findItem(ev.getX() + getScrollX(), ev.getY() + getScrollY()));
		} else if (action == MotionEvent.ACTION_CANCEL) {
			drop(null);
		}
		return true;
	}

	// The item under x, y (grid coordinates), other than the one being dragged.
	private View findItem(float x, float y) {
		for (int i = 0; i < mGrid.getChildCount(); i++) {
			View child = mGrid.getChildAt(i);
			if (child != mDragView && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private void drop(View target) {
		View dragged = mDragView;
		mDragView = null;
		dragged.setTranslationX(0);
		dragged.setTranslationY(0);
		dragged.setTranslationZ(0);
		if (target == null) {
			return;
		}
		int[] from = position(mGrid.indexOfChild(dragged));
		int[] to = position(mGrid.indexOfChild(target));
		if (from[0] == to[0]) {
			mAdapter.swapItems(from[0], from[1], to[1]);
			reload();
		}
	}

	// Scrolls to the page that holds most of the view, and tells the listener when it changed.
	private void snapToPage() {
		if (mAdapter == null) {
			return;
		}
		int page = 0, left = 0;
		while (page < mAdapter.pageCount() - 1 && getScrollX() > left + mAdapter.getPageWidth(page) / 2) {
			left += mAdapter.getPageWidth(page++);
		}
		smoothScrollTo(left, 0);
		if (page != mCurrentPage) {
			mCurrentPage = page;
			if (mPageChangedListener != null) {
				mPageChangedListener.onPageChanged(this, page);
			}
		}
	}

	/**
	 * The pages side by side: getPageWidth wide and as high as the highest page's getPageHeight.
	 */
	private class Grid extends ViewGroup {

		Grid(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int width = 0, height = 0;
			for (int page = 0; mAdapter != null && page < mAdapter.pageCount(); page++) {
				width += mAdapter.getPageWidth(page);
				height = Math.max(height, mAdapter.getPageHeight(page));
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int index = 0, left = 0;
			for (int page = 0; mAdapter != null && page < mAdapter.pageCount(); page++) {
				int columns = mAdapter.columnCount();
				int rows = mAdapter.rowCount();
				int cellWidth = mAdapter.getPageWidth(page) / columns;
				for (int item = 0; item < mAdapter.itemCountInPage(page); item++, index++) {
					View child = getChildAt(index);
					int cellHeight = rows > 0 ? mAdapter.getPageHeight(page) / rows : child.getMeasuredHeight();
					int x = left + (item % columns) * cellWidth;
					int y = (item / columns) * cellHeight;
					child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				}
				left += mAdapter.getPageWidth(page);
			}
		}
	}
}
