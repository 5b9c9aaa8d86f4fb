/*
 * Carries no data; its type alone tells FeedFragment that fetching notifications failed.
 */
package com.prirelio.android.ui.feed.events;

public class FeedFailureEvent {
}
