package com.prirelio.android.ui.details.events;

/**
 * Carries no data; signals that fetching activity details failed.
 */
public class FetchDetailsActivityFailureEvent {
}
