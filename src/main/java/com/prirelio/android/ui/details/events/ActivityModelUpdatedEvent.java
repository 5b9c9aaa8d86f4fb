/*
 * Wraps an updated activity model so subscribers can read the changed data through its getter.
 */
package com.prirelio.android.ui.details.events;

import com.prirelio.android.model.ActivityModel;

public class ActivityModelUpdatedEvent {

    ActivityModel activityModel;

    public ActivityModel getActivityModel() {
        return activityModel;
    }

    public ActivityModelUpdatedEvent(ActivityModel activityModel) {
        this.activityModel = activityModel;
    }
}
