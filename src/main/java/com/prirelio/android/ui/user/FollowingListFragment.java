/*
 * Lists the following array from the host and opens UserActivity for a tapped user. On one's own
 * profile it also shows a button that opens InviteFriendsActivity. The host must implement
 * UserModelProvider. onStart fills the list from the host's cached following array and decides on
 * the button, while a FollowingFetchedSuccessEvent later replaces the list. A
 * UserProfileFailureEvent hides the host's progress indicator and shows the retrieval error toast.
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
import android.widget.Button;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.UserAdapter;
import com.prirelio.android.ui.social.InviteFriendsActivity;
import com.prirelio.android.ui.user.events.FollowingFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.UserProfileFailureEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FollowingListFragment extends RoboSherlockListFragment {
    public static final String TAG = "FollowingFragment";

    UserModelProvider userModelProvider;
    @Inject
    EventManager eventManager;

    UserAdapter adapter;

    @InjectResource(R.string.cannot_retrieve_users)
    String cannotRetrieveUsersMessage;

    /**
     * Injected from the fragment's view, so it is only usable once the view exists, which holds by
     * onStart.
     */
    @InjectView(R.id.proposition_button)
    Button propositionButton;

    @Override
    public void onStart() {
        super.onStart();
        UserModel[] following = userModelProvider.getFollowing();
        updateList(following);

        // isMyProfile depends on the host's userModel and login state at this moment. When it is
        // false, the button keeps whatever visibility the layout gives it and gets no listener.
        if(userModelProvider.isMyProfile()) {
            propositionButton.setVisibility(View.VISIBLE);
            // A fresh listener is set on each start of one's own profile, replacing the earlier
            // one.
            propositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inviteIntent = new Intent(getActivity(),InviteFriendsActivity.class);
                    startActivity(inviteIntent);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data){
        return inflater.inflate(R.layout.following_list_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // ClassCastException if the host does not implement UserModelProvider.
        userModelProvider = (UserModelProvider)activity;
    }

    /**
     * Clears before adding, so each call replaces the list; array order is kept, and an empty
     * array leaves the list empty.
     */
    public void updateList(UserModel[] following){
        adapter.clear();

        for (UserModel followedUser : following) {
            adapter.add(followedUser);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, before onStart, so updateList has an adapter when onStart calls it.
        adapter = new UserAdapter(getActivity(), R.layout.user_list_item, new ArrayList<UserModel>());
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Context context = getActivity();
                Analytics.trackEvent("ui_action", "show_user_profile", "following_author_item");
                Intent userIntent = new Intent(context, UserActivity.class);
                UserModel userModel = (UserModel)parent.getItemAtPosition(pos);
                // The tapped UserModel is handed over as the USER_MODEL extra that UserActivity
                // injects.
                userIntent.putExtra(UserActivity.USER_MODEL, userModel);
                context.startActivity(userIntent);
            }
        });
    }

    public void followingFetchedSuccessHandler(@Observes FollowingFetchedSuccessEvent event){
        updateList(event.getFollowing());
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    public void followingFetchedFailureHandler(@Observes UserProfileFailureEvent event){
        getActivity().setProgressBarIndeterminateVisibility(false);
        Toast.makeText(getActivity(), cannotRetrieveUsersMessage, Toast.LENGTH_SHORT).show();
    }
}
