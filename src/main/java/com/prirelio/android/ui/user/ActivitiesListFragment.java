/*
 * Shows the host's activities as a list, newest first, and opens a details screen when one is
 * tapped. The host activity must implement UserModelProvider. onAttach keeps the host,
 * onViewCreated builds an empty adapter, and onStart fills the list from the host's cached
 * activities. Later UserProfileSuccessEvent deliveries refill the list from the fetched profile.
 * Both that event and UserProfileFailureEvent turn off the host's progress indicator.
 */
package com.prirelio.android.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.ui.ActivityModelAdapter;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.user.events.UserProfileFailureEvent;
import com.prirelio.android.ui.user.events.UserProfileSuccessEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;

public class ActivitiesListFragment extends RoboSherlockListFragment {
    public static final String TAG = "MyActivitiesListFragment";

    UserModelProvider userModelProvider;
    @Inject
    EventManager eventManager;

    ActivityModelAdapter adapter;

    @InjectResource(R.string.cannot_retrieve_activities)
    String cannotRetrieveActivitiesMessage;

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated, so the adapter exists; the host's array may still be empty
        // until a fetch completes.
        ActivityModel[] activityModels = userModelProvider.getActivities();
        updateList(activityModels);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data){
        // Inflated without a parent, so the layout root's params are not resolved against
        // container; as a ListFragment layout it must contain a ListView with the android list id
        // for getListView to work.
        return inflater.inflate(R.layout.find_activity_list_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement UserModelProvider.
        userModelProvider = (UserModelProvider)activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ActivityModelAdapter(getSherlockActivity(),
                                            R.layout.activity_list_item,
                                            new ArrayList<ActivityModel>());
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Analytics.trackEvent("ui_action", "view_activity_details", "from_some_user_list");
                Context context = getActivity();
                // Items are the ActivityModel objects added in updateList, and the model is passed
                // whole as the activityDetails extra.
                ActivityModel activityModel = (ActivityModel)parent.getItemAtPosition(pos);
                Intent detailsIntent = new Intent(context, DetailsActivity.class);
                detailsIntent.putExtra("activityDetails", activityModel);
                context.startActivity(detailsIntent);
            }
        });
    }

    // Handle user profile succees fetched
    public void userProfileFetchedSuccessHandler(@Observes UserProfileSuccessEvent event) {
        ActivityModel[] activities = event.getUserModel().getActivities();
        updateList(activities);

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Sorts the given array in place, so the caller's array is reordered too; for the host this is
     * the same array its getActivities returns. An empty array just clears the list.
     */
    private void updateList(ActivityModel[] activities) {
        adapter.clear();

        // Newest first
        Arrays.sort(activities, new Comparator<ActivityModel>() {
            @Override
            public int compare(ActivityModel lhs, ActivityModel rhs) {
                // Negating the comparison gives descending order: updatedAt values ranked 1, 3, 2
                // end up as 3, 2, 1.
                return lhs.getUpdatedAt().compareTo(rhs.getUpdatedAt()) * -1;
            }
        });

        for (ActivityModel activity : activities) {
            adapter.add(activity);
        }

        adapter.notifyDataSetChanged();
    }

    public void userProfileFetchedFailureHandler(@Observes UserProfileFailureEvent event) {
        getActivity().setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getActivity(), cannotRetrieveActivitiesMessage, Toast.LENGTH_SHORT).show();
    }
}
