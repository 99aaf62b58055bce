/*
 * Callback a screen implements for the camera roll cancel menu item.
 */
package com.syrefen.a001;

public interface actionMenuCameraRollListenerInterface {
	void actionMenuCameraRollCancel();
}
