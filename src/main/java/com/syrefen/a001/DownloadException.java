/*
 * Signals a download response whose status fell outside 2xx.
 */
package com.syrefen.a001;

public class DownloadException extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 */
	public DownloadException() {
		super();
	}

}
