/*
 * Callback a screen implements for the index list return menu item.
 */
package com.syrefen.a001;

public interface actionMenuIndexListListenerInterface {
    void actionMenuIndexListReturn();
}
