/*
 * Callbacks a screen implements for the camera turn and light menu items.
 */
package com.syrefen.a001;

public interface actionMenuCameraListenerInterface {
	void actionMenuCameraTurn();
	void actionMenuCameraLight();
}
