/*
 * Empty event type with no fields; observers react to its type alone.
 */
package com.prirelio.android.ui.social.events;

public class SuggestedFriendsFetchedFailureEvent {

}
