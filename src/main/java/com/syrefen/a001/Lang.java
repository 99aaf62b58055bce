/*
 * Maps the device's default locale to a language code: "ja" for exactly Locale.JAPAN or
 * Locale.JAPANESE, and "en" for every other locale, English included.
 */
package com.syrefen.a001;

import java.util.Locale;

/**
 * 言語判定
 */
public class Lang {

	/**
	 * 言語判定
	 *
	 * ja 日本語
	 * en その他
	 */
	public static String getTerminalLang() {
		String terminalLang = "";
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			terminalLang = "ja";
		}
		else if (Locale.getDefault().equals(Locale.JAPANESE)) {
			terminalLang = "ja";
		}
		else if (Locale.getDefault().equals(Locale.ENGLISH)) {
			terminalLang = "en";
		}
		else {
			terminalLang = "en";
		}

		return terminalLang;
	}

}
