package com.prirelio.android.ui.details.events;

/**
 * Carries no data; signals that a new comment was posted successfully.
 */
public class NewCommentSuccessEvent {
}
