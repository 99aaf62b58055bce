/*
 * Robolectric checks of YubiDbManager on the app database: bookshelf tabs and deletion, the
 * favourites limits, and the cap on usage history. Each check opens a manager in setUp and closes
 * it in tearDown. addBook inserts a content_book row through the generic setInsert with a column
 * map, then places the book on the shelf.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YubiDbManagerTest {

	private YubiDbManager mDb;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		mDb = new YubiDbManager(context);
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	private int addBook(String key) {
		// The map's keys are content_book column names; download_flg 1 counts the book as
		// downloaded, which the delete check later sees reset to 0.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("lang", Lang.getTerminalLang());
		map.put("content_key", key);
		map.put("grade", "1");
		map.put("title", key);
		map.put("max_grade", "2");
		map.put("download_flg", "1");
		map.put("update_flg", "0");
		map.put("upgrade_flg", "0");
		map.put("delete_flg", "0");
		mDb.setInsert("content_book", map);
		// The id is read back by language and key, then used to shelve the book.
		int id = mDb.getOneContentBook(Lang.getTerminalLang(), key).id;
		mDb.setBookshelf(id);
		return id;
	}

	private static String keys(List<YubiDbOpenHelper.db_bookshelf_list> list) {
		StringBuilder b = new StringBuilder();
		for (YubiDbOpenHelper.db_bookshelf_list row : list) {
			// "*" marks a favourite, so "c b* a" reads as three books with only b a favourite.
			b.append(row.content_key).append(row.favorites_flg == 1 ? "*" : "").append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void bookshelfTabsListTheirBooksAndDeleteRemovesEverywhere() {
		int a = addBook("a");
		int b = addBook("b");
		int c = addBook("c");
		// b becomes a favourite, while c gets a reading-history entry and one usage entry.
		mDb.setInsertBookshelfFavorites(new int[] { b });
		mDb.setInsertBookshelfHistoryList(c);
		mDb.setInsertContentUsageHistoryList(c, "s1");

		// newest on the shelf comes first
		assertEquals("c b* a", keys(mDb.getAllContentBookForBookShelfItemList(0)));
		// Tab 1 lists favourites and tab 2 lists the reading history.
		assertEquals("b*", keys(mDb.getAllContentBookForBookShelfItemList(1)));
		assertEquals("c", keys(mDb.getAllContentBookForBookShelfItemList(2)));

		mDb.setDeleteBookshelfFavorites(new int[] { b });
		assertEquals("", keys(mDb.getAllContentBookForBookShelfItemList(1)));

		// Removing c from the shelf also clears it from the history tab and its usage history, and
		// in content_book sets delete_flg to 1 and download_flg to 0.
		mDb.setDeleteBookshelf(new int[] { c });
		assertEquals("b a", keys(mDb.getAllContentBookForBookShelfItemList(0)));
		assertEquals("", keys(mDb.getAllContentBookForBookShelfItemList(2)));
		assertEquals(0, mDb.getContentUsageHistoryListByContentBookId(c).size());
		assertEquals(1, mDb.getOneContentBook(c).delete_flg);
		assertEquals(0, mDb.getOneContentBook(c).download_flg);
	}

	@Test
	public void favouritesRefuseDuplicatesAndStopAtFifty() {
		final StringBuilder errors = new StringBuilder();
		YubiDbManager.YubiDbManagerContentFavoritesListCallbascks callback = new YubiDbManager.YubiDbManagerContentFavoritesListCallbascks() {
			public void onError() { errors.append("error "); }
			public void onLimitError() { errors.append("limit "); }
			public void onUniqueError() { errors.append("unique "); }
		};
		assertTrue(mDb.setInsertContentFavoritesList(1, "s0", callback));
		// A duplicate sound id for the same book returns false and calls onUniqueError.
		assertFalse(mDb.setInsertContentFavoritesList(1, "s0", callback));
		assertEquals("unique ", errors.toString());
		// s1 to s49 bring book 1 to 50 favourites, so s50 is refused through onLimitError.
		for (int i = 1; i < 50; i++) {
			assertTrue(mDb.setInsertContentFavoritesList(1, "s" + i, callback));
		}
		assertFalse(mDb.setInsertContentFavoritesList(1, "s50", callback));
		assertEquals("unique limit ", errors.toString());
		// the limit is per book
		assertTrue(mDb.setInsertContentFavoritesList(2, "s50", callback));
		assertEquals(50, mDb.getContentFavoritesListByContentBookId(1).size());
	}

	@Test
	public void usageHistoryKeepsTheNewestHundred() {
		// 103 entries for book 1 leave 100, so the oldest three are dropped; book 2's single entry
		// shows the cap is counted per book.
		for (int i = 0; i < 103; i++) {
			mDb.setInsertContentUsageHistoryList(1, "s" + i);
		}
		mDb.setInsertContentUsageHistoryList(2, "other");
		assertEquals(100, mDb.getContentUsageHistoryListByContentBookId(1).size());
		assertEquals(1, mDb.getContentUsageHistoryListByContentBookId(2).size());
	}
}
