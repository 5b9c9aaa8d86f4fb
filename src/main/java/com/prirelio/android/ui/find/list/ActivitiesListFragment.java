/*
 * Shows the fetched activities as a list and opens an activity's details when a row is tapped.
 * onViewCreated installs an empty adapter and the row click handler. onStart casts the host
 * activity to ActivitiesQueryProvider and registers the fragment's listener with it. When a fetch
 * succeeds, the listener hands the array to filterActivitiesByMap and then to refreshList, which
 * rebuilds the adapter from the items whose isVisible() is true. A tapped row's ActivityModel goes
 * to DetailsActivity under the "activityDetails" key, the same key the map balloons use.
 */
package com.prirelio.android.ui.find.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.ui.ActivityModelAdapter;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.find.ActivitiesQueryProvider;
import com.prirelio.android.ui.find.ActivitiesUpdatedListener;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class ActivitiesListFragment extends RoboSherlockListFragment {

	public static final String TAG = "listFragment";

    private ActivityModelAdapter adapter;

    private ActivitiesQueryProvider activitiesQueryProvider;

    @InjectView(R.id.no_activities_yet_textview)
    TextView noActivitiesYetTextView;

    /**
     * Created with the fragment, so every onStart passes the same instance.
     */
    private ListActivitiesListener listActivitiesListener = new ListActivitiesListener();

    class ListActivitiesListener extends ActivitiesUpdatedListener {
		public void onActivitiesFetched(ActivityModel[] activities) {
			// Runs on the same array before refreshList reads each item's isVisible().
			activitiesQueryProvider.filterActivitiesByMap(activities);
            refreshList(activities);
		}

        /**
         * A failed fetch changes nothing, so the list keeps whatever it showed before.
         */
        public void onActivitiesFetchedFailure() {
        }
	}
    @Override
    public void onStart() {
        super.onStart();
        // The host activity must implement ActivitiesQueryProvider; any other host fails here with
        // a ClassCastException.
        activitiesQueryProvider = (ActivitiesQueryProvider) getActivity();
        // The fragment's one listener is registered on every onStart; the query manager skips it
        // when it already holds it.
        activitiesQueryProvider.addListenerToQueryManager(listActivitiesListener);
        activitiesQueryProvider.centerMapToLastKnownLocation();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root layout_* attributes are not applied
        // from the container.
        return inflater.inflate(R.layout.find_activity_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts empty and is filled only by refreshList.
        adapter = new ActivityModelAdapter(getSherlockActivity(),
                R.layout.activity_list_item, new ArrayList<ActivityModel>());
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Analytics.trackEvent("ui_action", "view_activity_details", "from_find_list");
        		Context context = getActivity();
        		ActivityModel selectedItem = (ActivityModel) parent.getItemAtPosition(pos);
        		Intent detailsIntent = new Intent(context, DetailsActivity.class);
        		// The model travels inside the Intent, so the details screen gets its own copy
        		// rather than this list's instance.
        		detailsIntent.putExtra("activityDetails", selectedItem);
        		context.startActivity(detailsIntent);
            }
        });
    }

    private void refreshList(ActivityModel[] activities) {
        // The adapter is fully rebuilt on each fetch, so items from an earlier fetch never linger.
        adapter.clear();
    	for (ActivityModel item : activities) {
    		if (item.isVisible()) {
    			adapter.add(item);
    		}
    	}
    	adapter.notifyDataSetChanged();
        // An empty array, or one in which every item has isVisible() false, leaves the count at 0
        // and shows the "no activities" text.
        if (adapter.getCount() == 0) {
            noActivitiesYetTextView.setVisibility(View.VISIBLE);
        } else {
            noActivitiesYetTextView.setVisibility(View.GONE);
        }
    }
}
