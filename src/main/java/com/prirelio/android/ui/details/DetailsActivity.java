/*
 * Shows one activity in three swipeable tabs (details, comments, enrolled) and offers edit,
 * cancel, repost, like, comment-refresh and share actions depending on who the current user is.
 * The model either arrives as an intent extra or is requested by id from a deep link. Either way,
 * a FetchDetailsActivitySuccessEvent carries it to the handler that stores it and only then builds
 * the layout, so nothing is shown before a model exists. A failure event is observed twice: once
 * to show a toast and once to close the screen. Edits come back through onActivityResult and are
 * broadcast as an ActivityModelUpdatedEvent, which makes the menu recompute. The model, client,
 * progress dialog, current user and share data are exposed to other components through the
 * provider interface.
 */
package com.prirelio.android.ui.details;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.prirelio.android.R;
import com.prirelio.android.api.DetailsClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.resources.DatesHandler;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.TimesResolver;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.TabbedWelcomeAuthAtivity;
import com.prirelio.android.ui.details.edit.EditDetailsActivity;
import com.prirelio.android.ui.details.events.ActivityModelUpdatedEvent;
import com.prirelio.android.ui.details.events.FetchDetailsActivityFailureEvent;
import com.prirelio.android.ui.details.events.FetchDetailsActivitySuccessEvent;
import com.prirelio.android.ui.details.events.RefreshCommentsEvent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class DetailsActivity extends RoboSherlockFragmentActivity implements DetailClientProvider {
    public static final int REQUEST_CODE_EDIT = 0;

    public static final String TAG = "DetailsActivity";
    public static final String ACTIVITY_KEY = "activityDetails";
    public static final String IS_NEW_ACTIVITY = "isNewActivity";

    public static final String STARTED_FROM_DEEP_LINKING_ACTIVITYID = "startedFromDeepLinkingActivityId";
    /**
     * Optional because a deep-link start carries only an id; in that case the field stays null
     * until the fetched model is stored.
     */
    @InjectExtra(value = ACTIVITY_KEY, optional = true)
    private ActivityModel activityModel;

    @Inject
    DetailsClient detailsClient;

    @Inject
    protected EventManager eventManager;

    @Inject
    DisciplinesHandler disciplinesHandler;

    @Inject
    TimesResolver timesResolver;

    ProgressDialog dialog;
    /**
     * Filled in by view injection once setContentView has run in setUpView, so it must not be
     * touched before the first success event.
     */
    @InjectView(R.id.status_text)
    TextView statusText;

    /**
     * Current share action provider.
     */
    private ShareActionProvider mShareActionProvider;
    @InjectView(R.id.pager)
    ViewPager mPager;

    PageIndicator mIndicator;

    String[] tabNames;

    /**
     * Built fresh in setUpView; it reads tabNames, so tabNames must be set first.
     */
    SimpleAdapter mAdapter;

    /**
     * Pager positions of the fixed tabs; SimpleAdapter.getItem maps each to its fragment.
     */
    public static final int DETAILS_ITEM = 0;

    public static final int COMMENTS_ITEM = 1;

    public static final int ENROLLED_ITEM = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // The spinner starts hidden and is shown only while a deep-link fetch is pending.
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String startedFromDeepActivityId = getIntent().getStringExtra(STARTED_FROM_DEEP_LINKING_ACTIVITYID);
        // A deep-link id takes priority over any model extra: the client is authorized and asked
        // for that activity, and the view is built later by the success handler.
        if (startedFromDeepActivityId != null) {
            detailsClient.authorize();
            detailsClient.getActivity(startedFromDeepActivityId);
            setSupportProgressBarIndeterminateVisibility(true);
        } else {
            // Without a deep link, the extra model (possibly null) is passed through the same
            // success path, so both starts build the view in one place.
            eventManager.fire(new FetchDetailsActivitySuccessEvent(activityModel));
        }
    }

    @Override
    public boolean getShouldShareOnFb() {
        // Defaults to false when the intent has no extras at all; resetShouldShareOnFb removes the
        // key so later reads return false.
        return getIntent().getExtras() != null ? getIntent().getExtras().getBoolean(
                "PleaseShareOnFacebookKey") : false;
    }

    private void setUpView() {
        setContentView(R.layout.details);
        // The length of this array sets the pager's tab count through SimpleAdapter.getCount.
        tabNames = getResources().getStringArray(R.array.details_tab_names);
        mAdapter = new SimpleAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        // Runs after the layout exists so the status banner view is available.
        updateUI();

        // Records the first start; onRestart records later returns and onStop the matching stops.
        Analytics.activityStart(this);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Logs one event per tab change; the selected position is not recorded.
                Analytics.trackEvent("ui_action", "details_tab_changed", null);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /** setUpView records the first start; each return to the screen is recorded here. */
    @Override
    protected void onRestart() {
        super.onRestart();
        Analytics.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the activityStart calls in setUpView and onRestart.
        Analytics.activityStop(this);
    }

    @Override
    public void updateUI() {
        // Invalidating makes the menu rebuild, so item visibility follows the current model and
        // status.
        supportInvalidateOptionsMenu();

        if (activityModel != null) {
            // Only "canceled" and "past" show the banner, each with its own text and colour; any
            // other status leaves the banner as the layout defines it.
            if (activityModel.getStatus().equals("canceled")) {
                statusText.setText(R.string.canceled_status);
                statusText.setBackgroundResource(R.color.prirelio_rose_warning);
                statusText.setVisibility(View.VISIBLE);
            } else if (activityModel.getStatus().equals("past")) {
                statusText.setText(R.string.past_status);
                statusText.setBackgroundResource(R.color.prirelio_past_warning);
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }

    private Intent getDefaultShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Share text is three lines: full description, the activity URL, then "via" plus the app
        // name. The caller must ensure activityModel is set.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getFullActivityDescription() + "\n"
                + activityModel.getUrlString() + "\n" +
                "via " + getString(R.string.app_name));
        return intent;
    }

    private String getCurrentDisciplineDisplay() {
        // Maps the discipline's server name to the name shown to the user.
        return disciplinesHandler.getDisplayNameForServerName(activityModel.getDiscipline());
    }

    private String getFullActivityDescription() {
        StringBuilder builder = new StringBuilder();
        // Builds the intro string, then "discipline date" on one line, then the resolved times,
        // each separated by a newline.
        builder.append(getString(R.string.share_actiivty_begin_1)).append("\n")
                .append(getCurrentDisciplineDisplay())
                .append(" ")
                .append(DateTimeStringResolver.getFormatedDate(activityModel, this)).append("\n");
        builder.append(timesResolver.resolveString(activityModel));
        return builder.toString();
    }

    private String getWithoutDisciplineActivityDescription() {
        StringBuilder builder = new StringBuilder();
        // Lays out the description, three newlines, the formatted date, two newlines, then the
        // resolved times.
        builder.append(activityModel.getDescription()).append("\n\n\n")
                .append(DateTimeStringResolver.getFormatedDate(activityModel, this))
                .append("\n\n");
        builder.append(timesResolver.resolveString(activityModel));
        return builder.toString();
    }

    /**
     * Cached on first use and reused on every menu rebuild.
     */
    MenuInflater inflater;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflater == null)
            inflater = getSupportMenuInflater();
        // The author menu is always inflated; onPrepareOptionsMenu then removes what the current
        // user may not use.
        inflater.inflate(R.menu.details_menu_author, menu);

        MenuItem shareItem = menu.findItem(R.id.ic_share);
        // The share intent needs a model, so it is set only once one exists; the success handler
        // refreshes it later if the provider already exists.
        if (activityModel != null && shareItem != null) {
            mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
            mShareActionProvider.setShareIntent(getDefaultShareIntent());
        }
        return true;
    }

    private boolean activityIsNotOpen() {
        // Requires a non-null model; reached only after onPrepareOptionsMenu has checked for one.
        return activityModel.getStatus().equals("canceled")
                || activityModel.getStatus().equals("past");
    }

    private boolean activityIsLiked() {
        // Compares each liking user's id with the stored user's id, so callers rely on a stored
        // user whenever the model has likers; the like item only survives onPrepareOptionsMenu
        // when one exists.
        UserModel user = AuthSessionStore.getUser(this);
        if (activityModel != null)
            for (UserModel liking : activityModel.getLikedUsers()) {
                if (liking.getId().equals(user.getId()))
                    return true;
            }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UserModel user = AuthSessionStore.getUser(this);
        // Authors keep repost and comment refresh; edit and cancel remain only while the activity
        // is neither canceled nor past. Everyone else loses all four.
        if (user != null && activityModel != null && user.isAuthorOf(activityModel)) {
            if (activityIsNotOpen()) {
                if (menu.findItem(R.id.ic_cancel) != null) {
                    menu.removeItem(R.id.ic_cancel);
                }
                if (menu.findItem(R.id.ic_edit) != null) {
                    menu.removeItem(R.id.ic_edit);
                }
            }
        } else {
            menu.removeItem(R.id.ic_edit);
            menu.removeItem(R.id.ic_cancel);
            menu.removeItem(R.id.ic_details_repost);
            menu.removeItem(R.id.ic_details_comments_refresh);
        }
        // Authors cannot like their own activity, nor anyone an activity not fetched yet or with no
        // user stored; otherwise the like icon shows the filled state when the current user is
        // among the likers.
        if (activityModel == null || user == null || user.isAuthorOf(activityModel))
            menu.removeItem(R.id.ic_like);
        else if (activityIsLiked())
            menu.findItem(R.id.ic_like).setIcon(R.drawable.ic_bajceps_filled);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each return to the screen, a logged-out user is sent to the login screen, and this
        // screen is finished so Back does not come back to it.
        if (!AuthSessionStore.isLoggedIn(this)) {
            Intent welcomeLoginIntent = new Intent(this, TabbedWelcomeAuthAtivity.class);
            welcomeLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(welcomeLoginIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK reply must carry the edited model under ACTIVITY_KEY; it replaces the
        // current model and is broadcast so observers can refresh.
        if (requestCode == REQUEST_CODE_EDIT) {
            if (resultCode == RESULT_OK) {
                activityModel = (ActivityModel) data.getExtras().getSerializable(ACTIVITY_KEY);
                Log.d(TAG, "Saved detail edit");
                eventManager.fire(new ActivityModelUpdatedEvent(activityModel));
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "Discarded detail edit");
            }
        }
    }

    protected void handleActivityModelUpdated(@Observes ActivityModelUpdatedEvent activityModelUpdatedEvent) {
        // Rebuilding the menu here hides edit and cancel if the edit made the activity canceled or
        // past.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.ic_edit: {
            Analytics.trackEvent("ui_action", "start_editing_activity", null);
            Intent editIntent = new Intent(this, EditDetailsActivity.class);
            // The current model goes out with IS_NEW_ACTIVITY false, and the reply returns through
            // onActivityResult under REQUEST_CODE_EDIT.
            editIntent.putExtra(ACTIVITY_KEY, activityModel);
            editIntent.putExtra(IS_NEW_ACTIVITY, false);
            startActivityForResult(editIntent, REQUEST_CODE_EDIT);
            break;
        }
        case R.id.ic_like: {
            Analytics.trackEvent("ui_action", "like_activit_clicked", null);
            // Toggles the like based on whether the stored user is already among the model's
            // liking users; the menu icon is not changed here.
            if (activityIsLiked())
                detailsClient.dislike(activityModel);
            else
                detailsClient.like(activityModel);
            break;
        }
        case R.id.ic_cancel: {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                // Only the positive button authorizes the client and deletes the activity; both
                // buttons record which choice was made.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        detailsClient.authorize();
                        detailsClient.delete(activityModel);
                        Analytics.trackEvent("ui_action", "cancel_activity_dialog", "yes");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Analytics.trackEvent("ui_action", "cancel_activity_dialog", "no");
                        break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.are_you_sure_to_cancel_activity))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
            break;
        }
        case R.id.ic_details_comments_refresh: {
            // Comment reloading is left to whichever observers handle this event; the activity
            // only broadcasts it.
            eventManager.fire(new RefreshCommentsEvent());
            Analytics.trackEvent("ui_action", "refresh_comments", null);
            break;
        }
        case R.id.ic_details_repost: {
            Analytics.trackEvent("ui_action", "start_reposting_activity", null);
            // Repost opens the editor for a new activity built from this one and expects no result
            // back.
            Intent repostIntent = new Intent(this, EditDetailsActivity.class);
            repostIntent.putExtra(IS_NEW_ACTIVITY, true);
            repostIntent.putExtra(ACTIVITY_KEY, buildNewModelActivity());
            startActivity(repostIntent);
            break;
        }
        case R.id.ic_share: {
            // Sharing itself is handled by the action provider; the click is only tracked here.
            Analytics.trackEvent("ui_action", "activity_social_share_click", null);
            break;
        }
        case android.R.id.home:
            finish();
            break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Copies location, discipline and description into a new model. It gets a TimeModel of its
     * own: the time of day is shared, the date is a new one, so the current model is left as it is.
     */
    public ActivityModel buildNewModelActivity() {
        ActivityModel newActivityModel = new ActivityModel();
        newActivityModel.setLon(activityModel.getLon());
        newActivityModel.setLat(activityModel.getLat());
        newActivityModel.setDiscipline(activityModel.getDiscipline());
        newActivityModel.setDescription(activityModel.getDescription());
        TimeModel timeModel = new TimeModel();
        timeModel.setTime(activityModel.getTime().getTime());
        timeModel.setDate(new TimeRange());
        // The new date range takes its type from the server representation of DatesHandler's
        // header entry.
        timeModel.getDate().setType(new DatesHandler(this).getHeader().getServerRepresentation());
        newActivityModel.setTime(timeModel);
        return newActivityModel;
    }

    /** Stores the fetched activity, refreshes the share intent and builds the view. */
    protected void handleSingleActivityModelFetched(@Observes FetchDetailsActivitySuccessEvent activityModelEvent) {
        Log.d(TAG, "Single activity model fetched");
        setSupportProgressBarIndeterminateVisibility(false);
        activityModel = activityModelEvent.getActivity();
        // The provider exists only if the menu was created with a model; otherwise the menu
        // rebuild in setUpView will set the intent.
        if (mShareActionProvider != null)
            mShareActionProvider.setShareIntent(getDefaultShareIntent());
        // Runs on each success event, so every fetch sets the layout again and builds a new
        // adapter and dialog.
        setUpView();
    }

    /** Hides the progress indicator and tells the user the activity could not be fetched. */
    protected void handleActivityModelFailure(
            @Observes FetchDetailsActivityFailureEvent fetchDetailsActivityFailureEvent) {
        Log.d(TAG, "Details activity model failure");
        setSupportProgressBarIndeterminateVisibility(false);
        Toast.makeText(this, R.string.details_activity_can_not_be_fetched_text, Toast.LENGTH_LONG).show();
    }

    /** Closes the screen when the activity could not be fetched. */
    protected void handleSingleActivityModelFetchedFailure(
            @Observes FetchDetailsActivityFailureEvent activityModelEvent) {
        Log.d(TAG, "Single activity model fetched error");
        // Observes the same failure event as the toast handler, so a failed fetch both shows the
        // message and closes the screen.
        finish();
    }

    /**
     * Maps pager positions to fragments; its count equals the number of tab names.
     */
    class SimpleAdapter extends FragmentPagerAdapter {

        public SimpleAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
            case DETAILS_ITEM: {
                fragment = new DetailsFragment();
                break;
            }
            case COMMENTS_ITEM: {
                fragment = new CommentsFragment();
                break;
            }
            case ENROLLED_ITEM: {
                fragment = new EnrolledFragment();
                break;
            }
            default:
                // Positions past the three fixed tabs get a TestFragment titled by the tab name.
                // For example, with four names, position 3 uses tabNames[3]; the modulo keeps any
                // index inside the array.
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
            // Titles are the tab names in upper case, converted with the default locale.
            return tabNames[position % tabNames.length].toUpperCase();
        }
    }

    @Override
    public ActivityModel getActivityModel() {
        return activityModel;
    }

    @Override
    public void setActivityModel(ActivityModel activityModel) {
        this.activityModel = activityModel;
    }

    @Override
    public DetailsClient getDetailsClient() {
        return detailsClient;
    }

    @Override
    public ProgressDialog getProgressDialog() {
        // Null until setUpView has run.
        return dialog;
    }

    @Override
    public UserModel getCurrentUserModel() {
        // Read from the session store on every call, so a logout or user change is reflected
        // immediately.
        return AuthSessionStore.getUser(DetailsActivity.this);
    }

    @Override
    public void resetShouldShareOnFb() {
        // After this, getShouldShareOnFb returns false for the rest of this intent's life.
        getIntent().removeExtra("PleaseShareOnFacebookKey");
    }

    @Override
    public Bundle getFacebookTimelineStoryBundle() {
        Bundle postParams = new Bundle();

        // For example, the name is the discipline's display name followed directly by the join-me
        // text.
        postParams.putString("name",
                getCurrentDisciplineDisplay() + getString(R.string.joinme_in_fb_share));
        StringBuilder captionBuilder = new StringBuilder();
        // The caption is the formatted date, a comma and space, then the resolved times.
        captionBuilder.append(DateTimeStringResolver.getFormatedDate(activityModel, this)).append(", ")
                .append(timesResolver.resolveString(activityModel));
        postParams.putString("caption", captionBuilder.toString());
        postParams.putString("description", activityModel.getDescription() + " via " + getString(R.string.app_name)
                + " " + getString(R.string.for_word) + " " + "Android");
        postParams.putString("link", activityModel.getUrlString());
        postParams.putString("picture", activityModel.getDisciplinePictogram());

        return postParams;
    }
}
