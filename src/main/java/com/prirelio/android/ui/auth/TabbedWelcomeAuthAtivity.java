/*
 * Shows a welcome screen with register and login tabs and handles Facebook login. If the user is
 * logged in and the stored last-updated version is at least 20, onCreate skips the welcome screen
 * and opens a deep-link target or the find screen instead. Otherwise it closes any active Facebook
 * session. When a Facebook session opens, reported either by UiLifecycleHelper's callback or
 * checked again in onResume, the login button is hidden and the token is passed to AuthClient.
 * Results of all auth calls come back through SessionEvents to SampleAuthListener. onDestroy
 * cancels pending requests and clears session data if the user never logged in.
 */
package com.prirelio.android.ui.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.Window;
import com.appsee.Appsee;
import com.prirelio.android.R;
import com.prirelio.android.api.AuthClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.details.TestFragment;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.UserActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Arrays;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

public class TabbedWelcomeAuthAtivity extends RoboSherlockFragmentActivity implements AuthInterface {

    public static final int REGISTER_TAB = 0;

    public static final int LOG_IN_TAB = 1;
    
    public static final List<String> PERMISSIONS = Arrays.asList("email, user_friends");

    String[] tabNames;

    @InjectView(R.id.pager_welcome) ViewPager mPager;
    SimpleAdapter mAdapter;
    PageIndicator mIndicator;
    ProgressDialog dialog;
    MenuInflater inflater;
    
    @Inject
    protected EventManager eventManager;

    /**
     * Each auth call passes this activity in, and onDestroy passes it to cancelRequests as well.
     */
    AuthClient authClient = new AuthClient();
    
    SocialConfiguration socialConfiguration;

	private UiLifecycleHelper uiHelper;

	private SampleAuthListener authListener;
    
	// Opens the screen addressed by the last two path segments (model/id) on top of the find screen
	private void routeDeepLinking(Uri uri){
		
		// Relies on onCreate having checked for at least two segments; a path ending in
		// /activities/42 gives model "activities" and id "42".
		List<String> segments = uri.getPathSegments();
		String id = segments.get(segments.size() - 1);
		String model =  segments.get(segments.size() - 2);
		
		if(model != null && id != null){
			
			if(model.equals("activities")){
				
				Intent activityDetailsIntent = new Intent(this, DetailsActivity.class);
				activityDetailsIntent.putExtra("startedFromDeepLinkingActivityId", id);

				// The find screen is started before the details screen so that it sits beneath it
				// in the back stack.
				Intent findIntent = new Intent(this, FindActivityActivity.class);
				startActivity(findIntent);
				startActivity(activityDetailsIntent);
				
			}else if(model.equals("users")){

				Intent userIntent = new Intent(this, UserActivity.class);
				userIntent.putExtra("StartedFromDeepLinkingUserID", id);

				Intent findIntent = new Intent(this, FindActivityActivity.class);
				startActivity(findIntent);
				startActivity(userIntent);
			}
			// Also runs when the model matches neither branch, in which case the activity finishes
			// without starting anything.
			finish();
		}

	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content view is set, and setUpView sets
        // it a few lines later.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
        setUpView();

        String appseeApiKey = getResources().getString(R.string.appsee_apikey);
        Appsee.start(appseeApiKey);
        
        uiHelper = new UiLifecycleHelper(this, this.callback);
        uiHelper.onCreate(savedInstanceState);
        // With readAgain false, the defaults from the XML are applied only if they have never been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        socialConfiguration = new SocialConfiguration(this);
        
        //DEEPLINKING:
        if( !(AuthSessionStore.isLoggedIn(this) && socialConfiguration.getLastUpdatedVersion() >= 20)){
        	// A logged-out user, or one whose stored version is below 20, stays on the welcome
        	// screen with no Facebook session carried over.
        	Session fbSession = Session.getActiveSession();
    		if (fbSession != null){
            	fbSession.closeAndClearTokenInformation();  
    		}
        	
        }else{
            Uri uri = this.getIntent().getData();
            
            // Any URI with fewer than two path segments, or no URI at all, leads to the plain find
            // screen.
            if(uri != null && uri.getPathSegments().size() >= 2){
            	routeDeepLinking(uri);
            } else {
            	Intent findIntent = new Intent(this, FindActivityActivity.class);
            	startActivity(findIntent);
            	finish();
            	// Returning here skips the listener registration below, since the activity is
            	// already finishing.
            	return;
            }
        }
        
        // Receives the results of the AuthClient calls made by this activity; onDestroy removes
        // it.
        authListener = new SampleAuthListener(this);
        SessionEvents.addAuthListener(authListener);
    }

