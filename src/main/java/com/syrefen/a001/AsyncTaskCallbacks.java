/*
 * Lets a background task tell its screen whether it finished or was cancelled.
 */
package com.syrefen.a001;

import java.util.EventListener;

/**
 * AsyncTaskコールバック（終了・キャンセル）
 */
public interface AsyncTaskCallbacks extends EventListener {
	void onTaskFinished();
	void onTaskCancelled();
}
