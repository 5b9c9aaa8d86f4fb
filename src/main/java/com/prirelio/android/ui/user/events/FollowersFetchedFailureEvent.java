/*
 * A marker event for a failed followers fetch; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class FollowersFetchedFailureEvent {
}
