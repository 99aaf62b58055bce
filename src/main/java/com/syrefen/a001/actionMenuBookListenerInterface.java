/*
 * Callback a screen implements to handle the book action menu item.
 */
package com.syrefen.a001;

public interface actionMenuBookListenerInterface {
    void actionMenuBook();
}
