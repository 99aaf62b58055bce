/*
 * Callback a screen implements to handle the bookshelf action menu item.
 */
package com.syrefen.a001;

public interface actionMenuBookshelfListenerInterface {
    void actionMenuBookshelf();
}
