/*
 * Serializable set of user email-notification preferences, made up of one general flag and four
 * topic flags, each with its own accessors. The two bulk methods, eitherEmailNotificationIsOn and
 * setAllEmailNotifications, cover only four of the five flags and leave out recommendations.
 */
package com.prirelio.android.model;

import java.io.Serializable;

public class SettingsModel implements Serializable {

	private static final long serialVersionUID = 5835003193976942729L;
	private boolean email_notifications;
	private boolean email_notifications_followed;
	private boolean email_notifications_bookmarks;
	private boolean email_notifications_recommendations;
	private boolean email_notifications_friend_joined;

	public boolean isEmailNotifications() {
		return email_notifications;
	}

	public void setEmailNotifications(boolean emailNotifications) {
		this.email_notifications = emailNotifications;
	}
	public boolean isEmailNotificationsFollowed() {
		return email_notifications_followed;
	}

	public void setEmailNotificationsFollowed(boolean emailNotificationsFollowed) {
		this.email_notifications_followed = emailNotificationsFollowed;
	}

	public boolean isEmailNotificationsBookmarks() {
		return email_notifications_bookmarks;
	}

	public void setEmailNotificationsBookmarks(boolean emailNotificationsBookmarks) {
		this.email_notifications_bookmarks = emailNotificationsBookmarks;
	}

	/**
	 * Ignores email_notifications_recommendations. For example, if only recommendations is true,
	 * this returns false.
	 */
	public boolean eitherEmailNotificationIsOn() {
		return email_notifications || email_notifications_followed || email_notifications_bookmarks
				|| email_notifications_friend_joined;
	}

	/**
	 * Sets the same four flags read by eitherEmailNotificationIsOn, so after
	 * setAllEmailNotifications(false) that check returns false. The recommendations flag keeps
	 * whatever value it had.
	 */
	public void setAllEmailNotifications(boolean isOn) {
		this.email_notifications = isOn;
		this.email_notifications_followed = isOn;
		this.email_notifications_bookmarks = isOn;
		this.email_notifications_friend_joined = isOn;
	}

	public boolean isEmailNotificationsRecommendations() {
		return email_notifications_recommendations;
	}
	
	public void setEmailNotificationsRecommendations(boolean email_notifications_recommendations) {
		this.email_notifications_recommendations = email_notifications_recommendations;
	}
	public boolean isEmaiNotificationsFriendJoined() {
		return email_notifications_friend_joined;
	}

	public void setEmailNotificationsFriendJoined(boolean email_notifications_friend_joined) {
		this.email_notifications_friend_joined = email_notifications_friend_joined;
	}
}
