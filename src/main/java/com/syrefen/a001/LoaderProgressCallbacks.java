package com.syrefen.a001;

import java.util.EventListener;

/**
 * プログレスバー情報更新
 */
public interface LoaderProgressCallbacks extends EventListener {
	/**
	 * Called to move the progress bar to the given step.
	 */
	abstract void onProgressUpdate(int step);
}
