/*
 * Hosts a tab pager for finding friends: one tab lists suggested users of the app to follow, and
 * the other tabs list Facebook friends to invite. The activity does all the network work, and the
 * fragments reach it through SocialInterface. On each resume and on the refresh menu item it asks
 * UserClient for suggestions and runs a Graph request for the user's friends, whose result is
 * broadcast as an event. The suggested-users list that a fragment stores here is later read by the
 * Facebook tab to hide friends already on the app, so what that tab shows depends on which result
 * arrives first. Facebook session state is kept by a UiLifecycleHelper that is handed every
 * lifecycle callback.
 */
package com.prirelio.android.ui.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.prirelio.android.R;
import com.prirelio.android.api.UserClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.BaseFbActivity;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.SocialConfiguration;
import com.prirelio.android.ui.details.TestFragment;
import com.prirelio.android.ui.social.events.SuggestedFacebookFriendsLoadedEvent;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.google.inject.Inject;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

public class InviteFriendsActivity extends BaseFbActivity implements SocialInterface {

    final String TAG = "InviteFriendsActivity"; 

	/**
	 * Filled in once the content view is set, so it can only be used after setContentView in
	 * onCreate.
	 */
	@InjectView(R.id.pager) ViewPager mPager;
    PageIndicator mIndicator;
    /**
     * Tab titles from a string array resource; its length sets the page count.
     */
    String[] tabNames;
    SimpleAdapter mAdapter;
    
    Context context;
    
    /**
     * Pager positions for each tab kind; SimpleAdapter.getItem maps them to fragments.
     */
    public static final int SUGGEST_SUBSCRIBERS = 0;
    public static final int SUGGEST_FB_FRIENDS_TO_INVITE = 1;
    public static final int SUGGEST_ALL_FB_FRIENDS_TO_INVITE = 2;
    
    @Inject UserClient userClient;
    @Inject EventManager eventManager;
    @Inject SocialConfiguration socialConfiguration;

    ProgressDialog progressDialog;
    /**
     * Signed-in user, read once in onCreate; its id is sent with every suggested-friends request,
     * so a signed-in user is a precondition for this screen.
     */
    UserModel user;
    
    // TODO: share suggestedPrirelioFriends instance between tabs/fragments, is the same list
    UserModel[] suggestedPrirelioFriends;

    MenuInflater inflater;
    
    /**
     * Facebook SDK helper that tracks the session; each lifecycle method below forwards to it.
     */
    private UiLifecycleHelper uiHelper;
    
