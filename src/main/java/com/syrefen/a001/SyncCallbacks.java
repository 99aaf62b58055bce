/*
 * Callbacks for a finished job: a completion flag, and a message to show.
 */
package com.syrefen.a001;

import java.util.EventListener;

public interface SyncCallbacks extends EventListener
{
	 // 何か後処理実行
	public abstract void onAfter(boolean isComplete);
	public abstract void showToast(String msg);
}
