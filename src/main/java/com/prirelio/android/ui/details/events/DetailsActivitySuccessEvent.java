package com.prirelio.android.ui.details.events;

import com.prirelio.android.model.ActivityModel;

/**
 * Wraps the activity model produced by a successful details operation.
 */
public class DetailsActivitySuccessEvent {

    private ActivityModel activity;

    public DetailsActivitySuccessEvent(ActivityModel activity) {
        this.activity = activity;
    }

    public ActivityModel getActivity() {
        return activity;

    }
}
