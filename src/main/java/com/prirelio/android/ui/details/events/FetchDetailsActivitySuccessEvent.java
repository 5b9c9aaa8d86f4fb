package com.prirelio.android.ui.details.events;

import com.prirelio.android.model.ActivityModel;

/**
 * Wraps the activity model returned when fetching details succeeds, readable through its getter.
 */
public class FetchDetailsActivitySuccessEvent {

    private ActivityModel activity;

    public FetchDetailsActivitySuccessEvent(ActivityModel activity) {
        this.activity = activity;
    }

    public ActivityModel getActivity() {
        return activity;

    }
}
