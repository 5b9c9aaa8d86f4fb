/*
 * Lists suggested app users and lets the user follow one through a confirm dialog. The yes button
 * calls follow on the host and shows the host's shared progress dialog. The following success and
 * failure events dismiss that dialog, and success also reloads the suggestions. Each fetched
 * suggestion list replaces the rows and is stored on the host, where the Facebook tab uses it to
 * hide friends already on the app.
 */
package com.prirelio.android.ui.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.UserAdapter;
import com.prirelio.android.ui.UserAvatarUrlProvider;
import com.prirelio.android.ui.social.events.SuggestedFriendsFetchedFailureEvent;
import com.prirelio.android.ui.social.events.SuggestedFriendsFetchedSuccessEvent;
import com.prirelio.android.ui.user.UserActivity;
import com.prirelio.android.ui.user.events.FollowingFailureEvent;
import com.prirelio.android.ui.user.events.FollowingSuccessEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;

import java.util.ArrayList;

import roboguice.event.Observes;

public class SuggestedFriendsListFragment extends RoboSherlockListFragment {

    public static final String TAG = "SuggestedFriendsFragment";
    
    UserAdapter adapter;
    
    /**
     * Set to the host on attach; used as the context for the dialog and the profile intent.
     */
    Context context;
    
    UserAvatarUrlProvider userAvatarUrlProvider;
    SocialInterface socialInterface;
    
    @Override
    public void onStart() {
        super.onStart();
        // Shows the host's title spinner while the first list loads.
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enrolled_list_fragment, null);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	userAvatarUrlProvider = new UserAvatarUrlProvider(activity);
    	// Precondition: the host must implement SocialInterface, or this cast throws
    	// ClassCastException.
    	socialInterface = (SocialInterface) activity;
    	
    	context = activity;
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	adapter = new UserAdapter(
                getActivity(),
                R.layout.user_list_invite_item,
                new ArrayList<UserModel>());
    	
    	setListAdapter(adapter);
    	
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				Analytics.trackEvent("social_action", "follow_suggested", "already_from_drop");				
				
				UserModel userModel = (UserModel) parent.getItemAtPosition(pos);
				
				startToFollowDialog(userModel);
				
			}  
    	});
    	
    }
    
    /**
     * Builds a dialog with three choices, each tracked in analytics: yes follows, the neutral
     * button opens the profile without following, and no does nothing else.
     */
    private void startToFollowDialog(final UserModel userToFollow) {
		
   	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
   	    // The user's name fills the format placeholder in the question string.
   	    builder.setMessage(String.format(getString(R.string.start_following_question_message), userToFollow.getName()))
   	           .setCancelable(true)
   	           .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int id) {
						Analytics.trackEvent("ui_action", "follow_suggested_friends", "yes");

						// start follow
						socialInterface.follow(userToFollow);			
						
						// The dialog is shown after follow is called and stays up until a
						// following success or failure event dismisses it.
						if(socialInterface.getProgressDialog() != null) {
							socialInterface.getProgressDialog().show();
						}
   	               }
   	           }).setNeutralButton(getResources().getText(R.string.go_to_profile_firste), new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int id) {
						Analytics.trackEvent("ui_action", "follow_suggested_friends", "go_to_profile_first");

						Intent userIntent = new Intent(context, UserActivity.class);
						// The whole model is passed under the "UserModel" key for UserActivity to
						// read.
						userIntent.putExtra("UserModel", userToFollow);
						context.startActivity(userIntent);
   	               }
   	           }).setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int id) {
						Analytics.trackEvent("ui_action", "follow_suggested_friends", "no");
   	               }
   	           });
   	    AlertDialog alert = builder.create();
   	    
   	    alert.show();
   	    
    }
    
 // event handlers
    
    public void followingSuccessHandler(@Observes FollowingSuccessEvent event) {

		Log.d(TAG, "following success");
		
		// TODO: improve this to not to call another query
		socialInterface.requestSuggestedFriends();
	
		// Dismissed only if it is showing, so an event with no dialog open changes nothing.
		if(socialInterface.getProgressDialog() != null && socialInterface.getProgressDialog().isShowing()) {
			socialInterface.getProgressDialog().dismiss();
		}
	
    }
    
	public void followingFailureHandler(@Observes FollowingFailureEvent event) {
		// TODO: need to add some hadling of this event
		if(socialInterface.getProgressDialog() != null && socialInterface.getProgressDialog().isShowing()) {
			socialInterface.getProgressDialog().dismiss();
		}

	}
	
	public void handleSuggestedFriendsFetchedSuccessEvent(@Observes SuggestedFriendsFetchedSuccessEvent event) {
		
		// Stored first, so the Facebook tab filters with the latest list the next time it loads.
		socialInterface.setSuggestedPrirelioFriends(event.getFriends());
		
		// Rows are replaced, not merged; an empty array leaves the list empty.
		adapter.clear();
		
		for(UserModel u : event.getFriends()) {
			adapter.add(u);
		}
		
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Fetch failures are observed but leave the list and the spinner unchanged.
	 */
	public void handleSuggestedFriendsFetchedFailureEvent(@Observes SuggestedFriendsFetchedFailureEvent event) {
	}
}
