/*
 * Callback a screen implements for the store action menu item.
 */
package com.syrefen.a001;

public interface actionMenuStoreListenerInterface {
    void actionMenuStore();
}
