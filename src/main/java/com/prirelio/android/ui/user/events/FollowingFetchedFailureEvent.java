/*
 * A marker event for a failed fetch of followed users; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class FollowingFetchedFailureEvent {
}
