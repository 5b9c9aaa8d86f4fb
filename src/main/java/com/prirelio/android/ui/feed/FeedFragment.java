/*
 * Loads the user's notifications into a list and sends taps to detail screens. Each onStart
 * authorizes the NotificationsClient, requests notifications and shows the host's progress
 * spinner, and onStop cancels pending requests. Results arrive as RoboGuice events: a
 * FeedSuccessEvent marks notifications read and refills the adapter, and a FeedFailureEvent hides
 * the spinner and shows a toast. Both handlers use the adapter and views set up in onViewCreated.
 */
package com.prirelio.android.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.api.NotificationsClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.NotificationModel;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.feed.events.FeedFailureEvent;
import com.prirelio.android.ui.feed.events.FeedSuccessEvent;
import com.prirelio.android.ui.user.UserActivity;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FeedFragment extends RoboSherlockListFragment {
    public static final String TAG = "FeedFragment";
    /**
     * Injected string shown in the toast when fetching fails.
     */
    @InjectResource(R.string.cannot_retrieve_activities)
    String cannotRetrieveActivitiesMessage;
    @Inject
    EventManager eventManager;
    private NotificationModelAdapter adapter;
    /**
     * Empty-state label; hidden whenever results arrive and shown again only when the result holds
     * no notifications.
     */
    @InjectView(R.id.no_my_activities_yet_textview)
    TextView noActivitiesYetTextView;
    @Inject
    NotificationsClient notificationsClient;

    @Override
    public void onStart() {
        super.onStart();
        // Authorization is called before the request, and both run on every start, so the list
        // reloads each time the fragment becomes visible.
        notificationsClient.authorize();
        notificationsClient.requestNotifications();
        getActivity().setProgressBarIndeterminateVisibility(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending notification requests are dropped whenever the fragment stops; onStart issues a
        // fresh one.
        notificationsClient.cancelRequests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        return inflater.inflate(R.layout.feed_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with an empty list; rows appear only once notificationsFetchedSuccessHandler adds
        // them.
        adapter = new NotificationModelAdapter(getSherlockActivity(), R.layout.notification_list_item,
                new ArrayList<NotificationModel>());

        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
                Analytics.trackEvent("ui_action", "view_activity_details", "from_notifications_list");
                Context context = FeedFragment.this.getActivity();
                NotificationModel notificationModel = (NotificationModel) parent.getItemAtPosition(pos);
                // Action notifications open DetailsActivity with the activity id, and personal
                // ones open UserActivity with the user; any other kind is tracked in Analytics but
                // opens nothing.
                if (notificationModel.isActivitiesAcionNotification()) {
                    Intent detailsIntent = new Intent(context, DetailsActivity.class);
                    detailsIntent.putExtra("startedFromDeepLinkingActivityId", notificationModel.getActivityId());
                    context.startActivity(detailsIntent);
                } else if (notificationModel.isPersonalNotification()) {
                    Intent userIntent = new Intent(context, UserActivity.class);
                    userIntent.putExtra("UserModel", notificationModel.getUser());
                    context.startActivity(userIntent);
                }
            }
        });
    }

    /**
     * Called by RoboGuice's event manager for each FeedSuccessEvent. It replaces the whole list
     * rather than appending, so repeated fetches don't duplicate rows. For example, an event with
     * three notifications leaves the label hidden and shows three rows, while an empty array
     * clears the list and shows the label.
     */
    public void notificationsFetchedSuccessHandler(@Observes FeedSuccessEvent event) {
        //mark as read
        notificationsClient.markAsRead();
        adapter.clear();
        noActivitiesYetTextView.setVisibility(View.GONE);

        NotificationModel[] notifications = event.getNotifications();

        for (NotificationModel notification : notifications)
            adapter.add(notification);

        if (notifications.length == 0)
            noActivitiesYetTextView.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();
        getActivity().setProgressBarIndeterminateVisibility(false);
    }


    /**
     * Called for each FeedFailureEvent; the list keeps whatever rows it already had.
     */
    public void notificationsFailureHandler(@Observes FeedFailureEvent event) {
        getActivity().setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getActivity(), cannotRetrieveActivitiesMessage, Toast.LENGTH_SHORT).show();

    }

}
