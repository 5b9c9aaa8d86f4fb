/*
 * An event for a successful follow request; its flag selects whether UserDetailsFragment adds the
 * viewer to the followers or removes them.
 */
package com.prirelio.android.ui.user.events;

public class FollowingSuccessEvent {

    boolean isFollowing;

    public FollowingSuccessEvent(boolean isFollowing){
        this.isFollowing = isFollowing;
    }

    public boolean isFollowing(){
        return this.isFollowing;
    }
}
