/*
 * Supplies a PagedDragDropGrid with bookshelf tiles built in code. setItems puts all items on one
 * reused page, and the grid then asks for page and item counts, column count, page size and a view
 * per item. view() stacks a cover thumbnail, a grade ribbon, selection, favourite and update
 * markers and a title on a FrameLayout, reading cover bitmaps through the shared BitmapCache. Drag
 * and drop callbacks swap, move or delete items in the page lists, so item indices shift as the
 * user edits.
 */
package com.syrefen.a001;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookshelfPagedDragDropGridAdapter implements PagedDragDropGridAdapter {

	// アイコンサイズ
	private final int icon_width = 192; // 288 * 2 / 3 アイコンの画像サイズ
	private final int icon_height = 264; // 396 * 2 / 3 アイコンの画像サイズ
	private final int ribon_width = 95;
	private final int ribon_hight = 100;
	private final int selection_width = 90;   // 135 * 2 / 3 チェック画像サイズ
	private final int selection_hight = 90;
	private final int update_width = 90;      // 135 * 2 / 3 アップデート画像のサイズ
	private final int update_hight = 90;
	private final int favorites_width = 90;   // 135 * 2 / 3 お気に入り画像のサイズ
	private final int favorites_hight = 90;

	/**
	 * Empty until setItems runs; afterwards it holds exactly page1, so pageCount is 1.
	 */
	List<BookshelfPage> pages = new ArrayList<BookshelfPage>();
	private PagedDragDropGrid gridview;
	private Context context;
	int _display_width;
	/**
	 * Every view() call appends five ImageViews here and nothing removes them, so the list grows
	 * with each tile built; removeAllImageViewItems only clears their drawables.
	 */
	List<ImageView> imageViewList = new ArrayList<ImageView>();

    BookshelfPage page1;
	private BitmapCache bitmapCache;

	/**
	 * コンストラクタ
	 * @param context
	 * @param gridview
	 */
	public BookshelfPagedDragDropGridAdapter(Context context, 	PagedDragDropGrid gridview) {
		this.context = context;
		this.gridview = gridview;
		// Measured once at construction; _display_width is never reassigned, so later size changes
		// do not affect columns or page width.
		_display_width = getDisplayWidth();
		page1 = new BookshelfPage();
		bitmapCache = BitmapCache.getInstance();
	}

	/**
	 * ディスプレイの幅を取得
	 * @return
	 */
	private int getDisplayWidth(){
		WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		return size.x;
	}

	public void setItems(List<BookshelfItem> items) {
        // Clearing first keeps page1 from being added a second time on repeated calls.
        pages.clear();
		page1.setItems(items);
		pages.add(page1);
	}

	@Override
	public int pageCount() {
		return pages.size();
	}

	@Override
	public int itemCountInPage(int pageIndex) {
		return itemsInPage(pageIndex).size();
	}

	public List<BookshelfItem> itemsInPage(int pageIndex) {
		// Page indices at or past pageCount give an immutable empty list, so itemCountInPage
		// reports 0 for them.
		if (pages.size() > pageIndex) {
			return pages.get(pageIndex).getItems();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public int columnCount() {
		// Integer division: a 1080-pixel display gives 1080 / 192 = 5 columns, and any display
		// narrower than 192 pixels still gets 1.
		return Math.max(_display_width / icon_width, 1); // ディスプレイの幅/画像の幅
	}

	@Override
	public int rowCount() {
		return -1;
	}

	@Override
	public void printLayout() {
		int i = 0;
		for (BookshelfPage page : pages) {
			Log.d("Page", Integer.toString(i++));
			for (BookshelfItem item : page.getItems()) {
				Log.d("Item", Long.toString(item.getId()));
			}
		}
	}

	@Override
	public View view(int pageIndex, int itemIndex) {
		FrameLayout frame = new FrameLayout(context);
		ImageView thumbNailImageView = new ImageView(context);

		// サムネイル画像 ここで作成
		// サムネイルイメージ
		BookshelfItem item = getBookshelfItem(pageIndex, itemIndex);
		String filePath = AppStorage.getPathImageCoverFile(context, item.getLang(), item.getContentKey());
		// Calling equals on the literal keeps a null path from throwing; an empty or null path
		// leaves the tile without a thumbnail.
		if (!"".equals(filePath) && filePath != null) {
			thumbNailImageView.setImageBitmap(decodeFile(filePath));
		} else {
			thumbNailImageView.setImageBitmap(null);
		}
		thumbNailImageView.setPadding(15, 15, 15, 15);
		thumbNailImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		thumbNailImageView.setTag(String.valueOf(itemIndex));

		// ダウンロードステータス取得
		int download_flg = item.getDownloadFlg();
		switch (download_flg) {
			case 0:
				// Integer arithmetic gives 50 * 256 / 100 = 128, about half of the 255 used for
				// downloaded items, so every flag other than 1 shows a faded cover.
				thumbNailImageView.setAlpha(50 * 256 / 100); // 半透明
				break;
			case 1:
				thumbNailImageView.setAlpha(255);
				break;

			default:
				thumbNailImageView.setAlpha(50 * 256 / 100);
				break;
		}


		frame.addView(thumbNailImageView, new LinearLayout.LayoutParams(
				icon_width, icon_height));
		imageViewList.add(thumbNailImageView);


		ImageView ribon = new ImageView(context);
		int grade = item.getGrade();
		switch (grade) {
			case 0:
				ribon.setImageResource(R.drawable.ribon_green);
				break;
			case 1:
				ribon.setImageResource(R.drawable.ribon_blue);
				break;
			case 2:
				ribon.setImageResource(R.drawable.ribon_orange);
				break;
			default:
				ribon.setImageResource(R.drawable.ribon_green);
				break;
		}
		ribon.setPadding(15, 15, 15, 15);
		frame.addView(ribon,ribon_width,ribon_hight);
		imageViewList.add(ribon);


		ImageView selection = new ImageView(context);
		selection.setImageResource(R.drawable.icon_check);
		// Markers are placed at fixed pixel offsets inside the 192 by 264 frame, so they stay
		// aligned only with the hard-coded sizes above.
		selection.setX(51);
		selection.setY(87);
		selection.setPadding(15, 15, 15, 15);
		boolean flag = item.getSelectionFlg();
		if(flag){
			selection.setVisibility(View.VISIBLE);
		} else{
			selection.setVisibility(View.INVISIBLE);
		}
		frame.addView(selection, selection_width, selection_hight);
		imageViewList.add(selection);

		ImageView favorites = new ImageView(context);
		favorites.setImageResource(R.drawable.favorites);
		favorites.setY(174);
		favorites.setPadding(16, 16, 16, 16);

		int fav_flg = item.getFavoritesFlg();
		switch (fav_flg) {
			case 0:
				// 非表示
				favorites.setVisibility(View.INVISIBLE);
				break;
			case 1:
				// 表示
				favorites.setVisibility(View.VISIBLE);
				break;
			default:
				// 非表示
				favorites.setVisibility(View.INVISIBLE);
				break;
		}
		frame.addView(favorites, favorites_width, favorites_hight);
		imageViewList.add(favorites);

		ImageView update = new ImageView(context);
		update.setImageResource(R.drawable.bookshelf_update);
		update.setX(102);
		update.setPadding(16, 16, 16, 16);

		flag = (item.getUpdateFlg() > 0);
		if (flag) {
			update.setVisibility(View.VISIBLE);
		} else {
			update.setVisibility(View.INVISIBLE);
		}
		frame.addView(update, update_width, update_hight);
		imageViewList.add(update);

		// 文字表示 ここで作成
		TextView textView = new TextView(context);
		textView.setTag("text");
		textView.setText(item.getTitle());
		textView.setTextColor(Color.BLACK);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		textView.setTextColor(Color.WHITE);
		textView
				.setPadding(16, 40, 16, 16);
		textView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.addView(textView);


		frame.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Only frames on even page indices get a long-click listener forwarding to the grid; with
		// the single page built by setItems, that is every tile.
		if (pageIndex % 2 == 0) {
			setViewBackground(frame);
			frame.setClickable(true);
			frame.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return gridview.onLongClick(v);
				}
			});
		}
		return frame;
	}



	/**
	 * Viewのバックグラウンド設定
	 *
	 * @param v
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setViewBackground(FrameLayout v) {
	}

	/**
	 * Unlike getItemAt, this does no bounds check, so an itemIndex out of range throws
	 * IndexOutOfBoundsException.
	 */
	public BookshelfItem getBookshelfItem(int pageIndex, int itemIndex) {
		return itemsInPage(pageIndex).get(itemIndex);
	}

	@Override
	public void swapItems(int pageIndex, int oldItemIndex, int newItemIndex) {
		getBookshelfPage(pageIndex).swapItems(oldItemIndex, newItemIndex);
	}

	@Override
	public void moveItemToPreviousPage(int currentPageIndex, int itemIndex) {
		int previousPageIndex = currentPageIndex-1;
		// With the single page from setItems there is no previous or next page, so these moves do
		// nothing.
		if (previousPageIndex>=0) {
			BookshelfPage currentPage = getBookshelfPage(currentPageIndex);
			BookshelfPage previousPage = getBookshelfPage(previousPageIndex);
			previousPage.addItem(currentPage.removeItem(itemIndex));
		}
	}

	@Override
	public void moveItemToNextPage(int currentPageIndex, int itemIndex) {
		int nextPageIndex = currentPageIndex+1;
		if (nextPageIndex<pageCount()) {
			BookshelfPage currentPage = getBookshelfPage(currentPageIndex);
			BookshelfPage nextPage = getBookshelfPage(nextPageIndex);
			nextPage.addItem(currentPage.removeItem(itemIndex));
		}
	}

	private BookshelfPage getBookshelfPage(int pageIndex) {
		return pages.get(pageIndex);
	}

	@Override
	public void deleteItem(int pageIndex, int itemIndex) {
		getBookshelfPage(pageIndex).deleteItem(itemIndex);
	}

	@Override
	public boolean showRemoveDropZone() {
		return true;
	}

	@Override
	public boolean disableZoomAnimationsOnChangePage() {
		return true;
	}

	@Override
	public int deleteDropZoneLocation() {
		return 2;
	}


	private Bitmap decodeFile(final String filePath) {
		Bitmap retBitmap = null;

		// The file path is the cache key; on a miss the file is decoded and stored, while
		// BitmapFactory returns null for a missing or undecodable file and that null is not
		// cached.
		retBitmap = bitmapCache.getFromCache(filePath);
		if (retBitmap == null) {
			retBitmap = BitmapFactory.decodeFile(filePath);
			if (retBitmap != null)
				bitmapCache.addToCache(filePath, retBitmap);
		}

			return retBitmap;

	}

	public boolean removeAllImageViewItems(){
		int len = imageViewList.size();
		// Setting a null drawable drops each view's reference to its image; the views themselves
		// stay in the list.
		for(int i=0; i < len; i++){
			if(imageViewList.get(i) != null){
				imageViewList.get(i).setImageDrawable(null);
			}
		}

		return true;
	}


	@Override
	public int getPageWidth(int pageIndex) {
		return _display_width;
	}

	@Override
	public int getPageHeight(int pageIndex) {
		BookshelfPage page = pages.get(pageIndex);

		if (page != null && page.getItems() != null) {
			// カラム数を取得
			int column = Math.max(getPageWidth(pageIndex) / icon_width, 1);

			// Rows are items / columns + 1: with 5 columns and 12 items, 12 / 5 + 1 = 3 rows,
			// giving 3 * 264 = 792 pixels.
			return (page.getItems().size() / column + 1) * icon_height;

		} else {
			return 0;
		}
	}

	@Override
	public Object getItemAt(int pageIndex, int itemIndex) {
		// Out-of-range page or item indices return null here instead of throwing.
		if (pageIndex < 0 || pageCount() <= pageIndex) {
			return null;
		}
		if (itemIndex < 0 || pages.get(pageIndex).getItems().size() <= itemIndex) {
			return null;
		}
		return pages.get(pageIndex).getItems().get(itemIndex);
	}

	/**
	 * Passes the key straight to BitmapCache.removeFromCache, which does nothing unless an entry
	 * has exactly that key.
	 */
	public void removeFromBitmapCache(String contentKey) {
		bitmapCache.removeFromCache(contentKey);
	}
}
