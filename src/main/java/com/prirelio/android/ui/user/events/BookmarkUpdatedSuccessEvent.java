/*
 * A marker event for a successful bookmark update; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class BookmarkUpdatedSuccessEvent {
}
