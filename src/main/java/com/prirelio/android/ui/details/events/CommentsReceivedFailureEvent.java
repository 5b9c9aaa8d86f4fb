package com.prirelio.android.ui.details.events;

/**
 * Carries no data; signals that loading comments failed.
 */
public class CommentsReceivedFailureEvent {
}
