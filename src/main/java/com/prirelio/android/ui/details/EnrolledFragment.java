/*
 * Lists the users enrolled in the current activity and opens a user's profile when that user is
 * tapped. The initial list is read from the host's model in onAttach, the adapter is built over it
 * in onViewCreated, and each ActivityModelUpdatedEvent refills the adapter from the new model's
 * enrolled users.
 */
package com.prirelio.android.ui.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.UserAdapter;
import com.prirelio.android.ui.details.events.ActivityModelUpdatedEvent;
import com.prirelio.android.ui.user.UserActivity;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.event.Observes;

public class EnrolledFragment extends RoboSherlockListFragment {

	public static final String TAG = "ENROLLED_FRAGMENT";
	private DetailClientProvider detailClientProvider;
	/**
	 * Starts empty. It is replaced by a fixed-size Arrays.asList view whenever a non-null enrolled
	 * array is available.
	 */
	List<UserModel> enrolled = new ArrayList<UserModel>();
	UserAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement DetailClientProvider.
		detailClientProvider = (DetailClientProvider) activity;
		if (detailClientProvider.getActivityModel() != null) {
			UserModel[] enrolledArray = detailClientProvider.getActivityModel().getEnrolledUsers();
			// A null array leaves the empty list in place.
			if (enrolledArray != null)
				enrolled= Arrays.asList(enrolledArray);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg,
			Bundle data) {
		return inflater.inflate(R.layout.enrolled_list_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is built here, after the list view exists, from whatever list onAttach
		// produced.
		adapter = new UserAdapter(getActivity(), R.layout.user_list_item, enrolled);
		
		setListAdapter(adapter);
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Context context = getActivity();
						Analytics.trackEvent("ui_action", "show_user_profile", "enrolled_author_item");
						Intent intent = new Intent(context, UserActivity.class);
						// The user is taken from the adapter at the tapped position.
						UserModel user = (UserModel) parent.getItemAtPosition(pos);
						intent.putExtra("UserModel", user);
				        context.startActivity(intent);
					}
				});
	}

	/**
	 * Relies on onViewCreated having run, because the adapter is created there. When the new model
	 * has a null array, the adapter is refilled from the previous list.
	 */
	protected void handleActivityModelUpdated(@Observes ActivityModelUpdatedEvent activityModelUpdatedEvent)
	{
		UserModel[] enrolledArray = activityModelUpdatedEvent.getActivityModel().getEnrolledUsers();
		if (enrolledArray != null)
			enrolled= Arrays.asList(enrolledArray);
		
		adapter.clear();
		
		for(UserModel userModel: enrolled){
			adapter.add(userModel);
		}
		
		// Makes the list view redraw after the adapter is rebuilt.
		adapter.notifyDataSetChanged();
	}
	 
}
