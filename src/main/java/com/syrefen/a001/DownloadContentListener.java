/*
 * Callbacks through which the download fragment reports errors, opens a book, or refreshes.
 */
package com.syrefen.a001;

public interface DownloadContentListener {
	void onFragmentUpdate();
	void onErrorDownload();
	void onShowBook(int contentBookId);
}
