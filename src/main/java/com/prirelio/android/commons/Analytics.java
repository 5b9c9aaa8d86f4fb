/*
 * Static pass-throughs to the EasyTracker singleton of Google Analytics for Android. Activities
 * can report start and stop, and any code can send events and social actions, without holding a
 * tracker.
 */
package com.prirelio.android.commons;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class Analytics {
		
	public static void activityStart(Activity activity) {
		EasyTracker.getInstance().activityStart(activity);
	}
	
	public static void activityStop(Activity activity) {
		EasyTracker.getInstance().activityStop(activity);
	}
	
	/**
	 * The three-argument form sends 0 as the event value.
	 */
	public static void trackEvent(String category, String action, String label) {
		trackEvent(category, action, label, 0L);
	}
	
	public static void trackEvent(String category, String action, String label, long value) {
		EasyTracker.getTracker().trackEvent(category, action, label, value);
	}
	
	public static void trackSocial(String network, String action, String target) {
		EasyTracker.getTracker().trackSocial(network, action, target);
	}
}
