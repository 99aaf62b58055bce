/*
 * Callback a screen implements for the search action menu item.
 */
package com.syrefen.a001;

public interface actionMenuSearchListenerInterface {
	// 検索メニュー
    void actionMenuSearch();
}
