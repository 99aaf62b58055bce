/*
 * Callback a screen implements for the map switching menu item.
 */
package com.syrefen.a001;

public interface actionMenuMapListenerInterface {
    void actionMenuSwitching();
}
