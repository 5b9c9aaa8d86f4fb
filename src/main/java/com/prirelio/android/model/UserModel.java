/*
 * A serializable user record that Gson fills from API JSON. It also answers two questions: whether
 * the account is linked to Facebook and whether this user wrote a given activity.
 */
package com.prirelio.android.model;

import java.io.Serializable;

/**
 * User as read from the HTTP API; snake_case field names mirror the payload keys.
 */
public class UserModel implements Serializable {
	/**
	 * A fixed value keeps serialized copies readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -3570113387403474915L;
	private String id;
	private String name;
	private String avatar;
	private String facebook_id;
	private String description;
	/**
	 * There is no setter, so this is only filled when the user is deserialized.
	 */
	private String authentication_token;
	private boolean is_following;
	private ActivityModel[] activities;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFacebookId() {
		return facebook_id;
	}

	public void setFacebookId(String facebookId) {
		this.facebook_id = facebookId;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthenticationToken() {
		return authentication_token;
	}

	public boolean isFollowing() {
		return is_following;
	}

	public void setIsFollowing(boolean isFollowing) {
		this.is_following = isFollowing;
	}

	public ActivityModel[] getActivities() {
		return activities;
	}

	public boolean isLoggedInViaFacebook() {
		// Any non-null id counts, even an empty string.
		return facebook_id != null;
	}

	public boolean isAuthorOf(ActivityModel activityModel) {
		// Returns false when the activity has no author or this user has no id. The activity
		// itself must not be null.
		return activityModel.getAuthor() != null && id != null && id.equals(activityModel.getAuthor().getId());
	}
}
