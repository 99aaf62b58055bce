/*
 * Reads the pages, tap regions, links, catalog, index and word data of one downloaded content book
 * from its bundled SQLite file. The constructor opens that file into the single shared `db`
 * connection, and every query method reads through that connection until `close()`. Page lists are
 * filtered with an exclusion list and sorted by page. Tap lookups test a point against the
 * rectangles stored in the `edge` and `link` tables. The word index is two levels deep:
 * `getIndexList` returns the top-level `japanese` rows, and `getIndexListDetail` expands one of
 * them into the matching `word` rows.
 */
package com.syrefen.a001;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YubiDbContentManager
{
    /**
     * Set by the constructor and shared by every query method; none of them checks it for null, so
     * no query may run after `close()` or when the constructor found no database file.
     */
    private SQLiteDatabase db = null;

    /**
     * Row of the `japanese` table; an `idx` up to 999 is a top-level index entry, and its
     * sub-entries lie in the block from idx*1000 to idx*1000+999.
     */
    public static class db_japanese
    {
        public int idx;
        public String kana;
    }

    /**
     * Filled by `getAllCatalog`, where `section` holds the caption of the section's header row,
     * not the section number.
     */
    public static class db_catalog
    {
        public String section;
        public int page;
        public String caption;
        public String image;
    }

    public static class db_page
    {
        public int page;
        public String image;
    }

    /**
     * A tappable rectangle on a page and the sound it plays; x/y is the top-left corner in the
     * same units as the points passed to `getEdgeSound`.
     */
    public static class db_edge
    {
        public int page;
        public String sound;
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /**
     * A tappable rectangle on a page that leads to the page stored in `gotoPage`, read from the
     * `goto` column as a string.
     */
    public static class db_link
    {
        public int page;
        public String gotoPage;
        public float x;
        public float y;
        public float width;
        public float height;
    }

    public static class db_word
    {
        public int page;
        public String sound;
        public String japanese;
        public String alien;
        public String ruby;
        public String kana;
    }

    public YubiDbContentManager(Context context, String lang, String contentKey)
    {
        // Opens the first file in `<content path>/database` whose name does not end in "-journal",
        // so SQLite's rollback journal is never opened as a database; if no such file exists, `db`
        // stays null.
        String path = AppStorage.getPathContent( context, lang, contentKey );
        File dir = new File( path + "/database" );
        File[] files = dir.listFiles();
        for( File file : files )
        {
            if( !file.getName().endsWith( "-journal" ) )
            {
                db = SQLiteDatabase.openOrCreateDatabase( file, null );
                break;
            }
        }
    }

    /**
     * Setting `db` to null makes a second call a no-op.
     */
    public void close()
    {
        if( null != db )
        {
            db.close();
            db = null;
        }
    }

    /**
     * Returns the image of every page in ascending page order, with no exclusions.
     */
    public List<String> getPageList()
    {
        String[] columns = new String[]{ "image" };

        String orderBy = "page asc";
        Cursor c0 = db.query( "page", columns, null, null, null, null, orderBy );

        List<String> list = new ArrayList<String>();
        while( c0.moveToNext() )
        {
            list.add( c0.getString(0) );
        }
        c0.close();

        return list;
    }

    /**
     * Returns the page numbers not in `listNotIn`, ascending. The always-true "1 = 1" lets the
     * optional "and" clause be appended without a special case. For [3, 5] the clause reads "page
     * not in(  3,  5  )". An empty list returns every page.
     */
    public List<Integer> getPageNoList(List<Integer> listNotIn)
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select " );
        sql.append( "  page, image " );
        sql.append( "from " );
        sql.append( "  page " );
        sql.append( "where " );
        sql.append( "  1 = 1 " );
        if( listNotIn.size() > 0 )
        {
            sql.append( "  and " );
            sql.append( "  page not in( " );
            for( int i = 0; i < listNotIn.size(); i++ )
            {
                if( i == listNotIn.size() - 1 )
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + " " );
                }
                else
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + ", " );
                }
            }
            sql.append( " ) " );
        }
        sql.append( "order by " );
        sql.append( "  page asc " );

        String cmd = String.format( sql.toString() );
        Cursor c0 = db.rawQuery( cmd, null );

        List<Integer> list = new ArrayList<Integer>();
        while( c0.moveToNext() )
        {
            list.add( c0.getInt( 0 ) );
        }
        c0.close();

        return list;
    }


    /**
     * Same query and exclusion rule as `getPageNoList(List)`, but returns the image column (index
     * 1) instead of the page number, so the two lists line up index for index.
     */
    public List<String> getPageList(List<Integer> listNotIn)
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select " );
        sql.append( "  page, image " );
        sql.append( "from " );
        sql.append( "  page " );
        sql.append( "where " );
        sql.append( "  1 = 1 " );
        if( listNotIn.size() > 0 )
        {
            sql.append( "  and " );
            sql.append( "  page not in( " );
            for( int i = 0; i < listNotIn.size(); i++ )
            {
                if( i == listNotIn.size() - 1 )
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + " " );
                }
                else
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + ", " );
                }
            }
            sql.append( " ) " );
        }
        sql.append( "order by " );
        sql.append( "  page asc " );

        String cmd = String.format( sql.toString() );
        Cursor c0 = db.rawQuery( cmd, null );

        List<String> list = new ArrayList<String>();
        while( c0.moveToNext() )
        {
            list.add( c0.getString( 1 ) );
        }
        c0.close();

        return list;
    }

    /**
     * Keys are page numbers as decimal strings. For pages 0, 1 and 2 the keys are "0", "1" and "2". A
     * HashMap does not keep page order.
     */
    public Map<String, String> getPageMapList(List<Integer> listNotIn)
    {
        // Builds the same filtered query as the list variants and maps each page number, as a
        // string, to its image.
        Map<String, String> map = new HashMap<String, String>();

        StringBuffer sql = new StringBuffer();
        sql.append( "select " );
        sql.append( "  page, image " );
        sql.append( "from " );
        sql.append( "  page " );
        sql.append( "where " );
        sql.append( "  1 = 1 " );
        if( listNotIn.size() > 0 )
        {
            sql.append( "  and " );
            sql.append( "  page not in( " );
            for( int i = 0; i < listNotIn.size(); i++ )
            {
                if( i == listNotIn.size() - 1 )
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + " " );
                }
                else
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + ", " );
                }
            }
            sql.append( " ) " );
        }
        sql.append( "order by " );
        sql.append( "  page asc " );

        String cmd = String.format( sql.toString() );
        Cursor c0 = db.rawQuery( cmd, null );
        while( c0.moveToNext() )
        {
            map.put( String.valueOf( c0.getInt( 0 ) ), c0.getString( 1 ) );
        }
        c0.close();

        return map;
    }

    /**
     * Check page table
     *
     * @return true if the page table exists
     */
    public boolean checkPage()
    {
        // COUNT always returns exactly one row, so `moveToFirst` cannot land on an empty cursor
        // here.
        StringBuffer sql = new StringBuffer();
        sql.append( "SELECT " );
        sql.append( "  COUNT(*) AS count " );
        sql.append( "FROM " );
        sql.append( "  sqlite_master " );
        sql.append( "WHERE " );
        sql.append( "  type='table' " );
        sql.append( "  And name='page' " );

        String cmd = String.format( sql.toString() );
        Cursor c0 = db.rawQuery( cmd, null );

        c0.moveToFirst();
        int count = c0.getInt( 0 );
        c0.close();

        return (count > 0);
    }

    /**
     * Create page table
     *
     */
    public void createPage(List<String> list)
    {
        // CREATE TABLE without IF NOT EXISTS fails when the table is already there, so callers
        // check `checkPage()` first.
        String sql = "CREATE TABLE page ( "
                + "page int not null, "
                + "image varchar(255) not null, "
                + "primary key ( page ) )";
        db.execSQL( sql );

        if( list.size() > 0 )
        {
            // Page numbers are the list positions from 0, so ["a.png", "b.png"] becomes rows (0,
            // a.png) and (1, b.png).
            for( int i = 0; i < list.size(); i++ )
            {
                String[] params = {
                        String.valueOf( i ),
                        list.get( i )
                };
                db.execSQL( "insert into page ( page, image ) values ( ?, ? )", params );
            }
        }
    }


    /**
     * Unlike the other page queries this one has no ORDER BY, so rows come back in whatever order
     * SQLite returns them.
     */
    public List<db_page> getPageNoList()
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select page, image " );
        sql.append( "from page " );

        String cmd = String.format( sql.toString() );
        Cursor c0 = db.rawQuery( cmd, null );

        List<db_page> list = new ArrayList<db_page>();
        while( c0.moveToNext() )
        {
            db_page page = new db_page();
            page.page = c0.getInt( 0 );
            page.image = c0.getString( 1 );
            list.add( page );
        }
        c0.close();

        return list;
    }


    /**
     * DBのサウンド情報を取得
     */
    public db_edge getEdgeSound(int page, float x, float y)
    {
        // Hit test with strict inequalities. For a rectangle with x=10 and width=20, a tap at x=15
        // matches (10<15 and 15<30), but x=10 or x=30, on the border, does not.
        StringBuffer sql = new StringBuffer();
        sql.append( "select page, sound, x, y, width, height " );
        sql.append( "from edge " );
        sql.append( "where page = %d " );
        sql.append( "and x < %f and %f < x + width " );
        sql.append( "and y < %f and %f < y + height " );

        // Locale.US keeps '.' as the decimal separator in the %f values; a locale that writes
        // commas would break the SQL.
        String cmd = String.format( Locale.US, sql.toString(), page, x, x, y, y );
        Cursor c0 = db.rawQuery( cmd, null );

        db_edge sound = null;
        // When several rectangles contain the point, each row overwrites the last, so the last row
        // returned wins; null means nothing was hit.
        while( c0.moveToNext() )
        {
            sound = new db_edge();
            sound.page = c0.getInt( 0 );
            sound.sound = c0.getString( 1 );
            sound.x = c0.getFloat( 2 );
            sound.y = c0.getFloat( 3 );
            sound.width = c0.getFloat( 4 );
            sound.height = c0.getFloat( 5 );
        }
        c0.close();

        return sound;
    }


    public db_edge getEdgeSound(String sound)
    {

        // The sound is bound as a LIKE pattern, so '%' or '_' in it act as wildcards. Only x, y,
        // width, height and sound are read, so `page` stays 0 in the result. As above, the last
        // matching row wins.
        String cmd = "select x, y, width, height, sound from edge where sound like ? ";
        Log.v( "debug", "sql : " + cmd );
        Cursor c0 = db.rawQuery( cmd, new String[]{ String.valueOf( sound ) } );

        db_edge rect = null;
        while( c0.moveToNext() )
        {
            rect = new db_edge();
            rect.x = c0.getFloat( 0 );
            rect.y = c0.getFloat( 1 );
            rect.width = c0.getFloat( 2 );
            rect.height = c0.getFloat( 3 );
            rect.sound = c0.getString( 4 );
        }
        c0.close();

        return rect;
    }


    /**
     * Returns every sound rectangle of one page, for example to draw all of them at once.
     */
    public List<db_edge> getEdgeSoundAll(int page)
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select page, sound, x, y, width, height " );
        sql.append( "from edge " );
        sql.append( "where page = %d " );

        String cmd = String.format( sql.toString(), page );
        Cursor c0 = db.rawQuery( cmd, null );

        List<db_edge> list = new ArrayList<db_edge>();
        while( c0.moveToNext() )
        {
            db_edge sound = new db_edge();
            sound.page = c0.getInt( 0 );
            sound.sound = c0.getString( 1 );
            sound.x = c0.getFloat( 2 );
            sound.y = c0.getFloat( 3 );
            sound.width = c0.getFloat( 4 );
            sound.height = c0.getFloat( 5 );
            list.add( sound );
        }
        c0.close();

        return list;
    }


    /**
     * Same point-in-rectangle test as `getEdgeSound(int, float, float)`, run against the `link`
     * table; the last hit row wins, and null means no link.
     */
    public db_link getLinkGoto(int page, float x, float y)
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select page, goto, x, y, width, height " );
        sql.append( "from link " );
        sql.append( "where page = %d " );
        sql.append( "and x < %f and %f < x + width " );
        sql.append( "and y < %f and %f < y + height " );

        String cmd = String.format( Locale.US, sql.toString(), page, x, x, y, y );
        Cursor c0 = db.rawQuery( cmd, null );

        db_link link = null;
        while( c0.moveToNext() )
        {
            link = new db_link();
            link.page = c0.getInt( 0 );
            link.gotoPage = c0.getString( 1 );
            link.x = c0.getFloat( 2 );
            link.y = c0.getFloat( 3 );
            link.width = c0.getFloat( 4 );
            link.height = c0.getFloat( 5 );
        }
        c0.close();

        return link;
    }


    /**
     * Returns each distinct link target (through GROUP BY) that is not in `listNotIn`. Targets
     * that read as zero or below are dropped.
     */
    public List<Integer> getLinkPageNoNotList(List<Integer> listNotIn)
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select goto " );
        sql.append( "from link " );
        sql.append( "where " );
        sql.append( "  1 = 1 " );
        if( listNotIn.size() > 0 )
        {
            sql.append( "  and " );
            sql.append( "  goto not in( " );
            for( int i = 0; i < listNotIn.size(); i++ )
            {
                if( i == listNotIn.size() - 1 )
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + " " );
                }
                else
                {
                    sql.append( " " + String.valueOf( listNotIn.get(i) ) + ", " );
                }
            }
            sql.append( " ) " );
        }
        sql.append( "group by " );
        sql.append( "  goto " );

        String cmd = String.format( sql.toString() );
        Cursor c0 = db.rawQuery( cmd, null );

        List<Integer> list = new ArrayList<Integer>();
        while( c0.moveToNext() )
        {
            if( c0.getInt( 0 ) > 0 )
            {
                list.add( c0.getInt( 0 ) );
            }
        }
        c0.close();

        return list;
    }


    public List<db_link> getLinkGotoAll(int page)
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select page, goto, x, y, width, height " );
        sql.append( "from link " );
        sql.append( "where page = %d " );

        String cmd = String.format( sql.toString(), page );
        Cursor c0 = db.rawQuery( cmd, null );

        List<db_link> list = new ArrayList<db_link>();
        while( c0.moveToNext() )
        {
            db_link link = new db_link();
            link.page = c0.getInt( 0 );
            link.gotoPage = c0.getString( 1 );
            link.x = c0.getFloat( 2 );
            link.y = c0.getFloat( 3 );
            link.width = c0.getFloat( 4 );
            link.height = c0.getFloat( 5 );
            list.add( link );
        }
        c0.close();

        return list;
    }


    /**
     * Rows with page = -1 act as section headers: the scalar subquery copies the header's caption
     * into every row of that section. Headers themselves, and rows with section -1, are left out
     * by the two "> -1" filters. A section without a header row yields a null section caption.
     */
    public List<db_catalog> getAllCatalog()
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select " );
        sql.append( "  (select B.caption from catalog B where B.section = A.section and B.page = -1), " );
        sql.append( "  A.page, " );
        sql.append( "  A.caption, " );
        sql.append( "  A.image " );
        sql.append( "from " );
        sql.append( "  catalog A " );
        sql.append( "where " );
        sql.append( "  A.section > -1 " );
        sql.append( "and " );
        sql.append( "  A.page > -1 " );
        sql.append( "order by " );
        sql.append( "  A.section, page " );

        String cmd = sql.toString();
        Cursor c0 = db.rawQuery( cmd, null );

        List<db_catalog> list = new ArrayList<db_catalog>();
        while( c0.moveToNext() )
        {
            db_catalog catalog = new db_catalog();
            catalog.section = c0.getString( 0 );
            catalog.page = c0.getInt( 1 );
            catalog.caption = c0.getString( 2 );
            catalog.image = c0.getString( 3 );
            list.add( catalog );
        }
        c0.close();

        return list;
    }


    public List<db_japanese> getIndexList()
    {
        // Only top-level entries (idx up to 999) are returned; `getIndexListDetail` reaches the
        // deeper blocks.
        String cmd = "select idx, kana from japanese where idx <= 999 order by idx asc";
        Cursor c0 = db.rawQuery( cmd, null );

        List<db_japanese> list = new ArrayList<db_japanese>();
        while( c0.moveToNext() )
        {
            db_japanese index = new db_japanese();
            index.idx = c0.getInt( 0 );
            index.kana = c0.getString( 1 );
            list.add( index );
        }
        c0.close();

        return list;
    }


    public List<db_word> getWordList(String keyword)
    {
        String where0 = "where japanese like ? ";
        String where1 = "or alien like ? ";
        String where2 = "or kana like ? ";

        String sql = "select page, sound, japanese, alien, ruby, kana from word ";
        sql += where0;
        sql += where1;
        sql += where2;
        sql += "order by japanese, kana, alien ";
        Log.v("debug", "getWordList SQL : " + sql);

        // The keyword is wrapped in '%' on both sides, so it matches anywhere in japanese, alien
        // or kana; an empty keyword becomes "%%" and matches every row whose compared columns are
        // non-null.
        String pattern = "%" + keyword + "%";
        Cursor c0 = db.rawQuery( sql, new String[]{ pattern, pattern, pattern } );

        List<db_word> list = new ArrayList<db_word>();
        while( c0.moveToNext() )
        {
            db_word word = new db_word();
            word.page = c0.getInt( 0 );
            word.sound = c0.getString( 1 );
            word.japanese = c0.getString( 2 );
            word.alien = c0.getString( 3 );
            word.ruby = c0.getString( 4 );
            word.kana = c0.getString( 5 );
            list.add( word );
        }
        c0.close();

        return list;
    }


    /**
     * For index 2 the range is idx 2000 to 2999. Each kana found there becomes a prefix pattern
     * "kana%", and these are OR-ed together. The parentheses keep the OR group apart from the AND
     * with the page exclusion. If the range is empty, no kana filter is added and every word
     * outside `exceptList` is returned.
     */
    public List<db_word> getIndexListDetail( int index, List<Integer> exceptList )
    {
        String idxs = String.valueOf( index * 1000 );
        String idxe = String.valueOf( index * 1000 + 999 );
        Cursor c0 = db.rawQuery( "select * from japanese where idx >= ? and idx <= ? order by idx asc", new String[ ] { idxs, idxe } );

        List<db_japanese> list = new ArrayList<db_japanese>();
        while( c0.moveToNext() )
        {
            db_japanese index_info = new db_japanese();
            // `select *` is read by position, so this relies on idx and kana being the first two
            // columns of `japanese`.
            index_info.idx = c0.getInt( 0 );
            index_info.kana = c0.getString( 1 );
            list.add( index_info );
        }
        c0.close();

        String sql = "";
        if( list.size() > 0 )
        {
            sql = "select page, sound, japanese, alien, ruby, kana from word where 1 = 1 ";
            sql += " AND ( ";
        }
        else
        {
            sql = "select page, sound, japanese, alien, ruby, kana from word where 1 = 1 ";
        }

        List<String> kanaArgs = new ArrayList<String>();
        boolean bFirst = true;
        for( db_japanese info : list )
        {
            if( bFirst )
            {
                sql += " kana like ? ";
                bFirst = false;
            }
            else
            {
                sql += " or kana like ? ";
            }
            kanaArgs.add( info.kana + "%" );
        }

        if( list.size() > 0 )
        {
            sql += " ) ";
        }

        if( exceptList.size( ) > 0 )
        {
            sql += "  and ";
            sql += "  page not in( ";
            for( int i = 0; i < exceptList.size( ); i++ )
            {
                if( i == exceptList.size( ) - 1 )
                {
                    sql += " " + String.valueOf( exceptList.get(i) ) + " ";
                }
                else
                {
                    sql += " " + String.valueOf( exceptList.get(i) ) + ", ";
                }
            }
            sql += " ) ";
        }

        // The log is written before ORDER BY is appended, so it does not show the full statement.
        Log.v( "info", "sql_detail:" + sql);
        sql += " order by kana ";

        c0 = db.rawQuery( sql, kanaArgs.toArray( new String[ kanaArgs.size() ] ) );
        List<db_word> wordList = new ArrayList<db_word>();
        while( c0.moveToNext() )
        {
            db_word word = new db_word();
            word.page = c0.getInt( 0 );
            word.sound = c0.getString( 1 );
            word.japanese = c0.getString( 2 );
            word.alien = c0.getString( 3 );
            word.ruby = c0.getString( 4 );
            word.kana = c0.getString( 5 );
            wordList.add( word );
        }
        c0.close();

        return wordList;
    }


    /**
     * `getCount` forces the whole `word` table to be read just to learn whether any row exists.
     */
    public boolean checkIndexExist()
    {
        String cmd = "select * from word";
        Cursor c0 = db.rawQuery( cmd, null );

        int count = c0.getCount();
        c0.close();

        return count > 0;
    }


    /**
     * Returns the words whose sound is in `sounds`; an empty array returns an empty list without
     * querying. `kana` is not selected, so it stays null in these results.
     */
    public List<db_word> getWordArrayListByArraySound(String[] sounds)
    {
        List<db_word> listWord = new ArrayList<db_word>();

        if( sounds.length > 0 )
        {
            StringBuffer cmd = new StringBuffer();
            cmd.append( "select " );
            cmd.append( "  A.page, " );
            cmd.append( "  A.sound, " );
            cmd.append( "  A.japanese, " );
            cmd.append( "  A.alien, " );
            cmd.append( "  A.ruby " );
            cmd.append( "from " );
            cmd.append( "  word A " );
            if( sounds.length > 0 )
            {
                cmd.append( "where " );
                cmd.append( "  sound IN ( " );
                for( int i = 0; i < sounds.length; i++ )
                {
                    // One placeholder is added per sound, and a literal 'dummy9999' closes the
                    // list, so the trailing comma needs no special case. For two sounds the clause
                    // is "sound IN (  ?,  ?,  'dummy9999' )".
                    cmd.append( " ?, " );
                }
                cmd.append( " 'dummy9999' ) " );
            }

            String sql = cmd.toString();

            String[] soundArgs = new String[ sounds.length ];
            for( int i = 0; i < sounds.length; i++ )
            {
                // String.valueOf turns a null element into the text "null" rather than binding SQL
                // NULL.
                soundArgs[ i ] = String.valueOf( sounds[ i ] );
            }

            Cursor c0 = db.rawQuery( sql, soundArgs );

            while( c0.moveToNext() )
            {
                db_word word = new db_word();
                word.page = c0.getInt( 0 );
                word.sound = c0.getString( 1 );
                word.japanese = c0.getString( 2 );
                word.alien = c0.getString( 3 );
                word.ruby = c0.getString( 4 );
                listWord.add( word );
            }

            c0.close();
        }

        return listWord;
    }
 }
