/*
 * Persists a single boolean, whether to share an activity when it is created, in a private
 * SharedPreferences file.
 */
package com.prirelio.android.ui.details;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSharingPrefsStore {

	private static final String KEY = "sharingPrefs";
	private static final String SHARE_ON_CREATION_ACTIVITY = "access_token";
	
	public static boolean setShareOnCreation(boolean shareOnCreation, Context context){
		final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHARE_ON_CREATION_ACTIVITY, shareOnCreation);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	
	public static boolean getShareOnCreation(Context context){
		final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Returns true when the value has never been stored.
		return prefs.getBoolean(SHARE_ON_CREATION_ACTIVITY, true);
	}
	
}
