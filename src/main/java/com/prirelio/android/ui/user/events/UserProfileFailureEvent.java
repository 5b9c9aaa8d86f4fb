/*
 * A marker event for a failed profile fetch; it carries no data.
 */
package com.prirelio.android.ui.user.events;

public class UserProfileFailureEvent {
}
