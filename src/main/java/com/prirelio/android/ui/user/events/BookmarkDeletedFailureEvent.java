/*
 * A marker event for a failed bookmark deletion; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class BookmarkDeletedFailureEvent {
}
