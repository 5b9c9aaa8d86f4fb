/*
 * Keeps reminder flags, a visit counter and the last saved app version code in the default
 * SharedPreferences of the given Context. Each method loads those preferences on first use if they
 * are not loaded yet. increaseNumberOfVisitsMod advances the counter. The two should-remind
 * methods combine a reminder flag, which defaults to true, with that counter modulo 7.
 * setLastUpdatedVersion records the current package versionCode so callers can compare it with
 * getLastUpdatedVersion.
 */
package com.prirelio.android.ui.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

public class SocialConfiguration {


	@Inject
	Context context;
	
	/**
	 * Filled from the context's default preferences by whichever method runs first, so context
	 * must already be set by injection or the constructor.
	 */
	SharedPreferences myPrefs ;

	public final String remindMeAboutInvitingFriendsKey = "REMIND_ME_ABOUT_INVITING_FRIENDS_KEY";
	public final String remindMeAboutRatingKey = "REMIND_ME_ABOUT_RATING_KEY";

	public final String numberOfVisitsModX = "NUMBER_OF_APP_VISIT_MODULO_X";
	public final String lastUpdatedVersion = "LAST_UPDATED_VERSION";
	
	public SocialConfiguration(){}
	public SocialConfiguration(Context context){
		this.context = context;
	}
	
	
	public Integer getLastUpdatedVersion(){
		
		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Returns 0 when no version has been saved yet.
		return myPrefs.getInt(lastUpdatedVersion,0);
	}
	public Integer getCurrentVersion(){
		Integer version = 0;
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		     version = pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}
	
	public boolean setLastUpdatedVersion(){
	

		boolean ret = false;
		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    int versionCode = pInfo.versionCode;
		    SharedPreferences.Editor editor = myPrefs.edit();
		    editor.putInt(lastUpdatedVersion, versionCode);
		    // commit writes synchronously and reports success; ret stays false if the package
		    // lookup throws.
		    ret = editor.commit();
		} catch (PackageManager.NameNotFoundException e) {}
		
		return ret;
	
	
	
	}
	
	private boolean getRemindMeAboutInvitingFriends(){

		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Defaults to true, so the reminder stays on until it is explicitly turned off.
		return myPrefs.getBoolean(remindMeAboutInvitingFriendsKey, true);

	}
	private boolean getRemindMeAboutRating(){

		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		return myPrefs.getBoolean(remindMeAboutRatingKey, true);

	}
	

	public boolean setRemindMeAboutInvitingFrineds(boolean remind){

		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putBoolean(remindMeAboutInvitingFriendsKey, remind);
		
		return editor.commit();
	}
	

	public boolean setRemindMeAboutRatingonGoolePlay(boolean remind){

		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putBoolean(remindMeAboutRatingKey, remind);
		
		return editor.commit();
	}
	
	public int increaseNumberOfVisitsMod( ){
		
		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Starts at 0, so the first call stores and returns 1; the stored value keeps growing and
		// the modulo is applied only by the should-remind methods.
		int currNum = myPrefs.getInt(numberOfVisitsModX, 0);
		SharedPreferences.Editor editor = myPrefs.edit();

		currNum++;
		editor.putInt(numberOfVisitsModX, currNum);
		
		// The commit result is not checked, so the incremented count is returned even if the write
		// fails.
		editor.commit();

		return currNum;
	}
	
	/*
	 * just returns number of visits without update
	 */
	public int getNumberOfVisits(){

		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		return myPrefs.getInt(numberOfVisitsModX, 0);
	}
	
	/*
	 * 
	 * min offset will be 4 
	 */
	
	public boolean shouldRemindAnoutInvitingFriends(){
		
		
		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int numberOfVisits = getNumberOfVisits();
		
		
		// Reads the count without changing it; for example, 4, 11 and 18 visits give a remainder
		// of 4 and so return true.
		return getRemindMeAboutInvitingFriends()&&((numberOfVisits % 7) == 4);
	}
	
	public boolean shouldRemindAboutRatingOnGlooglePlay(){
		
		if(myPrefs == null)
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int numberOfVisits = getNumberOfVisits();
		
		// Remainder 6 matches visits 6, 13 and 20, so this prompt never falls on the same count as
		// the invite prompt at remainder 4.
		return getRemindMeAboutRating()&&((numberOfVisits % 7) == 6);
	}

	
}
