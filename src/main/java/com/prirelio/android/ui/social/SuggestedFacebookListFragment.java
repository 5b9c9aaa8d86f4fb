/*
 * Shows the user's Facebook friends who are not already among the suggested app users, and opens
 * an invite dialog when one is tapped. The host activity, reached through SocialInterface, does
 * the network work. The list is filled only when a SuggestedFacebookFriendsLoadedEvent arrives,
 * and the spinner turned on in onStart is turned off there.
 */
package com.prirelio.android.ui.social;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.UserAdapter;
import com.prirelio.android.ui.UserAvatarUrlProvider;
import com.prirelio.android.ui.social.events.SuggestedFacebookFriendsLoadedEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

public class SuggestedFacebookListFragment extends RoboSherlockListFragment {

    public static final String TAG = "SuggestedSubscribersFragment";
    
    @InjectView(R.id.fetch_all_fb_friends) Button fetchAllButton;
    
    /**
     * Host activity, cast on attach; every request and invite goes through it.
     */
    SocialInterface socialInterface;
    
    UserAdapter adapter;
    
    UserAvatarUrlProvider userAvatarUrlProvider;
    
    /**
     * Flipped by the fetch-all button; in this class it only chooses the button label.
     */
    boolean isShowingOnlyLikingSport = true;
    
    @Override
    public void onStart() {
        super.onStart();
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.suggested_facebook_friends_list_fragment, null);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	userAvatarUrlProvider = new UserAvatarUrlProvider(activity);
    	
    	// Precondition: the host must implement SocialInterface, or this cast throws
    	// ClassCastException.
    	socialInterface = (SocialInterface) activity;
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	adapter = new UserAdapter(
                getActivity(),
                R.layout.user_list_invite_item,
                new ArrayList<UserModel>());
    	
    	setListAdapter(adapter);
    	
    	fetchAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The list is emptied and the spinner shown before the reload; both branches issue
				// the same friends request and differ only in the label they set.
				adapter.clear();
	    		getActivity().setProgressBarIndeterminateVisibility(true);
				
	    		isShowingOnlyLikingSport = ! isShowingOnlyLikingSport;
	    		
	    		if(isShowingOnlyLikingSport) {
	    			fetchAllButton.setText(R.string.more);
	    			
		    		socialInterface.requestFriendsFb();
	    		} else {
	    			fetchAllButton.setText(R.string.show_those_who_like_sport);
	    			
		    		socialInterface.requestFriendsFb();
	    		}
	    		
			}

    	});
    	
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				Analytics.trackEvent("ui_action", "show_user_profile", "followers_author_item");				
				
				UserModel userModel = (UserModel) parent.getItemAtPosition(pos);
				
				// The tapped row's Facebook id addresses the invite dialog.
				socialInterface.sendFacebookInvite(userModel.getFacebookId());

			}  
    	});
    	
    }
    
 // event handlers
    
    public void suggestedFacebookFriendsFetched(@Observes SuggestedFacebookFriendsLoadedEvent event) {
    	
    	// TODO: put the suggestedPrirelioFriends as instance of model
    	// to eliminate asking next time on orienatation change etc.
    	
    	UserModel[] suggestedPrirelioFriends = socialInterface.getSuggestedPrirelioFriends();
    	
    	// Facebook ids of suggested app users, used to hide friends already on the app. If no
    	// suggestions have been stored yet, the set stays empty and every friend is shown.
    	HashSet<String> suggestedPrirelioFriendsSet = new HashSet<String>();
    	
    	if(suggestedPrirelioFriends != null) {
    		for(UserModel user : suggestedPrirelioFriends) {
    			suggestedPrirelioFriendsSet.add(user.getFacebookId());
    		}
    	}

    	adapter.clear();
    	
    	// Example: friends with ids 11, 12 and 13, plus one stored suggestion whose Facebook id is
    	// 12, give rows for 11 and 13 only.
    	for(int i=0; i<event.getSuggestedFriends().length(); i++) {
    		
			// A bad entry is logged and skipped, and the loop goes on with the next friend.
			try {
				JSONObject item = event.getSuggestedFriends().getJSONObject(i);
				String userFbId = item.getString("id");
				
				// show only facebook friends which are not on Drop Sport yet
				if(! suggestedPrirelioFriendsSet.contains(userFbId)) {
					UserModel userModel = new UserModel();
					userModel.setFacebookId(userFbId);
					userModel.setName(item.getString("name"));

					// Each row gets only an id, a name and a small avatar URL derived from the
					// Facebook id.
					String avatarUrl = userAvatarUrlProvider.getSmallAvatarUrlFromFacebookId(userFbId);
					userModel.setAvatar(avatarUrl);

					adapter.add(userModel);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
		adapter.notifyDataSetChanged();
		
		getActivity().setProgressBarIndeterminateVisibility(false);
		
		// The fetch-all button appears only after the first list has arrived.
		fetchAllButton.setVisibility(View.VISIBLE);
    	
    }

}
