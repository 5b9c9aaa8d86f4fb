/*
 * Carries a fetched activity model to whatever component subscribes to this event.
 */
package com.prirelio.android.ui.details.events;

import com.prirelio.android.model.ActivityModel;

public class ActivityFetchedEvent {

    private ActivityModel activity;

    public ActivityFetchedEvent(ActivityModel activity) {
        this.activity = activity;

    }

    public ActivityModel getActivity() {
        return activity;
    }
}
