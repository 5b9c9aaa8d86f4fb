/*
 * Lists the followers array from the host and opens a UserActivity for whichever follower is
 * tapped. The host must implement UserModelProvider. onStart fills the list from the host's cached
 * followers, and a FollowersFetchedSuccessEvent later replaces them. A UserProfileFailureEvent,
 * not a followers-specific event, ends the host's progress indicator and shows the retrieval error
 * toast.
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
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.UserAdapter;
import com.prirelio.android.ui.user.events.FollowersFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.UserProfileFailureEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;

public class FollowersListFragment extends RoboSherlockListFragment {
    public static final String TAG = "FollowersFragment";

    UserModelProvider userModelProvider;
    @Inject
    EventManager eventManager;

    UserAdapter adapter;

    @InjectResource(R.string.cannot_retrieve_users)
    String cannotRetrieveFollowersMessage;

    @Override
    public void onStart() {
        super.onStart();
        UserModel[] followers = userModelProvider.getFollowers();
        // Relies on the adapter from onViewCreated, which runs earlier in the fragment lifecycle.
        updateList(followers);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data){
        // Inflated with no parent, and the layout must hold a ListView with the android list id
        // for getListView.
        return inflater.inflate(R.layout.enrolled_list_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException for a host that does not implement
        // UserModelProvider.
        userModelProvider = (UserModelProvider)activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts empty; onStart and the success handler fill it through updateList.
        adapter = new UserAdapter(getActivity(), R.layout.user_list_item, new ArrayList<UserModel>());
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Context context = getActivity();
                Analytics.trackEvent("ui_action", "show_user_profile", "followers_author_item");
                Intent userIntent = new Intent(context, UserActivity.class);
                UserModel userModel = (UserModel)parent.getItemAtPosition(pos);
                // The tapped UserModel becomes the USER_MODEL extra that UserActivity injects as
                // its profile.
                userIntent.putExtra(UserActivity.USER_MODEL, userModel);
                context.startActivity(userIntent);
            }
        });
    }

    /**
     * Keeps the array's order, unlike the activities list. It replaces rather than appends: it
     * clears first and then adds each user, so two calls with 3 and then 2 users show 2.
     */
    public void updateList(UserModel[] followers) {
        adapter.clear();

        for (UserModel follower : followers) {
            adapter.add(follower);
        }

        adapter.notifyDataSetChanged();
    }

    public void followersFetchedSuccessHandler(@Observes FollowersFetchedSuccessEvent event){
        updateList(event.getFollowers());
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    public void followersFetchedFailureHandler(@Observes UserProfileFailureEvent event){
        getActivity().setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getActivity(), cannotRetrieveFollowersMessage, Toast.LENGTH_SHORT).show();
    }
}
