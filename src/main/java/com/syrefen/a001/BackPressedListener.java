package com.syrefen.a001;

/**
 * MainActivity hands Back to the content fragment that implements this first.
 */
public interface BackPressedListener {
	/**
	 * @return true when the screen has handled Back itself
	 */
	boolean onBackPressed();
}
