/*
 * Serializable notification record whose action string decides its category. The static helpers
 * classify any action string, and the instance methods classify this notification's own action.
 */
package com.prirelio.android.model;

import java.io.Serializable;
import java.util.Date;

public class NotificationModel implements Serializable {

	private static final long serialVersionUID = 7611692095311572757L;
	/**
	 * Each array lists the action strings for one category. The first two arrays together make up
	 * the activity-related set, and the direct-interest array alone makes up the real-time set.
	 */
	public static final String[] DIRECT_INTEREST_NOTIFICATIONS = {"canceled", "enrolled", "disenrolled", "commented"};
	public static final String[] SUBSCRIPTION_NOTIFICATIONS = {"created_follower","created_bookmark","liked"} ;
	public static final String[] PERSONAL_NOTIFICATIONS = {"followed", "facebook_friend_joined"};
	/**
	 * Not consulted by any of the classification methods here.
	 */
	public static final String WELCOME_ACTIONS_NOTIFICATION = "welcome";
	private Date created_at;
	private String action;
	private UserModel owner;
	private UserModel user;
	private boolean unread;
	private String activity_id;
	private String discipline;
	
	/**
	 * True when checkAction is in the direct-interest or subscription list. A null argument gives
	 * false, because equals is called on the list entry.
	 */
	public static boolean isActivitiesAcionNotification(String checkAction){
		for(String action: DIRECT_INTEREST_NOTIFICATIONS){
			if(action.equals(checkAction)) return true;
		}
		for(String action: SUBSCRIPTION_NOTIFICATIONS){
			if(action.equals(checkAction)) return true;
		}
		return false;
	}
	
	/**
	 * Checks only the direct-interest list, so subscription actions such as "liked" return false.
	 */
	public static boolean isRealTimeInterestNotification(String checkAction){
		boolean isRealTimeInterestNotification = false;
		for(String action: DIRECT_INTEREST_NOTIFICATIONS){
			if(action.equals(checkAction)) {
				isRealTimeInterestNotification = true;
				break;
			}
		}
		return isRealTimeInterestNotification;
	}
	
	public static boolean isPersonalNotification(String action) {
		boolean isPersonalNotification = false;
		for (String personalAction : PERSONAL_NOTIFICATIONS) {
			if (personalAction.equals(action)) {
				isPersonalNotification = true;
				break;
			}
		}
		return isPersonalNotification;
	}
	
	public boolean isPersonalNotification() {
		boolean isPersonalNotification = false;
		for (String personalAction : PERSONAL_NOTIFICATIONS) {
			if (personalAction.equals(action)) {
				isPersonalNotification = true;
				break;
			}
		}
		return isPersonalNotification;
	}
	
	/**
	 * Unlike the static version, this also returns true when activity_id is non-empty. For
	 * example, action "followed" with activity_id "a1" gives true here but false from the static
	 * form.
	 */
	public boolean isActivitiesAcionNotification(){
		
		for(String action: DIRECT_INTEREST_NOTIFICATIONS){
			if(action.equals(this.action)) return true;
		}
		for(String action: SUBSCRIPTION_NOTIFICATIONS){
			if(action.equals(this.action)) return true;
		}
		if(activity_id != null && !activity_id.isEmpty()){
			return true;
		}
		return false;
	}
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public Date getCreatedAt() {
		return created_at;
	}

	public boolean isUnread() {
		return unread;
	}

	public UserModel getUser() {
		return user;
	}

	public UserModel getOwner() {
		return owner;
	}

	public String getActivityId() {
		return activity_id;
	}
	
	public String getDiscipline() {
		return discipline;
	}




}
