/*
 * Keeps a small cache of decoded page bitmaps around the current page of a paged viewer and fills
 * it on background threads. Every page move (setPageMove, setPageNext, setPageBack, setPageDeals)
 * updates mPage, records it in a history stack, and calls startThread. startThread first recycles
 * and drops bitmaps outside mPage-1..mPage+1, then starts one loader for the first missing page,
 * checking current, then next, then previous. Each loader decodes its page through
 * YubiEncDecManager, stores it in mPageData and may chain another loader for a neighbour of
 * whatever mPage is at that moment. The getBitmap methods block until the wanted page is cached.
 * setImageList has to run before any page method, because every bound check reads mFileList.
 */
package com.syrefen.a001;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class YubiBitmapManager {

    private Context mContext = null;

    /**
     * Each field holds only the latest thread started for its role; a newer start replaces the
     * reference, so a later join waits on that newest thread alone.
     */
    private volatile Thread mThreadNow = null;       // 参照ページ
    private volatile Thread mThreadNext = null;      // 先読みの次ページ
    private volatile Thread mThreadBack = null;      // 先読みの一枚前のページ

    private List<String> mFileList = null;

    /**
     * Index into mFileList; setPageNext and setPageBack keep it within 0..size-1, while
     * setPageMove stores the given value unchecked.
     */
    private int mPage = 0;

    // The loader threads store into it while the UI thread reads and evicts.
    private Map<Integer, Bitmap> mPageData = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
    /**
     * Visit history read by setPageDeals; setPageStack skips a push when the top already equals
     * the page, so repeated moves to one page leave one entry.
     */
    private Stack<Integer> mPageStack = new Stack<Integer>();

    private String m_content_key = "";
    private String m_lang = "";

    public YubiBitmapManager(Context context) {
        mContext = context;
    }

    public void setContentKey(String content_key) {
        m_content_key = content_key;
    }

    public void setLang(String lang) { m_lang = lang;}

    public void setImageList(List<String> filelist) {
        mFileList = filelist;

        // ファイル名の "%@" を "large" に置き換える
        for (int i=0; i<mFileList.size(); i++) {
            String filename = mFileList.get(i);
            filename = filename.replace("%@", "large");
            mFileList.set(i, filename);
        }
    }

    public int getPageLeneth() {
        return mFileList.size();
    }

    public List<String> getFileList() {
        return mFileList;
    }

    public int getNowPageNo() {
        return mPage;
    }

    public boolean getPageNextExists() {
        // With 5 pages (indices 0..4) this is true for mPage 0..3.
        if (mPage < getPageLeneth() - 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getPageBackExists() {
        if (mPage > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setPageMove(int page) {
        mPage = page;
        setPageStack(mPage);
        startThread();
    }

    public boolean setPageNext() {
        if (!getPageNextExists()) {
            return false;
        }

        // ページ移動
        mPage++;

        setPageStack(mPage);

        startThread();

        return true;
    }

    public boolean setPageBack() {
        if (!getPageBackExists()) {
            return false;
        }

        // ページ移動
        mPage--;

        setPageStack(mPage);

        startThread();

        return true;
    }

    private void setPageStack(int page) {
        if (mPageStack.empty()) {
            mPageStack.push(mPage);
        } else {
            if (mPageStack.peek() != page) {
                mPageStack.push(mPage);
            }
        }
    }

    /**
     * Steps back through history. It pops the current entry and makes the new top current, e.g.
     * [0, 3, 4] becomes [0, 3] with mPage 3. It needs at least two entries, so the first visited
     * page is never popped.
     */
    public boolean setPageDeals() {
        if (mPageStack.size() <= 1) {
            return false;
        }

        // ページ移動
        mPageStack.pop();

        mPage = mPageStack.peek();

        startThread();

        return true;
    }

    /**
     * Starts at most one loader per call; further neighbours are fetched one after another through
     * the loader's own chaining.
     */
    public void startThread() {
        // 不要データ削除
        removeOutsideData();

        if (!mPageData.containsKey(mPage)) {
            // mPage があれば必ず取得する [優先順位：１]
            mThreadNow = createLoadThread(mContext, mPage);
            mThreadNow.start();
        } else if ((mPage+1 <= getPageLeneth()-1) && (!mPageData.containsKey(mPage + 1))) {
            // mPage があれば 次の mPage+1 を取得する [優先順位：２]
            mThreadNext = createLoadThread(mContext, mPage+1);
            mThreadNext.start();
        } else if ((mPage-1 >=0) && (!mPageData.containsKey(mPage - 1))){
            // mPage・次の mPage+1があれば 一枚前の mPage-1 を取得する [優先順位：３]
            mThreadBack = createLoadThread(mContext, mPage-1);
            mThreadBack.start();
        }
    }

    private void removeOutsideData() {
        boolean is_delete = false;
        // Iterating a synchronizedMap's key set needs the map's own lock, and removal goes through
        // the iterator so the loop doesn't hit ConcurrentModificationException.
        synchronized (mPageData) {
            Iterator<Integer> it = mPageData.keySet().iterator();
            while(it.hasNext()) {
                Integer key = it.next();

                is_delete = true;

                // current page
                if (key >= mPage-1 && mPage+1 >= key) {
                    is_delete = false;
                }

                if (is_delete) {
                    Bitmap bitmap = mPageData.get(key);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    it.remove();
                };
            }
        }
    }

    /**
     * Recycles every cached bitmap and empties the history; mPage and mFileList keep their values.
     */
    public void close() {
        synchronized (mPageData) {
            Iterator<Integer> it = mPageData.keySet().iterator();
            while(it.hasNext()) {
                Integer key = it.next();

                Bitmap bitmap = mPageData.get(key);

                // ビットマップ開放(nullだとエラーになるのでチェックする。）
                if (bitmap != null) {
                    bitmap.recycle();
                }
                it.remove();
            }
        }

        mPageStack.clear();
    }

    /**
     * Decodes the list entry with ".dat" appended, using the current language and content key.
     */
    private Thread createLoadThread(final Context context, final int page) {

        return new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = YubiEncDecManager.getBitmap(context, m_lang, m_content_key, mFileList.get(page) + ".dat");
                // A null result is stored too, so containsKey then reports the page as present and
                // it is not requested again until evicted.
                mPageData.put(page, bitmap);

                // 次ページを先読みする
                if ((mPage+1 <= mFileList.size()-1) && (!mPageData.containsKey(mPage + 1))) {
                    // Reads the live mPage, not this thread's page, so a page turn during decoding
                    // sends the prefetch to the new neighbours.
                    mThreadNext = createLoadThread(context, mPage+1);
                    mThreadNext.start();
                } else if ((mPage-1 >=0) && (!mPageData.containsKey(mPage - 1))){
                    mThreadBack = createLoadThread(context, mPage-1);
                    mThreadBack.start();
                }
            }
        });
    }

    public Bitmap getBitmapNowPage() {

        try {
            // If interrupted, the stack trace is printed and whatever is cached is returned, which
            // may be null.
            if (!mPageData.containsKey(mPage)) {
                // スレッドが終了するのを、待つ
                mThreadNow.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mPageData.get(mPage);
    }

    /**
     * Waits on the most recently started next-page loader. That loader may be for another page, or
     * none may have started yet; the page is then loaded here.
     */
    public Bitmap getBitmapNextPage() {

        if (!getPageNextExists()) {
            return null;
        }

        try {
            if (!mPageData.containsKey(mPage+1) && mThreadNext != null) {
                // スレッドが終了するのを、待つ
                mThreadNext.join();
            }
            // Covers the case where the joined thread loaded a different page or none had started:
            // loads on a new thread and waits for it.
            if (!mPageData.containsKey(mPage+1)) {
                Thread thread = createLoadThread(mContext, mPage+1);
                thread.start();
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mPageData.get(mPage + 1);
    }

    /**
     * Mirrors getBitmapNextPage for mPage-1, using mThreadBack.
     */
    public Bitmap getBitmapBackPage() {

        if (!getPageBackExists()) {
            return null;
        }

        try {
            if (!mPageData.containsKey(mPage-1) && mThreadBack != null) {
                // スレッドが終了するのを、待つ
                mThreadBack.join();
            }
            if (!mPageData.containsKey(mPage-1)) {
                Thread thread = createLoadThread(mContext, mPage-1);
                thread.start();
                thread.join();
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        return mPageData.get(mPage - 1);
    }
}
