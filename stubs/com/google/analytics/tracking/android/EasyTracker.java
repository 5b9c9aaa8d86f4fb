/*
 * Stand-in for Google Analytics v2's EasyTracker (an analytics service, not had here): it keeps
 * the calls the app makes in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void activityStart(Activity activity) {
        TRACKER.hits.add("start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        TRACKER.hits.add("stop " + activity.getClass().getSimpleName());
    }

    public static class Tracker {
        final List<String> hits = new ArrayList<String>();

        public void trackEvent(String category, String action, String label, Long value) {
            hits.add(category + " " + action + " " + label + " " + value);
        }

        public void trackSocial(String network, String action, String target) {
            hits.add(network + " " + action + " " + target);
        }
    }
}
