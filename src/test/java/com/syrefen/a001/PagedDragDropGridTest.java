/*
 * Builds a PagedDragDropGrid with a BookshelfPagedDragDropGridAdapter holding two pages: three
 * books set as the first page's items and two more in a page added directly to adapter.pages. It
 * then checks four things. The second page's tiles are laid out one page width to the right. A
 * click reaches the click listener with the tile tagged by its item. A long press followed by a
 * drag swaps two books in the very list given to the adapter. A leftward swipe reports page 1 to
 * the page-changed listener. Touches go to the grid itself, converted from child layout positions
 * into grid coordinates.
 */
package com.syrefen.a001;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagedDragDropGridTest {

	/**
	 * Ids run from first to first + count - 1, and each content key is "key" plus the id, so
	 * books(3, 2) yields ids 3 and 4.
	 */
	private static List<BookshelfItem> books(int first, int count) {
		List<BookshelfItem> books = new ArrayList<>();
		for (int id = first; id < first + count; id++) {
			books.add(new BookshelfItem(id, "en", "key" + id, 0, "Book " + id, "", "1", "0", 1, 0, 0, 0, false));
		}
		return books;
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time is 0 for every event and the event time is the current uptime. Each event is
		// recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void touchCentre(View grid, int action, View item) {
		// Tiles of all pages sit side by side in one container, so the grid's horizontal scroll is
		// subtracted to hit the tile where it is drawn. Example: a tile at left 100 and width 80
		// with scrollX 0 is touched at x 140.
		touch(grid, action, item.getLeft() + item.getWidth() / 2f - grid.getScrollX(), item.getTop() + item.getHeight() / 2f);
	}

	@Test
	public void pagesTapAndLongPressDrag() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PagedDragDropGrid grid = new PagedDragDropGrid(activity, null);
		BookshelfPagedDragDropGridAdapter adapter = new BookshelfPagedDragDropGridAdapter(activity, grid);
		List<BookshelfItem> shelf = books(0, 3);
		adapter.setItems(shelf);
		BookshelfPage second = new BookshelfPage();
		second.setItems(books(3, 2));
		adapter.pages.add(second);
		grid.setAdapter(adapter);
		grid.setLongPressFlg(true);
		final View[] tapped = new View[1];
		// One-element arrays let the listener lambdas write results that the test reads
		// afterwards.
		final int[] page = { -1 };
		grid.setClickListener(v -> tapped[0] = v);
		grid.setOnPageChangedListener((g, p) -> page[0] = p);
		activity.setContentView(grid);
		// Idling the main looper lets the activity measure and lay out the grid before child
		// positions are read.
		shadowOf(getMainLooper()).idle();

		// the second page's items start one page width on
		ViewGroup items = (ViewGroup) grid.getChildAt(0);
		assertEquals(5, items.getChildCount());
		assertEquals(adapter.getPageWidth(0), items.getChildAt(3).getLeft());

		items.getChildAt(1).performClick();
		assertSame(shelf.get(1), tapped[0].getTag());

		// long press on the first book, drag it onto the second
		View first = items.getChildAt(0), target = items.getChildAt(1);
		touchCentre(grid, MotionEvent.ACTION_DOWN, first);
		// Holding past the system long-press timeout lets the grid's delayed long-press handling
		// run while the finger is still down.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// Two moves are sent to the same point on the target before the finger is lifted there.
		touchCentre(grid, MotionEvent.ACTION_MOVE, target);
		touchCentre(grid, MotionEvent.ACTION_MOVE, target);
		touchCentre(grid, MotionEvent.ACTION_UP, target);
		// The adapter was given the shelf list itself, so the swap shows directly in it: ids 0 and
		// 1 trade places.
		assertEquals(1, shelf.get(0).getId());
		assertEquals(0, shelf.get(1).getId());
		// The tile at position 0 now carries the moved item as its tag.
		assertSame(shelf.get(0), items.getChildAt(0).getTag());

		// a swipe to the left goes on to the second page
		int width = grid.getWidth();
		// The swipe runs from 10 px inside the right edge to 10 px from the left, through the
		// middle, at a fixed height of 10.
		touch(grid, MotionEvent.ACTION_DOWN, width - 10, 10);
		touch(grid, MotionEvent.ACTION_MOVE, width / 2, 10);
		touch(grid, MotionEvent.ACTION_MOVE, 10, 10);
		touch(grid, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(1, page[0]);
	}
}
