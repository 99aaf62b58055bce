/*
 * Callback a screen implements for the camera preview Twitter menu item.
 */
package com.syrefen.a001;

public interface actionMenuCameraPreviewListenerInterface {
	void actionMenuCameraTwitter();
}
