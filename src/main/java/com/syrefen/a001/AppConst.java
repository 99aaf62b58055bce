package com.syrefen.a001;

/**
 * アプリの定数
 */
public class AppConst {
	// プッシュの送信者ID. The real one belongs to the push project, which can't be had here (the
	// push services are stand-ins, see README).
	private static final String PUSH_SENDER_ID = "stand-in";

	public static String getPushSenderID() {
		return PUSH_SENDER_ID;
	}
}
