/*
 * Reads the member ID stored under the member_id preference key for a context.
 */
package com.syrefen.a001;

import android.content.Context;

public class Member {

	/**
	 *ユーザーID(会員ID) 
	 */
	public static String getID(final Context context) {
		
		String id = AppPreferences.getString(context, "member_id");
		
		return id;
	}
	
	

}
