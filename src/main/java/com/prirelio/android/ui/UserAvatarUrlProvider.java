package com.prirelio.android.ui;

import android.content.Context;

/**
 * Builds the avatar image URLs shown for users.
 */
public class UserAvatarUrlProvider {

	private static final String FACEBOOK_PICTURE_URL = "https://graph.facebook.com/%s/picture?type=%s";

	public UserAvatarUrlProvider(Context context) {
	}

	/**
	 * The server already stores a full URL (null when the user has none).
	 */
	public String getAvatarUrl(String avatarUrl) {
		return avatarUrl;
	}

	public String getSmallAvatarUrlFromFacebookId(String facebookId) {
		return String.format(FACEBOOK_PICTURE_URL, facebookId, "small");
	}
}
