/*
 * Listener with a single onCancel callback for cancellation events.
 */
package com.syrefen.a001;

import java.util.EventListener;

/**
 * ProgressDialogFragmentコールバック
 * キャンセル
 */
public interface LoaderCancelCallbacks extends EventListener {
	void onCancel();
}
