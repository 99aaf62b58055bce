/*
 * Callback for the page list close item; YubiPageListFragment implements it by popping the back
 * stack.
 */
package com.syrefen.a001;

public interface actionMenuPageListListenerInterface {
	// 閉じるメニュー
    void actionMenuPageListReturn();
}
