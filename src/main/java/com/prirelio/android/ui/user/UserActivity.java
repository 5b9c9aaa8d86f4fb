/*
 * Shows one user's profile as a tabbed pager with details, activities, following and followers,
 * plus extra pages for any further tab names. Each resume checks login, asks UserClient for the
 * profile, followers and following, and turns on the progress indicator; onStop cancels whatever
 * is pending. The success handlers store results in fields that the tab fragments read through
 * UserModelProvider when they start, and the fragments also observe the same events to refresh
 * themselves and hide the indicator. The user comes from the USER_MODEL extra or, for a deep link,
 * from a bare id, and one of the two must be present before onResume.
 */
package com.prirelio.android.ui.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.prirelio.android.R;
import com.prirelio.android.api.UserClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.BaseActivity;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.TabbedWelcomeAuthAtivity;
import com.prirelio.android.ui.details.TestFragment;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.events.FollowersFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.FollowingFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.UserProfileSuccessEvent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import roboguice.event.Observes;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class UserActivity extends BaseActivity implements UserModelProvider {
    public static final String TAG = "UserActivity";
    public static final String USER_MODEL = "UserModel";

    @Inject
    UserClient userClient;

    @InjectExtra(value = USER_MODEL, optional = true)
    private UserModel userModel;
    /**
     * Start as empty arrays so a tab that starts before any fetch shows an empty list instead of
     * iterating null.
     */
    UserModel[] following = new UserModel[0];
    UserModel[] followers = new UserModel[0];
    ActivityModel[] activities = new ActivityModel[0];
    /**
     * Becomes true on the first profile success and is never reset in this class.
     */
    boolean isFullProfileFetched = false;

    @InjectView(R.id.pager)
    ViewPager mPager;

    String[] tabNames;
    PageIndicator mIndicator;
    /**
     * Pager adapter; its page count comes from tabNames, so tabNames must be loaded before it is
     * set on the pager.
     */
    SimpleAdapter mAdapter;

    @InjectView(R.id.user_profile_avatar)
    ImageView avatarView;

    MenuInflater inflater;

    public static final String STARTED_FROM_DEEP_LINKING_USERID = "StartedFromDeepLinkingUserID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);

        // userModel is null here when the USER_MODEL extra was absent, as for deep links, so title
        // and navigation are left alone.
        if(userModel != null) {
            getSupportActionBar().setTitle(userModel.getName());
            // Another user's profile drops to standard navigation; one's own profile selects
            // navigation item 1.
            if(!AuthSessionStore.getUser(this).getId().equals(userModel.getId())) {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            } else {
                getSupportActionBar().setSelectedNavigationItem(1);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tab names decide the page count and titles; the first four positions map to the fixed
        // fragments below.
        tabNames = getResources().getStringArray(R.array.profile_tab_names);

        mAdapter = new SimpleAdapter(getSupportFragmentManager());

        mPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);



        // A deep-link id replaces any extra model with a UserModel holding only that id; only a
        // model from the extra triggers updateUI here.
        String startedFromDeepUserId  = getIntent().getStringExtra(STARTED_FROM_DEEP_LINKING_USERID);
        if (startedFromDeepUserId != null) {
            userModel = new UserModel();
            userModel.setId(startedFromDeepUserId);
        } else {
            updateUI();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending UserClient requests; onResume issues them again, so every return to the
        // screen refetches all three.
        userClient.cancelRequests();

        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(inflater == null) {
            inflater = getSupportMenuInflater();
        }

        inflater.inflate(R.menu.menu_user, menu);
        return true;
    }

    @Override
    public boolean isMyProfile(){
        // False when no user model exists yet or nobody is logged in. Otherwise it compares the
        // logged-in user's id with the shown user's id.
        return userModel != null && AuthSessionStore.isLoggedIn(this)
                && AuthSessionStore.getUser(this).getId().equals(userModel.getId());
    }

    @Override
    public boolean isFullProfileFetched() {
        return isFullProfileFetched;
    }

    /**
     * Replaces the bare or extra-supplied model with the fetched one, so getUserModel and
     * isMyProfile use full data afterwards. The activities array is then shared with
     * ActivitiesListFragment, which sorts it in place.
     */
    public void userProfileFetchedSuccessHandler(@Observes UserProfileSuccessEvent event){
        isFullProfileFetched = true;

        userModel = event.getUserModel();
        activities = event.getUserModel().getActivities();
    }

    /**
     * Stored for tabs that start later; live tabs update from the same event.
     */
    public void followingFetchedSuccessHandler(@Observes FollowingFetchedSuccessEvent event){
        following = event.getFollowing();
    }

    public void followersFetchedSuccessHandler(@Observes FollowersFetchedSuccessEvent event){
        followers = event.getFollowers();
    }

    @Override
    public void updateUI() {
        // Loads the avatar only when the model has a Facebook id; on load, the bitmap also becomes
        // the action bar logo.
        if(userModel != null && userModel.getFacebookId() != null){
            String avatarUrl = userModel.getAvatar();

            UrlImageViewHelper.setUrlDrawable(avatarView, avatarUrl,
                    new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            getSupportActionBar().setLogo(new BitmapDrawable(getResources(), loadedBitmap));
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a login, the welcome screen opens with CLEAR_TOP and this activity finishes, so
        // no request is made.
        if(!AuthSessionStore.isLoggedIn(this)){
            Intent welcomeLoginIntent = new Intent(this, TabbedWelcomeAuthAtivity.class);
            welcomeLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(welcomeLoginIntent);
            finish();
        } else {
            // Requires userModel to be set by the extra or a deep-link id. authorize runs first,
            // then the three requests, and the indicator stays on until a tab's handler turns it
            // off.
            userClient.authorize();
            userClient.request(userModel.getId());
            userClient.getFollowers(userModel.getId());
            userClient.getFollowing(userModel.getId());
            setProgressBarIndeterminateVisibility(true);

            // Repeats the onCreate navigation choice, now with a login check and with userModel
            // set in the deep-link case too.
            if(isMyProfile()) {
                getSupportActionBar().setSelectedNavigationItem(1);
            } else {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.go_to_facebook_profile:
                Analytics.trackEvent("ui_action", "go_to_fb_profile", null);

                Intent facebookIntent = getOpenFacebookIntent(userModel.getFacebookId());
                startActivity(facebookIntent);

                break;
            // Up on one's own profile clears back to FindActivityActivity; on another user's
            // profile it simply finishes.
            case android.R.id.home:
                if(isMyProfile()) {
                    Intent intent = new Intent(this, FindActivityActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    finish();
                }

                break;
            default:
                Log.d(TAG, String.valueOf(menuItem.getItemId()));
                break;
        }

        // Every item, handled or not, is reported as consumed; unknown ids are only logged.
        return true;
    }

    @Override
    public UserModel getUserModel() {
        return userModel;
    }

    @Override
    public UserClient getUserClient() {
        return userClient;
    }

    // Opens the profile in the Facebook app if installed, otherwise in the browser
    private Intent getOpenFacebookIntent(String facebookId) {
        Intent intent = null;

        try {
            // getPackageInfo throws when the Facebook app package is absent, so the catch builds
            // the web profile address instead; either way the id is appended to the path.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + facebookId));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookId));
        }

        return intent;
    }

    @Override
    public UserModel[] getFollowers() {
        return followers;
    }

    @Override
    public void setFollowers(UserModel[] followers) {
        Log.i("UserActivity", followers.toString());
        this.followers = followers;
    }

    @Override
    public UserModel[] getFollowing() {
        return following;
    }

    /**
     * Pager positions for the fixed tabs; getItem maps each to its fragment.
     */
    public static final int DETAILS_ITEM = 0;
    public static final int ACTIVITIES_ITEM = 1;
    public static final int FOLLOWING_ITEM = 2;
    public static final int FOLLOWERS_ITEM = 3;

    @Override
    public ActivityModel[] getActivities() {
        return activities;
    }

    class SimpleAdapter extends FragmentPagerAdapter {

        public SimpleAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch(position) {
                case DETAILS_ITEM:
                    fragment = new UserDetailsFragment();
                    break;
                case ACTIVITIES_ITEM:
                    fragment = new ActivitiesListFragment();
                    break;
                case FOLLOWING_ITEM:
                    fragment = new FollowingListFragment();
                    break;
                case FOLLOWERS_ITEM:
                    fragment = new FollowersListFragment();
                    break;
                default:
                    fragment = TestFragment.newInstance(tabNames[position % tabNames.length]);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale.
            return tabNames[position % tabNames.length].toUpperCase();
        }
    }
}
