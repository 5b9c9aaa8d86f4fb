/*
 * An event carrying the user model from a successful profile fetch.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.UserModel;

public class UserProfileSuccessEvent {

    UserModel userModel;

    public UserProfileSuccessEvent(UserModel userModel){
        this.userModel = userModel;
    }

    public UserModel getUserModel(){
        return userModel;
    }
}
