/*
 * Callbacks for activity fetches with empty default bodies, so a subclass overrides only the
 * events it needs.
 */
package com.prirelio.android.ui.find;

import com.prirelio.android.model.ActivityModel;

public abstract class ActivitiesUpdatedListener {
    public void onActivitiesFetched(ActivityModel[] activities) {
    }
    public void onActivitiesFetched(ActivityModel activites) {
    }

    public void beforeFetchBegins() {
    }

    public void onActivitiesFetchedFailure() {
    }
}
