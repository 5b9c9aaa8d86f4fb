/*
 * Contract a hosting details screen fulfils for its fragments: the API client, the shared activity
 * model with a setter to replace it, the current user, and progress, UI refresh and sharing hooks.
 */
package com.prirelio.android.ui.details;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.prirelio.android.api.DetailsClient;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;

public interface DetailClientProvider {
	public DetailsClient getDetailsClient();
	public ActivityModel getActivityModel();
	public void setActivityModel(ActivityModel activityModel);
	public UserModel getCurrentUserModel();
	public void updateUI();
	public ProgressDialog getProgressDialog();
	public Bundle getFacebookTimelineStoryBundle();
	public boolean getShouldShareOnFb();
	public void resetShouldShareOnFb();
}
