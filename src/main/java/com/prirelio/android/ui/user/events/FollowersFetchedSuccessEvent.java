/*
 * An event carrying the fetched followers, returned as the same array reference it was given.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.UserModel;

public class FollowersFetchedSuccessEvent {

    UserModel[] followers;

    public FollowersFetchedSuccessEvent(UserModel[] followers){
        this.followers=followers;
    }

    public UserModel[] getFollowers(){
        return followers;
    }
}
