/*
 * The contract the user screen's host activity fulfils: it holds the viewed user, their
 * activities, followers and following, the API client, and profile-state flags.
 */
package com.prirelio.android.ui.user;

import com.prirelio.android.api.UserClient;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;

public interface UserModelProvider {
    ActivityModel[] getActivities();
    UserModel[] getFollowing();
    UserModel[] getFollowers();
    UserClient getUserClient();
    UserModel getUserModel();
    boolean isFullProfileFetched();
    boolean isMyProfile();
    void setFollowers(UserModel[] followers);
   void updateUI();
}
