/*
 * Wraps one writable SQLite database, opened through the helper in the constructor, and reads and
 * writes tables for content books, purchase history, notes, per-book favourites and usage history,
 * the bookshelf with its favourites and history lists, and billing history. Every method goes
 * through the shared db field, so close must be the last call, because it nulls that field. Read
 * methods build SQL, run rawQuery, copy each row by column position into a record type declared on
 * the helper, and close the cursor. Several writes are composite: the favourites insert counts
 * rows first to enforce a limit of 50 and uniqueness, reporting through the callback interface,
 * and the usage-history insert trims to the newest 100. Removing a book from the bookshelf
 * soft-deletes its content_book row and removes its rows from five related tables.
 */
package com.syrefen.a001;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YubiDbManager {

	/**
	 * フィールド
	 */
	private YubiDbOpenHelper dbh = null;
	/**
	 * Opened once in the constructor and shared by every method; close sets it to null.
	 */
	private SQLiteDatabase db = null;

	/**
	 * コンストラクタ
	 */
	public YubiDbManager(Context context) {
		// The database is opened eagerly, so constructing the manager already performs the open,
		// and later calls reuse this handle instead of reopening.
		this.dbh = new YubiDbOpenHelper(context);
		this.db = dbh.getWritableDatabase();
	}

	/**
	 * レコードを削除
	 */
	public void deleteAllData() {

		// billing_history is not in this list, so its rows survive a full wipe.
		String[] tableNames = {
			"notes",
			"content_favorites",
			"content_usage_history",
			"content_book",
			"content_buy_history",
			"bookshelf",
			"bookshelf_favorites",
			"bookshelf_history"
		};

		for(String table : tableNames) {
				// A null where clause with null arguments removes every row of the table.
				this.db.delete(table, null, null);
		}
	}

	/**
	 * レコードを削除
	 * @param tableName
	 */
	public void deleteTableData(String tableName) {
		// Empties the named table; the name goes straight into the statement, so it must be an
		// existing table.
		this.db.delete(tableName, null, null);
	}

	/**
	 * コンテンツデータを取得 by content_book.id
	 * @param content_book_id コンテンツのID
	 */
	public YubiDbOpenHelper.db_content_book getOneContentBook(Integer content_book_id) {

		// Starts as null so the finally block closes the cursor only if rawQuery returned one.
		Cursor c = null;
		YubiDbOpenHelper.db_content_book data = null;
		try {

			// content_book_id must be non-null, since toString is called on it to build the bind
			// argument.
			StringBuffer buffer = new StringBuffer();
			buffer.append("select ");
			buffer.append("  id, lang, content_key, grade, title, purchase_date, ");
			buffer.append("  version, file_size, max_grade, download_flg, update_flg, upgrade_flg, ");
			buffer.append("  delete_flg, ");
			buffer.append("  created, ");
			buffer.append("  modified ");

			buffer.append("from ");
			buffer.append("  content_book ");
			buffer.append("where ");
			buffer.append("  id = ?");

			// SQL実行
			c = this.db.rawQuery(buffer.toString(), new String[] { content_book_id.toString() });
			// No matching row gives null; returning here still runs the finally block, which
			// closes the cursor.
			if(c.getCount() == 0) return null;

			// Only the first row is read, even if more than one were to match.
			c.moveToFirst();
			data = new YubiDbOpenHelper.db_content_book();

			// Column indexes follow the select list, from 0 for id to 14 for modified, so adding
			// or reordering a selected column means shifting every index after it.
			data.id = c.getInt(0);
			data.lang = c.getString(1);
			data.content_key = c.getString(2);
			data.grade = c.getInt(3);
			data.title = c.getString(4);
			data.purchase_date = c.getString(5);
			data.version = c.getString(6);
			data.file_size = c.getString(7);
			data.max_grade = c.getInt(8);
			data.download_flg = c.getInt(9);
			data.update_flg = c.getInt(10);
			data.upgrade_flg = c.getInt(11);
			data.delete_flg = c.getInt(12);
			data.created = c.getString(13);
			data.modified = c.getString(14);

			return data;

		} finally {
			if(c != null) c.close();
		}
	}

	/**
	 * コンテンツデータを取得 by content_book.content_key
	 * @param lang          コンテンツの言語
	 * @param content_key   コンテンツキー
	 */
	public YubiDbOpenHelper.db_content_book getOneContentBook(String lang, String content_key) {

		Cursor c = null;
		YubiDbOpenHelper.db_content_book data = null;
		try {

			StringBuffer buffer = new StringBuffer();
			buffer.append("select ");
			buffer.append("  id, lang, content_key, grade, title, purchase_date, ");
			buffer.append("  version, file_size, max_grade, download_flg, update_flg, upgrade_flg, ");
			buffer.append("  delete_flg, ");
			buffer.append("  created, ");
			buffer.append("  modified ");
			buffer.append("from ");
			buffer.append("  content_book ");
			buffer.append("where ");
			buffer.append("  lang = ? and content_key = ?");

			// SQL実行
			c = this.db.rawQuery(buffer.toString(), new String[] { lang, content_key });
			// A missing lang and content_key pair gives null, and the finally block still closes
			// the cursor.
			if(c.getCount() == 0) return null;

			c.moveToFirst();
			data = new YubiDbOpenHelper.db_content_book();

			// Same column-to-field mapping as the id lookup above; both must change together if
			// the select list changes.
			data.id = c.getInt(0);
			data.lang = c.getString(1);
			data.content_key = c.getString(2);
			data.grade = c.getInt(3);
			data.title = c.getString(4);
			data.purchase_date = c.getString(5);
			data.version = c.getString(6);
			data.file_size = c.getString(7);
			data.max_grade = c.getInt(8);
			data.download_flg = c.getInt(9);
			data.update_flg = c.getInt(10);
			data.upgrade_flg = c.getInt(11);
			data.delete_flg = c.getInt(12);
			data.created = c.getString(13);
			data.modified = c.getString(14);

			return data;

		} finally {
			if(c != null) c.close();
		}
	}


	/**
	 * 購入履歴データを取得
	 * @return 購入履歴
	 */
	public List<YubiDbOpenHelper.db_content_buy_history> getContentBuyHistory() {

		Cursor c = null;
		List<YubiDbOpenHelper.db_content_buy_history> l;
		try {

			StringBuffer buffer = new StringBuffer();
			buffer.append("select ");
			buffer.append("  id, purchase_date, title, grade, download_flg ");
			buffer.append("from content_buy_history ");
			// Rows come back newest purchase_date first, as SQLite compares the stored values; for
			// text dates that is character order.
			buffer.append("order by purchase_date desc");

			// SQL実行
			c = this.db.rawQuery(buffer.toString(), null);
			// An empty table yields an empty list, never null.
			l = new ArrayList<YubiDbOpenHelper.db_content_buy_history>();

			// A fresh cursor sits before the first row, so moveToNext visits every row starting
			// with the first.
			while(c.moveToNext()) {
				YubiDbOpenHelper.db_content_buy_history data = new YubiDbOpenHelper.db_content_buy_history();

				data.id = c.getInt(0);
				data.purchase_date = c.getString(1);
				data.title = c.getString(2);
				data.grade = c.getInt(3);
				data.download_flg = c.getInt(4);

				l.add(data);
			}
			c.close();

		} finally {
			if(c != null) c.close();
		}
		return l;
	}

	/**
	 * 購入履歴データを取得する contents.id指定
	 * @return 購入履歴
	 */
	public YubiDbOpenHelper.db_content_buy_history getContentBuyHistoryByContentId(int id) {
		Cursor c = null;
		YubiDbOpenHelper.db_content_buy_history result = null;
		try {

			StringBuffer buffer = new StringBuffer();
			buffer.append("select ");
			buffer.append("  id, purchase_date, title, grade, download_flg ");
			buffer.append("from content_buy_history ");
			buffer.append("where id = ?");

			// SQL実行
			c = this.db.rawQuery(buffer.toString(), new String[] { String.valueOf(id) });
			// Returns null when the id has no row; the finally block still closes the cursor.
			if(c.getCount() == 0) return null;

			c.moveToFirst();
			result = new YubiDbOpenHelper.db_content_buy_history();

			result.id = c.getInt(0);
			result.purchase_date = c.getString(1);
			result.title = c.getString(2);
			result.grade = c.getInt(3);
			result.download_flg = c.getInt(4);

		} finally {
			if(c != null) c.close();
		}
		return result;
	}

	/**
	 * 本棚にセットする
	 * @param content_book_id コンテンツID
	 */
	public void setBookshelf(int content_book_id) {

		Cursor c = null;

		try {

			// SQL実行
			String query = "select * from bookshelf where content_book_id = ?";
			c = this.db.rawQuery(query, new String[] { String.valueOf(content_book_id) });
			// A book already on the shelf leaves the table untouched, so repeated calls add it
			// only once.
			if(c.getCount() > 0) return;

			// 現在のデータをシーケンスプラス１
			query = "update bookshelf set seq = seq + 1";
			// Every existing row moves down one place before the insert, so the new book can take
			// seq 1 at the top; for example seqs 1 and 2 become 2 and 3. Shifting after the insert
			// would push the new row to 2 as well.
			this.db.execSQL(query);

			// レコード挿入
			String sysdate = AppUtility.getStringSystemTime();
			// The new row's created and modified share one timestamp taken just before the insert.
			query = "insert into bookshelf ( content_book_id, seq, created, modified ) values ( ?, 1, ?, ? )";
			this.db.execSQL(query, new String[] { String.valueOf(content_book_id), sysdate, sysdate });

		} finally {
			if(c != null) c.close();
		}
	}

	/**
	 * [汎用] 特定のテーブルへレコード追加
	 */
	public void setInsert(String table, HashMap<String, String> map) {

		// ContentValues 生成
		ContentValues values = new ContentValues();
		// Each map entry becomes one column, always stored as a string value. The row id returned
		// by insert is discarded.
		for(Map.Entry<String, String> entry : map.entrySet()){
			values.put(entry.getKey(), entry.getValue());
		}

	 // データ挿入
	 this.db.insert(table, null, values);

	}

	/**
	 * [汎用] 特定のテーブルのレコードを更新
	 */
	public void setUpdate(String table, HashMap<String, String> map, String where, String[] param) {

		// ContentValues 生成
		ContentValues values = new ContentValues();
		// where and param are passed to update unchanged; a null where updates every row of the
		// table.
		for(Map.Entry<String, String> entry : map.entrySet()){
			values.put(entry.getKey(), entry.getValue());
		}

	 // データ更新
	 this.db.update(table, values, where, param);

	}

	/**
	 * ノートレコードを取得
	 * @return List<YubiDbOpenHelper.db_notes>
	 */
	public List<YubiDbOpenHelper.db_notes> getAllNotes() {

		// Most recently modified note first; the location columns are not read here.
		String query = new StringBuffer()
			.append("select ")
			.append("  A.id, ")
			.append("  A.title, ")
			.append("  A.note, ")
			.append("  A.created, ")
			.append("  A.modified ")
			.append("from ")
			.append("  notes A ")
			.append("order by ")
			.append("  A.modified desc")
			.toString();

		// Only note ids, titles, bodies and timestamps are copied.
		Cursor c = this.db.rawQuery(query, null);

		List<YubiDbOpenHelper.db_notes> rec = new ArrayList<YubiDbOpenHelper.db_notes>();
		while(c.moveToNext()) {

			YubiDbOpenHelper.db_notes d = new YubiDbOpenHelper.db_notes();
			d.id = c.getInt(0);
			d.title = c.getString(1);
			d.note = c.getString(2);
			d.created = c.getString(3);
			d.modified = c.getString(4);

			rec.add(d);
		}
		c.close();

		return rec;
	}

	/**
	 * ノートレコードを取得 ノート画面表示用
	 * @return List<YubiDbOpenHelper.db_notes_list>
	 */
	public List<YubiDbOpenHelper.db_notes_list> getAllNotesForList() {

		// Same ordering as getAllNotes but without the note body, so list screens do not load full
		// texts.
		String query = new StringBuffer()
			.append("select ")
			.append("  A.id, ")
			.append("  A.title, ")
			.append("  A.created, ")
			.append("  A.modified ")
			.append("from ")
			.append("  notes A ")
			.append("order by ")
			.append("  A.modified desc")
			.toString();

		Cursor c = this.db.rawQuery(query, null);

		List<YubiDbOpenHelper.db_notes_list> rec = new ArrayList<YubiDbOpenHelper.db_notes_list>();

		while(c.moveToNext()) {

			YubiDbOpenHelper.db_notes_list d = new YubiDbOpenHelper.db_notes_list();
			d.id = c.getInt(0);
			d.title = c.getString(1);
			d.created = c.getString(2);
			d.modified = c.getString(3);

			rec.add(d);
		}
		c.close();

		return rec;
	}

	/**
	 * ノートレコードを取得 id指定
	 * @return YubiDbOpenHelper.db_notes 該当なしの場合はnull
	 */
	public YubiDbOpenHelper.db_notes getNotesById(int n_id) {

		// A zero or negative id returns null without running a query.
		if(n_id <= 0) return null;

		YubiDbOpenHelper.db_notes rec = null;

		// n_id is a positive int at this point, so only digits are concatenated into the where
		// clause.
		String query = new StringBuffer()
			.append("select ")
			.append("  A.id, ")
			.append("  A.title, ")
			.append("  A.note, ")
			.append("  A.long, ")
			.append("  A.lat, ")
			.append("  A.created, ")
			.append("  A.modified ")
			.append("from ")
			.append("  notes A ")
			.append("where ")
			.append("  id = " + n_id + " ")
			.toString();

		Cursor c = this.db.rawQuery(query, null);

		// If no row matches rec stays null; if several matched, the last one read would win.
		while(c.moveToNext()) {

			YubiDbOpenHelper.db_notes d = new YubiDbOpenHelper.db_notes();
			d.id = c.getInt(0);
			d.title = c.getString(1);
			d.note = c.getString(2);
			// The long and lat columns, at positions 3 and 4, fill longitude and latitude.
			d.longitude = c.getString(3);
			d.latitude = c.getString(4);
			d.created = c.getString(5);
			d.modified = c.getString(6);

			rec = d;
		}
		c.close();

		return rec;
	}

	/**
	 * notesテーブル更新 id指定
	 * @return boolean
	 */
	public boolean setUpdateNoteById(Map<String, String> columns, int n_id) {

		boolean flg = false;

		ContentValues cv = new ContentValues();

		// An empty map writes nothing and returns false.
		if(columns.size() > 0) {

			for(Map.Entry<String, String> entry : columns.entrySet()) {
				cv.put(entry.getKey(), entry.getValue());
			}

			// A positive id updates that note only; a zero or negative id applies the values to
			// every row in notes.
			if(n_id > 0) {
				this.db.update("notes", cv, "id = ?", new String[] { String.valueOf(n_id) } );
			} else {
				this.db.update("notes", cv, null , null);
			}

			// true means an update ran, not that any row matched.
			flg = true;
		}

		return flg;
	}

	/**
	 * notesテーブル削除 id指定
	 * @param n_id 削除するID
	 * @return boolean
	 */
	public boolean setDeleteNoteById( int n_id ) {

		boolean flg = false;
		String[] deleteId = new String[] { String.valueOf(n_id) };

		// Only positive ids delete; true does not show that a row existed.
		if(n_id > 0) {
			this.db.delete("notes", "id = ?", deleteId);
			flg = true;
		}

		return flg;
	}

	/**
	 * notesテーブル レコード追加
	 * @return insertしたrowIDを返す
	 */
	public int setInsertNotes()
	{

		// A new note starts with empty title and body and equal created and modified times.
		String sysdate = AppUtility.getStringSystemTime();
		ContentValues cv = new ContentValues();

		cv.put("title", "");
		cv.put("note", "");
		cv.put("created", sysdate); 
		cv.put("modified", sysdate); 

	 // データ挿入
		db.insert("notes", null, cv);

		StringBuffer buffer = new StringBuffer();
		// The new note's id is read back as the largest id in notes rather than taken from
		// insert's return value.
		String query = buffer
				.append("select ")
				.append("  A.id ")
				.append("from ")
				.append("  notes A ")
				.append("order by ")
				.append("  A.id desc ")
				.append("limit 1 ")
				.toString();

		// レコードを取得
		Cursor c = this.db.rawQuery(query, null);
		// Stays 0 if the query yields no row.
		int id = 0;
		while(c.moveToNext())
		{
			id = c.getInt(0);
		}
		c.close();

		return id;
	}

	/**
	 * CF取得
	 * @param content_book_id CFを確認するコンテンツID
	 * @param sound CFを確認するsound
	 */
	public int getCountContentFavoritesListByContentBookId(int content_book_id, String sound) {

		StringBuffer buffer = new StringBuffer();
		String[] args = null;
		buffer.append("select ");
		buffer.append("  count(*) AS count ");

		buffer.append("from ");
		buffer.append("  content_favorites A ");

		buffer.append("where ");
		buffer.append("  1 = 1 "); // 冗長コード

		if(!"".equals(content_book_id)){
			buffer.append("  and content_book_id = ");
			// content_book_id is an int, so its decimal digits are concatenated into the SQL.
			buffer.append(content_book_id + " ");
		}

		// soundは使用時のみ
		if(!"".equals(sound) && sound != null) {
			// sound is bound as a parameter. With a null or empty sound no sound filter is added,
			// so the count covers every sound of the book, which is how the 50-entry limit check
			// uses it.
			buffer.append("  and sound = ? ");
			args = new String[] { sound };
		}

		// SQL生成
		String query = buffer.toString();

		// SQL実行
		Cursor c = this.db.rawQuery(query, args);

		// count取得
		c.moveToFirst();
		// An aggregate count always returns exactly one row, giving 0 when nothing matches, so
		// moveToFirst always has a row to read.
		int count = c.getInt(0);

		// cursor 解放
		c.close();

		return count;
	}

	/**
	 * CF情報登録
	 * @param content_book_id CF登録するコンテンツID
	 * @param sound CF登録するサウンドポイント
	 * @param callback 制限コンテンツ、サウンドエラー
	 */
	public boolean setInsertContentFavoritesList(int content_book_id, String sound, YubiDbManagerContentFavoritesListCallbascks callback) {

		// content_book_id チェック
		if("".equals(content_book_id)) {
			return false;
		}

		// サウンド項目チェック
		if("".equals(sound) || sound == null) {
			// An empty or null sound returns false without calling the callback.
			return false;
		}

		// 登録数が対象コンテンツ内50音以上チェック
		// TODO:コンテンツ縛り、及び50音固定数の定数化
		int count = getCountContentFavoritesListByContentBookId(content_book_id, null);
		// Counts all sounds for the book by passing null. With 49 entries the insert proceeds and
		// makes 50; at 50 or more, onLimitError fires and nothing is written. callback must be
		// non-null whenever this branch or the duplicate branch is reached.
		if(count >= 50) {

			// コンテンツが50音以上のエラー
			callback.onLimitError();

			return false;
		}

		// 重複時エラー
		int currentCount = getCountContentFavoritesListByContentBookId(content_book_id, sound);
		// The same book and sound pair already stored triggers onUniqueError instead of a second
		// row.
		if(currentCount > 0) {

			// 登録済みサウンドの重複エラー
			callback.onUniqueError();

			return false;
		}

		// システム日付
		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();

		// Only the book id, sound and creation time are written; no modified column is set.
		values.put("content_book_id", content_book_id);
		values.put("sound", sound);
		values.put("created", sysdate); 

		// データ挿入
		db.insert("content_favorites", null, values);

		// true after the insert runs; insert's own result is not checked.
		return true;
	}

	/**
	 * CF削除
	 * @param content_book_id CF削除するコンテンツID
	 * @param sound 削除サウンド
	 */
	public boolean setDeleteContentFavoritesList( int content_book_id, String sound ) {

		// The id is concatenated and the sound is bound, so one row per book and sound pair is
		// targeted.
		String where = "content_book_id = " + content_book_id + " AND sound = ?";

		// 入力チェック
		if("".equals(content_book_id) || "".equals(sound)) {
			return false;
		}

		// SQL生成
		String[] whereArgs = { sound };

		// SQL実行
		this.db.delete("content_favorites", where, whereArgs);

		// Returns true whether or not a row matched.
		return true;
	}

	/**
	 * CF取得
	 * @param content_book_id CFを取得するコンテンツID
	 */
	public List<YubiDbOpenHelper.db_content_favorites> getContentFavoritesListByContentBookId(int content_book_id) {

		// SQL生成
		StringBuffer buffer = new StringBuffer();
		buffer.append("select ");
		buffer.append("  A.content_book_id, ");
		buffer.append("  A.sound, ");
		buffer.append("  A.created ");

		buffer.append("from ");
		buffer.append("  content_favorites A ");

		if(!"".equals(content_book_id)){
			buffer.append("where ");
			buffer.append("  content_book_id = ");
			buffer.append(content_book_id + " ");
		}

		// ソート条件指定
		buffer.append("order by ");
		// Newest favourites first, by created.
		buffer.append("  A.created desc");

		// 文字列生成
		String query = buffer.toString();

		// Every row for the book is returned as an entry with book id, sound and created time.
		Cursor c = this.db.rawQuery(query, null);

		// データを作成
		List<YubiDbOpenHelper.db_content_favorites> rec = new ArrayList<YubiDbOpenHelper.db_content_favorites>();
		while(c.moveToNext())
		{
			YubiDbOpenHelper.db_content_favorites d = new YubiDbOpenHelper.db_content_favorites();
			d.content_book_id = c.getInt(0);
			d.sound = c.getString(1);
			d.created = c.getString(2);

		  rec.add(d);
		}
		c.close();

		return rec;
	}

	/**
	 * UH取得
	 * @param content_book_id コンテンツID
	 */
	public List<YubiDbOpenHelper.db_content_usage_history> getContentUsageHistoryListByContentBookId(int content_book_id) {

		// SQL生成
		StringBuffer buffer = new StringBuffer();
		buffer.append("select ");
		buffer.append("  A.content_book_id, ");
		buffer.append("  A.sound, ");
		buffer.append("  A.created ");

		buffer.append("from ");
		buffer.append("  content_usage_history A ");

		if(!"".equals(content_book_id)){
			buffer.append("where ");
			buffer.append("  content_book_id = ");
			buffer.append(content_book_id + " ");
		}

		// ソート条件指定
		buffer.append("order by ");
		// Newest usage first, matching the order the trim in checkContentUsageHistoryListMaxLimit
		// keeps.
		buffer.append("  A.created desc");

		// 文字列生成
		String query = buffer.toString();

		// Reads the same three columns as the favourites list, from content_usage_history.
		Cursor c = this.db.rawQuery(query, null);

		// データを作成
		List<YubiDbOpenHelper.db_content_usage_history> rec = new ArrayList<YubiDbOpenHelper.db_content_usage_history>();
		while(c.moveToNext())
		{
			YubiDbOpenHelper.db_content_usage_history d = new YubiDbOpenHelper.db_content_usage_history();
			d.content_book_id = c.getInt(0);
			d.sound = c.getString(1);
			d.created = c.getString(2);

			rec.add(d);
		}
		c.close();

		return rec;
	}

	/**
	 * 利用履歴削除
	 * @param content_book_id 利用履歴削除するコンテンツID
	 * @param sound 削除するサウンド
	 * @return 履歴削除 true false
	 */
	public boolean setDeleteContentUsageHistoryList(int content_book_id, String sound) {

		// where条件指定
		String where = "content_book_id = " + content_book_id + " AND sound = ?";

		// content_book_id チェック
		if("".equals(content_book_id) || "".equals(sound)){
			return false;
		}

		// SQL生成
		String[] whereArgs = { sound };

		// SQL実行
		this.db.delete("content_usage_history", where, whereArgs);

		// Returns true whether or not a matching history row existed.
		return true;
	}

	/**
	 * コンテンツIDごとの利用履歴登録数取得
	 * @param content_book_id 履歴確認するコンテンツID
	 * @param sound 履歴確認するサウンド
	 */
	public int getCountContentUsageHistoryListByContentBookId(int content_book_id, String sound) {

		// SQL生成
		StringBuffer buffer = new StringBuffer();
		String[] args = null;
		buffer.append("select ");
		buffer.append("  count(*) AS count ");

		buffer.append("from ");
		buffer.append("  content_usage_history A ");

		buffer.append("where ");
		// Same count query shape as the favourites counter, over content_usage_history.
		buffer.append("  1 = 1 "); // 冗長コード

		if(!"".equals(content_book_id)) {
			buffer.append("  and content_book_id = ");
			buffer.append(content_book_id + " ");
		}

		// soundは使用時のみ
		if(!"".equals(sound) && sound != null) {
			buffer.append("  and sound = ? ");
			args = new String[] { sound };
		}

		// SQL文字列作成
		String query = buffer.toString();

		// SQL実行
		Cursor c = this.db.rawQuery(query, args);

		// count取得
		c.moveToFirst();
		// count(*) yields one row even with no matches, so this reads 0 in that case.
		int count = c.getInt(0);

		// cursor 解放
		c.close();

		return count;
	}

	/**
	 * UH情報登録
	 * @param content_book_id 履歴登録するコンテンツID
	 * @param sound 履歴登録するサウンド
	 */
	public boolean setInsertContentUsageHistoryList(int content_book_id, String sound) {

		// コンテンツ情報チェック
		if("".equals(content_book_id)) {
			return false;
		}

		// サウンド項目チェック
		if("".equals(sound) || sound == null) {
			// An empty or null sound stores nothing and skips the trim.
			return false;
		}

		// システム日付
		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();

		// パラメータセット
		values.put("content_book_id", content_book_id);
		values.put("sound", sound);
		// created is the field the later trim orders by, so each new entry counts as the newest.
		values.put("created", sysdate); 

		// データ挿入
		db.insert("content_usage_history", null, values);

		// 表示制限処理
		checkContentUsageHistoryListMaxLimit(content_book_id, sound);

		return true;
	}

	/**
	 * コンテンツに対して履歴を100までにする
	 * @param content_book_id 履歴登録するコンテンツID
	 * @param sound 履歴登録するサウンド
	 */
	public boolean checkContentUsageHistoryListMaxLimit(int content_book_id, String sound) {

		// content_book_id チェック
		if("".equals(content_book_id)) {
			return false;
		}

		// サウンド項目チェック
		if("".equals(sound) || sound == null) {
			// sound only gates the call; the trim below covers every sound of the book, not just
			// this one.
			return false;
		}

		// 最新の100件より古い履歴を消去
		StringBuffer buffer = new StringBuffer();
		// The subquery lists this book's history ids newest first, skips the first 100 with OFFSET
		// 100, and returns all the rest, because a negative LIMIT means no upper bound in SQLite.
		// Those older rows are deleted; for example 103 rows lose their 3 oldest, and 100 or fewer
		// lose none.
		buffer.append("delete from ");
		buffer.append("content_usage_history" + " ");
		buffer.append("where ");
		buffer.append("  id IN( ");
		buffer.append("    select ");
		buffer.append("      id ");
		buffer.append("    from ");
		buffer.append("content_usage_history" + " ");
		buffer.append("    where ");
		buffer.append("      content_book_id = ");
		buffer.append(content_book_id + " ");
		buffer.append("    order by  ");
		buffer.append("      created desc ");
		buffer.append("    limit ");
		buffer.append("      -1 ");
		buffer.append("    offset ");
		buffer.append("100) ");
		String query = buffer.toString();

		// SQLを実行
		this.db.execSQL(query);

		return true;
	}

	/**
	 *
	 * 本棚から buy/favorites/history の選択
	 *
	 */

	public List<YubiDbOpenHelper.db_bookshelf_list> getAllContentBookForBookShelfItemList(int tabSelect) {

		//-------------------------------
		// ドロワーメニューに応じて取得SQLを変更
		//-------------------------------

		StringBuffer b = new StringBuffer();
		YubiDbOpenHelper.db_bookshelf_list record = null;

		// The device language is embedded as a quoted literal in each branch, so only books in
		// that language appear.
		String lang = Lang.getTerminalLang();

		// 0 is the bought list, 1 favourites and 2 history; default shares case 0, so any other
		// value gives the bought list.
		switch(tabSelect) {

			// Buy 購入リスト（通常）
			default:
			case 0: {

				b.append("select ");
				// content.db
				b.append("  cb.id, ");
				b.append("  cb.lang, ");
				b.append("  cb.content_key, ");
				b.append("  cb.grade, ");
				b.append("  cb.title, ");
				b.append("  cb.purchase_date, ");
				b.append("  cb.version, ");
				b.append("  cb.file_size, ");
				b.append("  cb.max_grade, ");
				b.append("  cb.download_flg, ");
				b.append("  cb.update_flg, ");
				b.append("  cb.upgrade_flg, ");
				b.append("  cb.delete_flg, ");
				// bookshelf.db
				b.append("  bs.created, ");
				b.append("  bs.modified, ");
				b.append("  bs.seq, ");
				// bookshelf_favs
				b.append("  case when bsf.content_book_id <>'' then 1 else 0 end as favorites_flg ");
				b.append("from ");
				// The left joins keep every undeleted book of the language even without a
				// bookshelf row; such rows get null bookshelf columns, and SQLite sorts nulls
				// first in ascending order.
				b.append("  content_book as cb left join bookshelf as bs on cb.id = bs.content_book_id left join bookshelf_favorites as bsf on bsf.content_book_id = bs.content_book_id ");
				b.append("where ");
				b.append("  cb.delete_flg = 0 ");
				b.append("  and cb.lang = '" + lang + "' ");
				b.append("order by ");
				b.append("  bs.seq asc ");
				break;
			}

			// Favorites
			case 1: {

				b.append("select ");
				// content.db
				b.append("  cb.id, ");
				b.append("  cb.lang, ");
				b.append("  cb.content_key,");
				b.append("  cb.grade,");
				b.append("  cb.title,");
				b.append("  cb.purchase_date,");
				b.append("  cb.version,");
				b.append("  cb.file_size,");
				b.append("  cb.max_grade, ");
				b.append("  cb.download_flg,");
				b.append("  cb.update_flg,");
				b.append("  cb.upgrade_flg, ");
				b.append("  cb.delete_flg, ");
				// bookshelf_favorites.db
				b.append("  bsf.created,");
				b.append("  bsf.modified,");
				b.append("  bsf.seq,");
				// bookshelf_favs
				b.append("  case when bsf.content_book_id <>'' then 1 else 0 end as favorites_flg ");
				b.append("from ");
				// The inner join limits this tab to books that have a favourites row.
				b.append("  content_book as cb inner join bookshelf_favorites as bsf on bsf.content_book_id = cb.id ");
				b.append("where ");
				b.append("  cb.delete_flg = 0 ");
				b.append("  and cb.lang = '" + lang + "' ");
				b.append("order by ");
				// New favourites are stored with seq 0, so they tie until setUpdateBookshelfSeq
				// assigns positions.
				b.append("  bsf.seq asc");
				break;
			}

			// History
			case 2: {

				b.append("select ");
				// content.db
				b.append("  cb.id, ");
				b.append("  cb.lang, ");
				b.append("  cb.content_key, ");
				b.append("  cb.grade, ");
				b.append("  cb.title, ");
				b.append("  cb.purchase_date, ");
				b.append("  cb.version, ");
				b.append("  cb.file_size, ");
				b.append("  cb.max_grade, ");
				b.append("  cb.download_flg, ");
				b.append("  cb.update_flg, ");
				b.append("  cb.upgrade_flg, ");
				b.append("  cb.delete_flg, ");
				// bookshelf_history.db
				b.append("  bsh.created, ");
				b.append("  bsh.modified, ");
				b.append("  bsh.seq, ");
				// bookshelf_favs
				b.append("  case when bsf.content_book_id <>'' then 1 else 0 end as favorites_flg ");
				b.append("from ");
				// Only books with a history row appear; the favourites left join only supplies the
				// flag.
				b.append("  content_book as cb inner join bookshelf_history as bsh on cb.id = bsh.content_book_id left join bookshelf_favorites as bsf on bsf.content_book_id = bsh.content_book_id ");
				b.append("where ");
				b.append("  cb.delete_flg = 0 ");
				b.append("  and cb.lang = '" + lang + "' ");
				b.append("order by ");
				// Most recently touched first, since setInsertBookshelfHistoryList refreshes
				// modified on each visit.
				b.append("  bsh.modified desc ");
				break;
			}
	  }

		String query = b.toString();
		Cursor c = this.db.rawQuery(query, null);

		List<YubiDbOpenHelper.db_bookshelf_list> rec = new ArrayList<YubiDbOpenHelper.db_bookshelf_list>();

    // All three queries place created, modified, seq and the flag at positions 13 to 16, so this
    // single mapping serves every tab; a change to one select list must keep those positions.
    while(c.moveToNext()) {

      record = new YubiDbOpenHelper.db_bookshelf_list();
			// content.db
      record.id = c.getInt(0);
      record.lang = c.getString(1);
      record.content_key = c.getString(2);
      record.grade = c.getInt(3);
      record.title = c.getString(4);
      record.purchase_date = c.getString(5);
      record.version = c.getString(6);
      record.file_size = c.getString(7);
      record.max_grade = c.getInt(8);
      record.download_flg = c.getInt(9);
      record.update_flg = c.getInt(10);
      record.upgrade_flg = c.getInt(11);
      record.delete_flg = c.getInt(12);

			// headerタイプによって表示が変わる
      record.created = c.getString(13);
      record.modified = c.getString(14);
      record.seq = c.getInt(15);

			// bookshelf_favs
			record.favorites_flg = c.getInt(16);

      rec.add(record);
    }
    c.close();

    return rec;
	}

	/**
	 * 本棚設定のseqをアップデート
	 * @param where キーは更新するコンテンツの content_book_id、値は新しいseq
	 * @param tabSelect 更新する項目 0 or 1 or 2 
	 */
	public boolean setUpdateBookshelfSeq(Map<String, String> where, int tabSelect) {

		boolean flg = false;
		ContentValues cv = new ContentValues();
		String databaseTableName = "";

		// Uses the same tab numbering as getAllContentBookForBookShelfItemList, with other values
		// falling back to bookshelf.
		switch(tabSelect) {
			default:
			case 0: {
				databaseTableName = "bookshelf";
				break;
			}
			case 1: {
				databaseTableName = "bookshelf_favorites";
				break;
			}
			case 2: {
				databaseTableName = "bookshelf_history";
			}
		}

		// Logs the chosen table at verbose level.
		Log.v("info", "table:" + databaseTableName );

		if(where.size() > 0) {

			// 入力値は、{content_book_id, 並び順}
			for(Map.Entry<String, String> entry : where.entrySet()) {
				// The ContentValues is reused, so it is cleared to write only seq on each row. For
				// example {"12":"1","7":"2"} gives book 12 seq 1 and book 7 seq 2.
				cv.clear();
				// valueはデータベースの更新する位置
				cv.put("seq", entry.getValue());
				// The map key is matched against content_book_id as a bound string argument.
				this.db.update(databaseTableName, cv, "content_book_id = ?", new String[] { String.valueOf(entry.getKey()) } );
			}

			// true when the map is non-empty, whether or not any row matched.
			flg = true;
		}

		return flg;
	}

	/**
	 * Favoritesのデータ登録
	 * この処理は本棚へ追加
	 * @param selectList Favoritesに追加するコンテンツのリスト
	 */
	public boolean setInsertBookshelfFavorites (int[] selectList) {

		boolean flg = false;

		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();
		ContentValues cv = new ContentValues();

		if(selectList.length > 0) {

			for (int i = 0; i < selectList.length; i++) {

				// 既にfavoritesに登録済みかを確認
				int count = getCountBookshelfFavoritesListByContentBookId(selectList[i]);

				// A book already in favourites keeps its seq and gets only a new modified time.
				if(count > 0) {

					// 登録済みの場合はmodifiedのみ更新
					cv.clear();
					String[] param = new String[] { String.valueOf(selectList[i]) };
					cv.put("modified", sysdate);
					this.db.update("bookshelf_favorites", cv, "content_book_id = ?", param);

				} else {

					// Cleared because the same values object is reused across loop iterations; new
					// favourites start at seq 0.
					values.clear();
					// パラメータセット
					values.put("content_book_id", selectList[i]);
					values.put("seq", 0);
					values.put("created", sysdate); 
					values.put("modified", sysdate); 

					// データ挿入
					this.db.insert("bookshelf_favorites", null, values);
				}
			}

			// true for any non-empty array.
			flg = true;
		}

		return flg;
	}

	/**
	 * Favoritesから削除
	 */
	public boolean setDeleteBookshelfFavorites (int[] selectList) {

		boolean flg = false;

		if(selectList.length > 0) {

			for (int i = 0; i < selectList.length; i++) {

				String where = "content_book_id = ?";
				String[] param = new String[] { String.valueOf(selectList[i]) };

				// Ids of zero or below are skipped.
				if(selectList[i] > 0) {
					this.db.delete("bookshelf_favorites", where, param);
				}
			}

			// true for any non-empty array, even if nothing was deleted.
			flg = true;
		}

		return flg;
	}

	/**
	 * 停止状態のコンテンツブックもここで削除
	 * また同時に本棚内部も削除
	 * delete_flgは1、その他はすべて0とする
	 */
	public boolean setDeleteBookshelf (int[] selectList) {

		boolean flg = false;
		ContentValues cv = new ContentValues();

		String sysdate = AppUtility.getStringSystemTime();

		if(selectList.length > 0) {

			for (int i = 0; i < selectList.length; i++) {

				// ----------------------------------------------
				// コンテンツ情報のダウンロードフラグなどを変更
				// ----------------------------------------------
				cv.clear();
				String[] param = new String[] { String.valueOf(selectList[i]) };
				cv.put("download_flg", 0);
				cv.put("update_flg", 0);
				cv.put("upgrade_flg", 0);
				cv.put("delete_flg", 1);
				cv.put("modified", sysdate); 
				// The content_book row is kept and flagged with delete_flg 1 and the other three
				// flags 0, so the shelf queries that filter on cb.delete_flg = 0 hide it, while
				// getOneContentBook still finds it.
				this.db.update("content_book", cv, "id = ?", param);

				// ----------------------------------------------
				// ブックシェルフ本棚から削除
				// ----------------------------------------------
				String where = "content_book_id = ?";
				String[] wl = new String[] { String.valueOf(selectList[i]) };
				if(selectList[i] > 0) {
					// From here on, every removal from a related table runs only for positive ids.
					this.db.delete("bookshelf", where, wl);
				}

				// ----------------------------------------------
				// ブックシェルフお気に入りから削除
				// ----------------------------------------------
				where = "content_book_id = ?";
				wl = new String[] { String.valueOf(selectList[i]) };
				if(selectList[i] > 0) {
					this.db.delete("bookshelf_favorites", where, wl);
				}

				// ----------------------------------------------
				// ブックシェルフ履歴から削除
				// ----------------------------------------------
				where = "content_book_id = ?";
				wl = new String[] { String.valueOf(selectList[i]) };
				if(selectList[i] > 0) {
					this.db.delete("bookshelf_history", where, wl);
				}

				// ----------------------------------------------
				// CF削除
				// ----------------------------------------------
				where = "content_book_id = ?";
				wl = new String[] { String.valueOf(selectList[i]) };
				if(selectList[i] > 0) {
					// The book's CF entries are removed along with its shelf rows.
					this.db.delete("content_favorites", where, wl);
				}

				// ----------------------------------------------
				// 利用履歴削除
				// ----------------------------------------------
				where = "content_book_id = ?";
				wl = new String[] { String.valueOf(selectList[i]) };
				if(selectList[i] > 0) {
					// Its usage history is removed too, so a re-added book starts with no history.
					this.db.delete("content_usage_history", where, wl);
				}
			}

			// true for any non-empty array.
			flg = true;
		}

		return flg;
	}

	/**
	 * コンテンツブックのコンテンツIDを引数としてbookshelf_historyの数を取得
	 */
	public int getCountBookshelfHistoryListByContentBookId(int id) {

		// Stays 0 for ids of zero or below, which skip the query.
		int count = 0;

		// id が 0 以下の場合は 0 を返す
		if(id > 0) {

			StringBuffer buffer = new StringBuffer();
			buffer.append("select ");
			buffer.append("  count(*) AS count ");

			buffer.append("from ");
			buffer.append("  bookshelf_history A ");

			buffer.append("where ");
			buffer.append("  1 = 1 "); // 冗長コード

			if(!"".equals(id)){
				buffer.append("  and content_book_id = ");
				buffer.append(id + " ");
			}

			String query = buffer.toString();
			Cursor c = this.db.rawQuery(query, null);

			// count取得
			c.moveToFirst();
			// The count row always exists, so this reads 0 when the book has no history entry.
			count = c.getInt(0);

			// cursor 解放
			c.close();
		}

    return count;
	}


	/**
	 * コンテンツブックのコンテンツIDを引数としてbookshelf_favoritesの数を取得
	 */
	public int getCountBookshelfFavoritesListByContentBookId(int id) {

		// Stays 0 for ids of zero or below; setInsertBookshelfFavorites uses the result to choose
		// between update and insert.
		int count = 0;

		// id が 0 以下の場合は 0 を返す
		if(id > 0) {

			StringBuffer buffer = new StringBuffer();
			buffer.append("select ");
			buffer.append("  count(*) AS count ");

			buffer.append("from ");
			buffer.append("  bookshelf_favorites A ");

			buffer.append("where ");
			buffer.append("  1 = 1 "); // 冗長コード

			if(!"".equals(id)){
				buffer.append("  and content_book_id = ");
				buffer.append(id + " ");
			}

			String query = buffer.toString();
			Cursor c = this.db.rawQuery(query, null);

			// count取得
			c.moveToFirst();
			// Reads the single count(*) row, 0 when the book is not a favourite.
			count = c.getInt(0);

			// cursor 解放
			c.close();
		}

    return count;
	}


	/**
	 * ブックシェルフ面 history 表示リスト登録
	 * 
	 */
	public boolean setInsertBookshelfHistoryList(int content_book_id) {

		// content_book_id チェック
		if("".equals(content_book_id)) {
			return false;
		}

		// 現在のデータ登録数取得
		int count = getCountBookshelfHistoryListByContentBookId(content_book_id);

		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();
		ContentValues cv = new ContentValues();

		// A book already in history only gets a new modified time, which moves it to the top of
		// the history tab.
		if(count > 0) {

			// 登録済みの場合はmodifiedのみ更新
			cv.clear();
			String[] param = new String[] { String.valueOf(content_book_id) };
			cv.put("modified", sysdate);
			this.db.update("bookshelf_history", cv, "content_book_id = ?", param);

		} else {

			// パラメータセット
			values.put("content_book_id", content_book_id);
			// A first visit inserts seq 0 with equal created and modified times.
			values.put("seq", 0);
			values.put("created", sysdate); 
			values.put("modified", sysdate);

			// データ挿入
			this.db.insert("bookshelf_history", null, values);
		}

		// Always true once past the id check.
		return true;
	}

	/**
	 *
	 * Billing履歴を管理するメソッド setter / getter
	 *
	 */
	public long setInsertBillingHistory
	(
		String token, String member_id, String content_key, String grade, String product_id 
	)
	{
		// A purchase starts with comp_token and comp_buy at 0; the two methods below set them
		// separately. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();

		values.put("token", token);
		values.put("member_id", member_id);
		values.put("content_key", content_key);
		values.put("grade", grade);
		values.put("product_id", product_id);
		values.put("comp_token", 0);
		values.put("comp_buy", 0);
		values.put("created", sysdate); 
		values.put("modified", sysdate);

		return this.db.insert("billing_history", null, values);
	}

	/**
	 * Sets comp_token to 1 on the row whose _id equals the id returned by setInsertBillingHistory.
	 */
	public void setCompTokenBillingHistory(long id)
	{
		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();

		values.put("comp_token", 1);
		values.put("modified", sysdate);
		this.db.update("billing_history", values, "_id = ?", new String[]{ String.valueOf(id) });
	}

	/**
	 * Sets comp_buy to 1 on the matching _id row and refreshes its modified time.
	 */
	public void setCompBuyBillingHistory(long id)
	{
		String sysdate = AppUtility.getStringSystemTime();
		ContentValues values = new ContentValues();

		values.put("comp_buy", 1);
		values.put("modified", sysdate);
		this.db.update("billing_history", values, "_id = ?", new String[]{ String.valueOf(id) });
	}

	/**
	 * Returns the oldest billing row whose comp_token or comp_buy is still 0, or null when none
	 * remain. A row with comp_token 1 and comp_buy 0 is still returned, so a row stays pending
	 * until both flags are 1.
	 */
	public YubiDbOpenHelper.db_billing_history getUntreatedBuyBillingHistory()
   {

      Cursor c = null;
      YubiDbOpenHelper.db_billing_history data = null;

      try
      {

         StringBuffer buffer = new StringBuffer();
         String query = buffer
         .append("select ")
         .append("  _id, token, member_id, content_key, grade, product_id, comp_token, comp_buy, created, modified ")
         .append("from ")
         .append("  billing_history ")
         .append("where ")
         .append("  comp_token = 0 or comp_buy = 0 ")
         .append("order by ")
         .append("  created asc ")
         .append("limit 1")
         .toString();

         // SQL実行
         c = this.db.rawQuery(query, null);

         // With no pending row data stays null; returning from the try still runs the finally
         // block, which closes the cursor.
         if(c.getCount() > 0)
         {
            c.moveToFirst();
            data = new YubiDbOpenHelper.db_billing_history();

				data._id = c.getInt(0);
            data.token = c.getString(1);
            data.member_id = c.getString(2);
            data.content_key = c.getString(3);
            data.grade = c.getString(4);
            data.product_id = c.getString(5);
				data.comp_token = c.getInt(6);
            data.comp_buy = c.getInt(7);
            data.created = c.getString(8);
            data.modified = c.getString(9);
         }
         return data;
      }

      finally
      {
         if(c != null) c.close();
      }
   }

	/**
	 * 
	 * Callbacks
	 * 
	 */

	public interface YubiDbManagerContentFavoritesListCallbascks extends EventListener {
		public void onError();
		/**
		 * Called by setInsertContentFavoritesList when the book already has 50 or more entries.
		 */
		public void onLimitError();
		/**
		 * Called by setInsertContentFavoritesList when the same book and sound pair already
		 * exists.
		 */
		public void onUniqueError();
	}

	/**
	 * デストラクタ
	 */
	public void close() {
		// The database handle is closed before the helper, and both fields are nulled, so a second
		// close does nothing.
		if(this.db != null) {
			 this.db.close();
			 this.db = null;
		}

		if(this.dbh != null) {
			this.dbh.close();
			this.dbh = null;
		}
	}

}
