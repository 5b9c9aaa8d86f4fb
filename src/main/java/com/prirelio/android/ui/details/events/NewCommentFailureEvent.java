package com.prirelio.android.ui.details.events;

/**
 * Carries no data; signals that posting a new comment failed.
 */
public class NewCommentFailureEvent {
}