    private void setUpView() {
        setContentView(R.layout.tabbed_welcome);

        tabNames = getResources().getStringArray(R.array.welcome_tab_names);

        mAdapter = new SimpleAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator_welcome);
        mIndicator.setViewPager(mPager);

        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				// Page changes are only recorded for analytics and change nothing on screen.
				Analytics.trackEvent("ui_action", "welcome_tab_changed", null);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
        
    }

    @Override
    public void onStart(){
    	super.onStart();
    	
    	Analytics.activityStart(this);
    	
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // UiLifecycleHelper gets each lifecycle event so the Facebook SDK can track session state
        // alongside the activity.
        uiHelper.onDestroy();
        
        // Pending auth requests are cancelled and the auth listener removed so their callbacks do
        // not run against a destroyed activity.
        authClient.cancelRequests(this);
        SessionEvents.removeAuthListener(authListener);
        Session fbSession = Session.getActiveSession();
        //clearing session if not logged
        if(!AuthSessionStore.isLoggedIn(this)){
        	if (fbSession != null)
        		fbSession.closeAndClearTokenInformation();
            AuthSessionStore.clear(this);
        }      
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets the Facebook SDK finish its login flow, which then fires the
        // status callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        Session fbSession = Session.getActiveSession();
        // An opened or closed session is processed as a state change again, so an opened one
        // repeats the facebookAuth call; in any other case the active session is set to null.
        if ((fbSession != null) && (fbSession.isOpened() || fbSession.isClosed())) {
            onSessionStateChange(fbSession, fbSession.getState(), null);
        } else {
        	Session.setActiveSession(null);
        }
        uiHelper.onResume();
    }

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
        }
    };
    
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
       // The button lives inside a tab fragment and may not be in the view hierarchy, hence the
       // null checks.
       LoginButton mLoginButton = (LoginButton) findViewById(R.id.login_facebook);
       if (state.isOpened()) {
			if (mLoginButton != null)
				mLoginButton.setVisibility(View.GONE);
			// Sends the token's expiry time in milliseconds along with the access token; the
			// outcome arrives through SessionEvents.
			authClient.facebookAuth(Session.getActiveSession().getExpirationDate().getTime(),
					Session.getActiveSession().getAccessToken(), this);
		} else if (state.isClosed()) {
			if (mLoginButton != null )
			mLoginButton.setVisibility(View.VISIBLE);
		}
	}
    
    @Override
    public void onStop() {
        super.onStop();
        uiHelper.onStop();
        
        Analytics.activityStop(this);
    }


    @Override
    public void registerPrirelioAccount(String name, String email, String password) {

        // Success or failure is reported back through SampleAuthListener.
        authClient.prirelioAccountRegistration(name, email, password, this);
    }

    @Override
    public void loginPrirelioAccount(String email, String password) {

        authClient.logInToPrirelioAccount(email, password, this);

    }
    
    public class SampleAuthListener implements SessionEvents.AuthListener {
    	
    	private Context context;
    	public SampleAuthListener(Context context){
    		this.context = context;
    	}
    	
        @Override
        public void onAuthSucceed() {
        	
            Analytics.trackEvent("api_action", "registration_or_login_sucess", null);
            
            Intent intent = new Intent(getApplicationContext(), FindActivityActivity.class);
            // Together with NEW_TASK, this makes the find screen the only activity in a fresh
            // task, so back does not return to the welcome screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        public void onAuthFail(String error) {
        	
            Analytics.trackEvent("api_action", "registration_or_login_failure", null);

        	// Errors that match none of these strings show no toast but still clear the sessions
        	// below.
        	if(error.equals(SessionEvents.CREATION_ERROR_WHILE_PRIRELIO_REGISTARTION)){
        		Toast.makeText(context, R.string.account_with_this_email_exists_error_msg, Toast.LENGTH_LONG).show();
        	}else if(error.equals(SessionEvents.AUTH_ERROR_WHILE_PRIRELIO_LOGIN)){
        		Toast.makeText(context, R.string.pass_or_email_incorrect_auth_error_msg, Toast.LENGTH_LONG).show();
        	}else if(error.equals(SessionEvents.CONNECTION_ERROR)){
           		Toast.makeText(context, R.string.problem_with_internet_connection, Toast.LENGTH_SHORT).show();
        	}
        	
            Session fbSession = Session.getActiveSession();
            if (fbSession != null)
            	fbSession.closeAndClearTokenInformation();
            // Clears the local store so a failed attempt leaves nothing that isLoggedIn could
            // report as a login.
            AuthSessionStore.clear(context);      
            Log.d("TAG", "onAuthFail: " + error);
        }
    }

    class SimpleAdapter extends FragmentPagerAdapter {
        public SimpleAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;
            // Only positions 0 and 1 get real screens; any further tab name in the string array
            // falls back to a TestFragment.
            switch(position){
            case REGISTER_TAB: 
                fragment = new RegisterFragment();
                break;
            case LOG_IN_TAB: 
                fragment = new LoginFragmentFbAndDrop();
                break;
                default:
                	fragment = TestFragment.newInstance(
                            tabNames[position % tabNames.length] );
            		break;
            }
            return fragment;
        }
        
        @Override
        public int getCount() {
            // The tab count comes from the string array, not from the two tab constants.
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array for any position.
            return tabNames[position % tabNames.length].toUpperCase();
        }
    }
}
