/*
 * Callbacks a screen implements for the favorites close and edit menu items.
 */
package com.syrefen.a001;

public interface actionMenuFavoritesListenerInterface {
	// 閉じるメニュー
    void actionMenuFavoritesReturn();
    // 編集メニュー
    void actionMenuFavoritesEdit();
}