    /**
     * Receives session changes from uiHelper and hands them to onSessionStateChange, which the
     * base activity supplies.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features have to be requested before any content is set; this one enables the
		// title-bar spinner that the fragments and the refresh item toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invite_friends_dialog);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The helper is built with the status callback and given the saved state before the
		// session is used anywhere.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		context = this;
		
		tabNames = getResources().getStringArray(R.array.invite_tab_names);
		
		mAdapter = new SimpleAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

		progressDialog = new ProgressDialog(this);
		
		user = AuthSessionStore.getUser(this);
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
		// The inflater is fetched once and reused whenever the menu is rebuilt.
		if(inflater == null) {
			inflater = getSupportMenuInflater();
		}
		inflater.inflate(R.menu.suggested_frineds_menu, menu);
        
		return true;
        
	}
	
	@Override
	public void requestFriendsFb() {
		
		// Issues an asynchronous Graph GET of /me/friends with the session from the base activity;
		// the callback runs later, when the response comes back.
		try {
		
			(new Request(session,"/me/friends",null, HttpMethod.GET, new Request.Callback() {
	
				@Override
				public void onCompleted(Response response) {
					if (response.getError() != null) {
						Log.d(TAG, "Facebook read permissions error");
						// The fragments get no event, so the spinner is stopped and the user told here.
						setProgressBarIndeterminateVisibility(false);
						Toast.makeText(context, R.string.cannot_retrieve_users, Toast.LENGTH_SHORT).show();
					} else {
						// The Graph result holds the friends under "data"; that array is passed
						// whole in a SuggestedFacebookFriendsLoadedEvent, which
						// SuggestedFacebookListFragment observes.
						JSONObject suggestedFriendsObject = response.getGraphObject().getInnerJSONObject();
						
						try {
						    
							JSONArray suggestedFriendsArray = suggestedFriendsObject.getJSONArray("data");
						    eventManager.fire(new SuggestedFacebookFriendsLoadedEvent(suggestedFriendsArray));
						
						} catch (JSONException e) {
						    // On malformed JSON no event is fired, so the spinner turned on by the
						    // fragment stays on.
						    e.printStackTrace();
						}
						
					}
	
				}
			})).executeAsync();
		
		} catch(Exception ex) {
			// Failures while building or starting the request are only logged.
			Log.d(TAG, ex.toString());
		}

	}
	
	@Override  
	public void onResume() {  
	    super.onResume();
	    
	    uiHelper.onResume();
	    
		// Both lists are requested on every resume, so coming back from another screen reloads
		// both tabs.
		userClient.authorize();        
		userClient.getSuggestedFriends(user.getId());

		requestFriendsFb();
    
	}  
	 
    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        uiHelper.onStop();
        
        Analytics.activityStop(this);
    }
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		uiHelper.onPause();
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Refresh shows the spinner and repeats the same two requests as onResume.
            case R.id.refresh:
            	setProgressBarIndeterminateVisibility(true);
        		
            	userClient.authorize();
            	userClient.getSuggestedFriends(user.getId());
        		requestFriendsFb();
                break;
        }
        return true;
    }

	@Override
	public void sendFacebookInvite(String friendID) {
		
		// Nothing happens unless the session is open, and the user gets no message in that case.
		if (session.isOpened()) {
    	
	    	Bundle params = new Bundle();
	    	params.putString("message", getString(R.string.invite_friends_value_text));
    	
	    	final Activity activity = this;
	    	
	    	// Builds a Facebook requests dialog carrying the invite text; the listener below
	    	// decides what the outcome was.
	    	WebDialog.RequestsDialogBuilder requestsBuilder = new WebDialog.RequestsDialogBuilder(InviteFriendsActivity.this,
	    			session, params)
	    			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			
	    					@Override
	    					public void onComplete(Bundle values, FacebookException error) {
	    						// A cancel exception means the user closed the dialog; any other
	    						// error is reported as a network problem.
	    						if (error != null) {
	    							if (error instanceof FacebookOperationCanceledException) {
	
	    								Toast.makeText(activity.getApplicationContext(), 
	    										getString(R.string.request_cancelled), 
	    										Toast.LENGTH_LONG).show();
	    								//TODO add request sending error analytics ?
	    							} else {
	    								Toast.makeText(activity.getApplicationContext(), 
	    										getString(R.string.network_error), 
	    										Toast.LENGTH_SHORT).show();
	    							}
	    						} else {
	    							// A request id is present only when the invite was sent;
	    							// without one the dialog was dismissed, so it is reported as
	    							// cancelled.
	    							final String requestId = values.getString("request");
	    							
	    							if (requestId != null) {
	    								
	    								Analytics.trackEvent("social_action", "friends_invited", "");
	    								// After one successful invite, the reminder about inviting
	    								// friends is switched off.
	    								socialConfiguration.setRemindMeAboutInvitingFrineds(false);
	    								
	    								Toast.makeText(activity.getApplicationContext(), 
	    	    								getString(R.string.request_sent), 
	    	    								Toast.LENGTH_LONG).show();
	    	    						
	    							} else {
	    								
	    								Toast.makeText(activity.getApplicationContext(), 
	    										getString(R.string.request_cancelled), 
	    										Toast.LENGTH_LONG).show();
	    							}
	    						}   
	    					}
	    	 
	    	});
	    	
	    	// Addresses the dialog to the single friend tapped in the list.
	    	requestsBuilder.setTo(friendID);
	    	
	    	WebDialog requestsDialog = requestsBuilder.build();
	    	requestsDialog.show();
    	
		}
		
	}
	
	@Override
	public void setSuggestedPrirelioFriends(UserModel[] suggestedFriends) {
		// Called by SuggestedFriendsListFragment when suggestions arrive; the Facebook tab reads
		// the list back to filter its rows.
		suggestedPrirelioFriends = suggestedFriends;
	}
	
	@Override
	public UserModel[] getSuggestedPrirelioFriends() {
		return suggestedPrirelioFriends;
	}
	   
	@Override
	public void follow(UserModel userToFollow) {
		userClient.follow(userToFollow.getId());
	}

	@Override
	public ProgressDialog getProgressDialog() {
		// Returns the single dialog created in onCreate and resets its message on each call;
		// callers show and dismiss it around a follow.
		progressDialog.setMessage(getResources().getString(R.string.loading));
		
		return progressDialog;
	}
	
	@Override
	public void requestSuggestedFriends() {
		// Unlike onResume, only the suggested-users list is reloaded here, which the
		// follow-success handler relies on.
		setProgressBarIndeterminateVisibility(true);
		
		userClient.authorize();        
		userClient.getSuggestedFriends(user.getId());
	}
	
    /**
     * Creates each tab's fragment by position; FragmentPagerAdapter keeps created fragments in the
     * manager, so getItem is not called again for a position whose fragment still exists.
     */
    class SimpleAdapter extends FragmentPagerAdapter {
        public SimpleAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	
        	switch(position) {
        		case SUGGEST_SUBSCRIBERS:
    				return new SuggestedFriendsListFragment();
    			case SUGGEST_FB_FRIENDS_TO_INVITE:
    				return new SuggestedFacebookListFragment();
    			// Positions 1 and 2 get the same fragment type; any further position, if the name
    			// array has more entries, gets a placeholder titled with its name.
    			case SUGGEST_ALL_FB_FRIENDS_TO_INVITE:
    				return new SuggestedFacebookListFragment();
    			default:
    				return TestFragment.newInstance(tabNames[position % tabNames.length]);
    		}
            
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown upper-cased, and the modulo keeps the index inside the name array.
            return tabNames[position % tabNames.length].toUpperCase();
        }
    }

	@Override
	public void onDestroy() {
	  	super.onDestroy();
	  	uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
}
