/*
 * Defines the app's own local database `syrefen.db` through Android's SQLiteOpenHelper, which
 * calls `onCreate` when the file does not yet exist and `onUpgrade` when the stored version is
 * lower than DB_VERSION. The tables hold notes, per-book sound favorites and usage history, the
 * catalog of owned books, purchase history, three bookshelf orderings and billing records. The
 * static nested classes are plain row holders that mirror these tables, plus one joined bookshelf
 * view.
 */
package com.syrefen.a001;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class YubiDbOpenHelper extends SQLiteOpenHelper {

    private Context m_context = null;

    static final String DB = "syrefen.db";
    /**
     * Raising this makes SQLiteOpenHelper call `onUpgrade` on existing installs, while fresh
     * installs get only `onCreate`, so both paths must produce the same schema.
     */
    static final int DB_VERSION = 2;

    public YubiDbOpenHelper(Context context) {
        super(context, DB, null, DB_VERSION);
        this.m_context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql;

        // notes table create
        sql = "CREATE TABLE notes ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "title TEXT, "
            + "note TEXT, "
            + "long TEXT, "
            + "lat TEXT, "
            + "created TEXT, "
            + "modified TEXT )";
        db.execSQL( sql );

        // content_favorites table create
        sql = "CREATE TABLE content_favorites ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "content_book_id INTEGER, "
            + "sound TEXT, "
            + "created TEXT )";
        db.execSQL( sql );

        // content_usage_history table create
        sql = "CREATE TABLE content_usage_history ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "content_book_id INTEGER, "
            + "sound TEXT, "
            + "created TEXT )";
        db.execSQL( sql );

        // content_book table create
        sql = "CREATE TABLE content_book ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "lang TEXT, "
            + "content_key TEXT, "
            + "grade INTEGER, "
            + "title TEXT, "
            + "purchase_date TEXT, "
            + "version TEXT, "
            + "file_size TEXT, "
            + "max_grade INTEGER, "
            + "download_flg INTEGER, "
            + "update_flg INTEGER, "
            + "upgrade_flg INTEGER, "
            + "delete_flg INTEGER, "
            + "created TEXT, "
            + "modified TEXT )";
        db.execSQL( sql );

        // content_buy_history table create
        sql = "CREATE TABLE content_buy_history ( "
            + "id INTEGER, "
            + "purchase_date TEXT, "
            + "title TEXT, "
            + "grade INTEGER, "
            + "download_flg INTEGER )";
        // `id` here is not a primary key, so the same id can be stored more than once.
        db.execSQL( sql );

        // bookshelf table create
        sql = "CREATE TABLE bookshelf ( "
            + "content_book_id INTEGER PRIMARY KEY NOT NULL, "
            + "seq INTEGER, "
            + "created TEXT, "
            + "modified TEXT )";
        // Keying on content_book_id allows each book at most once on a shelf, with `seq` giving
        // its position; the favorites and history shelves below follow the same rule.
        db.execSQL( sql );

        // bookshelf_favorites table create
        sql = "CREATE TABLE bookshelf_favorites ( "
            + "content_book_id INTEGER PRIMARY KEY NOT NULL, "
            + "seq INTEGER, "
            + "created TEXT, "
            + "modified TEXT )";
        db.execSQL( sql );

        // bookshelf_history table create
        sql = "CREATE TABLE bookshelf_history ( "
                + "content_book_id INTEGER PRIMARY KEY NOT NULL, "
                + "seq INTEGER, "
                + "created TEXT, "
                + "modified TEXT )";
        db.execSQL( sql );

        // billing_history table create
        sql = "CREATE TABLE billing_history ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "token TEXT, "
                + "member_id TEXT, "
                + "content_key TEXT, "
                + "grade TEXT, "
                + "product_id TEXT, "
                + "comp_token INTEGER, "
                + "comp_buy INTEGER, "
                + "created TEXT, "
                + "modified TEXT )";
        db.execSQL( sql );
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("CREATE TABLE billing_history ( "
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "token TEXT, "
                            + "member_id TEXT, "
                            + "content_key TEXT, "
                            + "grade TEXT, "
                            + "product_id TEXT, "
                            + "comp_token INTEGER, "
                            + "comp_buy INTEGER, "
                            + "created TEXT, "
                            + "modified TEXT )"
            );
        }
    }


    /**
     * Row of `notes`; `longitude` and `latitude` correspond to the TEXT columns `long` and `lat`.
     */
    public static class db_notes
    {
        public int id;
        public String title;
        public String note;
        public String longitude;
        public String latitude;
        public String created;
        public String modified;
    }


    /**
     * Listing form of a note, without the body or the coordinates.
     */
    public static class db_notes_list
    {
        public int id;
        public String title;
        public String created;
        public String modified;
    }


    public static class db_content_favorites
    {
        public int content_book_id;
        public String sound;
        public String created;
    }


    public static class db_content_usage_history
    {
        public int content_book_id;
        public String sound;
        public String created;
    }


    public static class db_content_book
    {
        public int id;
        public String lang;
        public String content_key;
        public int grade;
        public String title;
        public String purchase_date;
        public String version;
        public String file_size;
        public int max_grade;
        public int download_flg;
        public int update_flg;
        public int upgrade_flg;
        public int delete_flg;
        public String created;
        public String modified;
    }


    public static class db_content_buy_history
    {
        public int id;
        public String purchase_date;
        public String title;
        public int grade;
        public int download_flg;
    }


    /**
     * Combines every column of `content_book` with a shelf `seq`; `favorites_flg` has no column of
     * that name in any table created here.
     */
    public static class db_bookshelf_list
    {
        public int favorites_flg;
        public int id;
        public String lang;
        public String content_key;
        public int grade;
        public String title;
        public String purchase_date;
        public String version;
        public String file_size;
        public int max_grade;
        public int download_flg;
        public int update_flg;
        public int upgrade_flg;
        public int delete_flg;
        public String created;
        public String modified;
        public int seq;
    }


    public static class db_billing_history
    {
        public int _id;
        public String token;
        public String member_id;
        public String content_key;
        public String grade;
        public String product_id;
        public int comp_token;
        public int comp_buy;
        public String created;
        public String modified;
    }
}
