/*
 * A marker event for a failed bookmark update; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class BookmarkUpdatedFailureEvent {
}
