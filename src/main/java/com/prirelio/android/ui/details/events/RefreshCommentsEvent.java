package com.prirelio.android.ui.details.events;

/**
 * Carries no data; signals that the comments list should be reloaded.
 */
public class RefreshCommentsEvent {
}
