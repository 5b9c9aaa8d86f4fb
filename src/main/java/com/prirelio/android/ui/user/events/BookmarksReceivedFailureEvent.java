/*
 * A marker event for a failed bookmark list request; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class BookmarksReceivedFailureEvent {
}
