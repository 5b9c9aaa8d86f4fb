/*
 * A marker event for a failed follow or unfollow request; UserDetailsFragment observes it to reset
 * its checkbox.
 */
package com.prirelio.android.ui.user.events;

public class FollowingFailureEvent {
}
