/*
 * An event carrying the fetched users being followed, returned as the same array reference it was
 * given.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.UserModel;

public class FollowingFetchedSuccessEvent {

    UserModel[] following;

    public FollowingFetchedSuccessEvent(UserModel[] following){
        this.following=following;
    }

    public UserModel[] getFollowing(){
        return following;
    }
}
