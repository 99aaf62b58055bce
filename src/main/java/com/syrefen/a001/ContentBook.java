/*
 * Works out which page numbers of a content book to treat as unavailable, and lists its slide
 * image names. A book record comes from YubiDbManager. Its lang and content_key open a
 * YubiDbContentManager and locate the book's folder through AppStorage. The unavailable list
 * combines pages whose image file is missing, entries from the content database's link-page
 * lookup, and, when premium access is off, further entries from the free-version rule.
 */
package com.syrefen.a001;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContentBook {
	public static YubiDbOpenHelper.db_content_book getContent(Context context, Integer content_id) {
		YubiDbManager ydb = null;
		try {
			ydb = new YubiDbManager(context);
			// The manager is closed in finally even when the lookup returns normally.
			return ydb.getOneContentBook(content_id);
		} finally {
			ydb.close();
		}
	}
	public static List<Integer> getNotExistPageNoList(Context context, Integer content_id) {		
		// ページのスリムを行い、存在しないページ番号の配列を取得する
		List<Integer> aryPageNoNotExist = new ArrayList<>();
		List<Integer> aryPageNoExist = new ArrayList<>();
		List<Integer> aryPageNoNotExistLinkPage = new ArrayList<>();
		YubiDbOpenHelper.db_content_book bookData = ContentBook.getContent(context, content_id);
		YubiDbContentManager ycdb = null;
		List<YubiDbContentManager.db_page> pageList;
		try {
			ycdb = new YubiDbContentManager(context, bookData.lang, bookData.content_key);
			pageList = ycdb.getPageNoList();
		} finally {
			ycdb.close();
		}
		// ローカルストレージに存在するページ番号を選別する
		if (pageList.size() > 0) {
			for (int r = 0; r < pageList.size(); r++) {
				String strImageFileName = pageList.get(r).image;
				// Each image name is turned into a file name by replacing "%@" with "large" and
				// adding ".dat". A page counts as present only if that file exists in the book's
				// folder.
				strImageFileName = strImageFileName.replace("%@", "large") + ".dat";
				String strImagePath = AppStorage.getPathContent(context, bookData.lang, bookData.content_key) + "/" + strImageFileName;
				if (!new File(strImagePath).exists()) {
					aryPageNoNotExist.add(pageList.get(r).page);
				} else {
					aryPageNoExist.add(pageList.get(r).page);
				}
			}
		}
		try {
			ycdb = new YubiDbContentManager(context, bookData.lang, bookData.content_key);
			// リンクページで指定されているページをチェックし一覧に追加する
			aryPageNoNotExistLinkPage = ycdb.getLinkPageNoNotList(aryPageNoExist);
		} finally {
			ycdb.close();
		}
		if (aryPageNoNotExistLinkPage.size() > 0) {
			for (int i = 0; i < aryPageNoNotExistLinkPage.size(); i++) {
				// Entries are appended without removing duplicates.
				aryPageNoNotExist.add(aryPageNoNotExistLinkPage.get(i));
			}
		}
		// 無料版の場合は先頭のページのみ有効
		boolean is_premium = true;
		// Premium access is off only when the book's grade is 0 and the "profile_status"
		// preference equals "NG". Every other case keeps all pages.
		if (bookData.grade == 0) {
			String premium = AppPreferences.getString(context, "profile_status");
			if ("NG".equals(premium)) {
				// 無料版の場合は先頭のページのみ有効
				is_premium = false;
			} else {
				// 有料版の場合はすべてのページが有効
				is_premium = true;
			}
		}
		// 無料版の場合は先頭のページのみ有効
		if (!is_premium) {
			try {
				ycdb = new YubiDbContentManager(context, bookData.lang, bookData.content_key);
				// 無料版のページ以外も一覧に追加する
				aryPageNoNotExistLinkPage = ycdb.getPageNoList(aryPageNoNotExist);
			} finally {
				ycdb.close();
			}
			// For a list longer than eight entries, the entries from index 7 through the
			// second-to-last are added. Example: with 10 entries, indices 7 and 8 are added, and
			// indices 0 to 6 and 9 are not.
			if (aryPageNoNotExistLinkPage.size() > 8) {
				List<Integer> listNo = new ArrayList<>();
				for (int i = 0; i < aryPageNoNotExistLinkPage.size(); i++) {
					if (i != 0 && (i + 1) != aryPageNoNotExistLinkPage.size()) {
						if ((i + 1) >= 8) {
							listNo.add(aryPageNoNotExistLinkPage.get(i));
						}
            		}
				}
				for (int i = 0; i < listNo.size(); i++) {
					aryPageNoNotExist.add(listNo.get(i));
				}
			}
		}
		
		return aryPageNoNotExist;
	}
	/** 
	 * スライド画像のファイル名一覧を名前順で取得する
	 * @param content_key コンテンツキー
	 * @param lang 言語
	 * @return ファイル名の一覧
	 */
	public static ArrayList<String> getContentSlideImageFileList(Context context, String content_key, String lang) {
		File file = new File(AppStorage.getPathContent(context, lang, content_key) + "/slide");
		ArrayList<File> ary = new ArrayList<>();
		ArrayList<String> aryNew = new ArrayList<>();

		// Without a slide folder listFiles gives null, and the list stays empty.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				ary.add(f);
			}
		}
		// Files are sorted by their name alone before the paths are shortened.
		Collections.sort(ary, new Comparator<File>() {
			@Override
			public int compare(File file_1, File file_2) {
				return (file_1.getName().compareTo(file_2.getName()));
			}
		});
		if (ary.size() > 0) {
			for (int i = 0; i < ary.size(); i++) {
				String strName = ary.get(i).toString();
				// Removing the folder prefix and ".dat" turns a path like <folder>/slide/01.dat
				// into "slide/01". The "slide/" part stays on every entry.
				strName = strName.replace(AppStorage.getPathContent(context, lang, content_key) + "/", "");
				strName = strName.replace(".dat", "");
				aryNew.add(strName);
			}
		}
		return aryNew;
	}
}
