/*
 * Event that wraps an array of UserModel friends, passed in at construction and returned unchanged
 * by its getter.
 */
package com.prirelio.android.ui.social.events;

import com.prirelio.android.model.UserModel;

public class SuggestedFriendsFetchedSuccessEvent {
    UserModel[] friends;

    public SuggestedFriendsFetchedSuccessEvent(UserModel[] friends) {
        this.friends = friends;
    }

    public UserModel[] getFriends() {
        return friends;
    }
}
