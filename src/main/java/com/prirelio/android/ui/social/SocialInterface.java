/*
 * Contract that the host activity gives its friend-list fragments; each fragment casts its
 * activity to it on attach to share data, dialogs and requests.
 */
package com.prirelio.android.ui.social;

import android.app.ProgressDialog;

import com.prirelio.android.model.UserModel;

public interface SocialInterface {

	void follow(UserModel userToFollow);

	UserModel[] getSuggestedPrirelioFriends();

	void setSuggestedPrirelioFriends(UserModel[] friends);

	ProgressDialog getProgressDialog();

	void requestFriendsFb();

	void sendFacebookInvite(String facebookId);

	void requestSuggestedFriends();
	
}
