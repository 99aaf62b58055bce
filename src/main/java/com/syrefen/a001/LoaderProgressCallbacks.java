package com.syrefen.a001;

import java.util.EventListener;

/**
 * プログレスバー情報更新
 */
public interface LoaderProgressCallbacks extends EventListener {
	/**
	 * Called to move the progress bar to the given percentage.
	 */
	abstract void onProgressUpdate(int percent);
}
