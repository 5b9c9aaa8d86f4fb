/*
 * Turns a notification action code and an author text into localized message text. The
 * author-taking overloads rebuild the static action map from string resources on every call, and
 * isOwner picks between the "your" and plain wording for "commented", "enrolled" and
 * "disenrolled". Codes missing from the map give notifications_unknown. The static map is shared
 * by all callers and replaced on each rebuild.
 */
package com.prirelio.android.commons;

import android.content.Context;

import com.prirelio.android.R;

import java.util.HashMap;

public class NotificationBuilder {
	static HashMap<String, String> translationMap;
	
	/**
	 * isOwner is a boxed Boolean, so a null value throws NullPointerException when it is unboxed
	 * in the if.
	 */
	private static void initTranslationMap(Context context, Boolean isOwner) {

		translationMap = new HashMap<String, String>();
		translationMap.put("canceled", context.getString(R.string.notifications_canceled));
		translationMap.put( "created_follower", context.getString(R.string.notifications_follower_created_activity));
		translationMap.put( "created_bookmark", context.getString(R.string.notifications_bookmark_created_activity));
		translationMap.put( "followed", context.getString( R.string.notifications_new_follower));
		translationMap.put("facebook_friend_joined", context.getString(R.string.notifications_facebook_friend_joined));
		translationMap.put( "liked", context.getString( R.string.notifications_liked));
	
		if(isOwner){
			translationMap.put( "commented", context.getString( R.string.notifications_commented_your));
			translationMap.put( "enrolled", context.getString( R.string.notifications_enrolled_your));
			translationMap.put( "disenrolled", context.getString( R.string.notifications_disenrolled_your));
		}
		else {
			translationMap.put( "commented", context.getString( R.string.notifications_commented));
			translationMap.put( "enrolled", context.getString( R.string.notifications_enrolled));
			translationMap.put( "disenrolled", context.getString( R.string.notifications_disenrolled));
		}
	}

	
	static public String getNotificationMessage(Context context, Boolean isOwner, String authorText, String actionText) {
		initTranslationMap(context, isOwner);
		// For example, actionText "liked" looks up notifications_liked, and String.format puts
		// authorText into its format specifier. Any code not in the map leaves result at
		// notifications_unknown.
		String translation = translationMap.get(actionText);
		String result = context.getString(R.string.notifications_unknown);
		
		if(translation != null){
			result = String.format(translation, authorText);
		}
		
		return result;
	}
	
	/**
	 * Only "welcome" is recognised. Every other code, including codes the map knows, gives
	 * notifications_unknown.
	 */
	static public String getNotificationMessage(Context context, String actionText) {
		
		String result;
		
		if(actionText.equals("welcome")){
			result = context.getString( R.string.notifications_welcome);
		} else {
			result = context.getString( R.string.notifications_unknown);
		}
		
		return result;
	}

	
	/**
	 * Behaves like the isOwner overload with isOwner false, so the three owner-dependent codes use
	 * the plain strings.
	 */
	static public String getNotificationMessage(Context context, String authorText, String actionText) {
		initTranslationMap(context, false);
		String translation = translationMap.get(actionText);
		String result = context.getString(R.string.notifications_unknown);
		
		if(translation != null){
			result = String.format(translation, authorText);
		}
		
		return result;
	}
}
