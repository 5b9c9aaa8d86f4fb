/*
 * Covers the details screen against the backend of BackendTestCase. The public static helpers
 * create an activity through DetailsEditClient and wait for its success event. They also open the
 * screen with a model extra, build the options menu as the action bar would, and pause for
 * background work, and other test classes can call them. The tests check what the author and
 * another user see and may do, opening by id and its failure paths, posting to Facebook, and
 * posting and refreshing comments when the connection drops.
 */
package com.prirelio.android.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.facebook.FacebookStandIn;
import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.api.DetailsEditClient;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.TabbedWelcomeAuthAtivity;
import com.prirelio.android.ui.details.edit.EditDetailsActivity;
import com.prirelio.android.ui.details.events.DetailsActivitySuccessEvent;
import com.prirelio.android.ui.user.UserActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public class DetailsActivityTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before the text, tab, click and wait helpers read it; they fail with
     * NullPointerException while it is unset.
     */
    private DetailsActivity details;

    /** Creates an activity as the logged-in user through the app's DetailsEditClient. */
    public static ActivityModel create(String dateType) throws Exception {
        // Filled by the event listener; the first model saved is what create returns.
        final List<ActivityModel> saved = new ArrayList<ActivityModel>();
        // The observer is registered before the request is sent so its success event is caught; it
        // is not removed here, so later success events from this injector also land in the list.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(EventManager.class).registerObserver(
                DetailsActivitySuccessEvent.class, new EventListener<DetailsActivitySuccessEvent>() {
                    public void onEvent(DetailsActivitySuccessEvent event) {
                        saved.add(event.getActivity());
                    }
                });
        ActivityModel activity = new ActivityModel();
        activity.setLat(50.06);
        activity.setLon(19.94);
        activity.setDiscipline("running");
        activity.setDescription("Evening run");
        activity.setLocationName("Blonia");
        activity.setTime(new TimeModel());
        activity.getTime().setDate(new TimeRange());
        // The date type goes to the server as given: "today" gives a current activity, while an
        // explicit past date, as the by-id test passes, gives one that is over.
        activity.getTime().getDate().setType(dateType);
        activity.getTime().setTime(new TimeRange());
        activity.getTime().getTime().setType("evening");
        DetailsEditClient client = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DetailsEditClient.class);
        // The client is authorized before the save; the saved model comes back through the success
        // event, not as a return value.
        client.authorize();
        client.request(activity, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !saved.isEmpty();
            }
        });
        // This is the server's copy, so it has the id that deep links, API calls and URLs in the
        // tests use.
        return saved.get(0);
    }

    /** Opens the details screen the way Find's list does, with the model as the extra. */
    public static DetailsActivity open(ActivityModel model) throws Exception {
        // The model goes in as the ACTIVITY_KEY extra, so the screen has it without a fetch; idle
        // then gives its background loading time.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                        .putExtra(DetailsActivity.ACTIVITY_KEY, model)).setup().get();
        idle();
        return details;
    }

    /** The options menu as the action bar would build it now. */
    public static MenuBuilder menu(DetailsActivity details) {
        // Each call builds a fresh menu for the current state; a menu built earlier keeps its old
        // items, so tests call this again after a change.
        MenuBuilder menu = new MenuBuilder(details);
        details.onCreateOptionsMenu(menu);
        details.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static void idle() throws Exception {
        // Polls through waitFor until 300 ms of wall-clock time have passed, for work that has no
        // condition to wait on.
        final long until = System.currentTimeMillis() + 300;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Polls the adapter count, since the lists are filled by requests that finish later.
     */
    private static void waitForCount(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
    }

    private void waitForText(final int id, final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(id));
            }
        });
    }

    /**
     * Selects the page, waits, then finds the fragment by the tag format FragmentPagerAdapter
     * gives its pages: "android:switcher:", the pager id and the position.
     */
    private ListFragment tab(int position) throws Exception {
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
        return (ListFragment) details.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Calls the activity's handler straight with the item, with no view click in between.
     */
    private void click(MenuBuilder menu, int id) {
        details.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void authorSeesTheDetailsSharesRepostsAndCancels() throws Exception {
        signUp("Ann", "ann@example.com");
        ActivityModel model = create("today");
        details = open(model);
        assertEquals("Running", text(R.id.discipline_text));
        assertEquals("Evening run", text(R.id.description_text));
        assertEquals("Blonia", text(R.id.location_name_text));
        assertEquals("Ann", text(R.id.author_button));
        assertTrue(text(R.id.time_text).length() > 0 && text(R.id.date_text).length() > 0);
        assertTrue(text(R.id.last_updated_text).startsWith("Last updated: "));
        // The status line stays hidden while the activity is neither canceled nor over.
        assertEquals(View.GONE, details.findViewById(R.id.status_text).getVisibility());

        MenuBuilder menu = menu(details);
        assertNull(menu.findItem(R.id.ic_like));
        // The share intent is read by reflection from ActionBarSherlock's ActivityChooserModel for
        // the default history file; its text must contain the activity's URL.
        Class<?> chooser = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = chooser.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = chooser.getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, details, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(model.getUrlString()));

        click(menu, R.id.ic_details_repost);
        Intent repost = shadowOf(details).getNextStartedActivity();
        assertEquals(EditDetailsActivity.class.getName(), repost.getComponent().getClassName());
        // Repost opens the editor as a new activity with a copy that has no id but the same
        // description.
        assertTrue(repost.getBooleanExtra(DetailsActivity.IS_NEW_ACTIVITY, false));
        ActivityModel copy = (ActivityModel) repost.getSerializableExtra(DetailsActivity.ACTIVITY_KEY);
        assertNull(copy.getId());
        assertEquals("Evening run", copy.getDescription());

        click(menu, R.id.ic_cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(R.id.status_text, "This activity has been canceled.");
        // Once canceled, the cancel item is no longer offered.
        assertNull(menu(details).findItem(R.id.ic_cancel));

        AuthSessionStore.clear(app); // the session ends while the screen is open
        // The menu is rebuilt from the current session, so with no user the like item is gone too.
        assertNull(menu(details).findItem(R.id.ic_like));
    }

    @Test
    public void otherUserEnrolsLikesAndOpensProfiles() throws Exception {
        UserModel ann = signUp("Ann", "ann@example.com");
        ActivityModel model = create("today");
        // Signing up the second user switches the session, so the screen opens for someone who is
        // not the author.
        UserModel bob = signUp("Bob", "bob@example.com");
        details = open(model);
        MenuBuilder menu = menu(details);
        assertNull(menu.findItem(R.id.ic_edit));
        assertNull(menu.findItem(R.id.ic_details_repost));
        // Another user gets like instead of edit and repost; the plain icon means not yet liked.
        assertEquals(R.drawable.ic_bajceps, shadowOf(menu.findItem(R.id.ic_like).getIcon()).getCreatedFromResId());

        // Page 2 holds the enrolled users.
        ListFragment enrolled = tab(2);
        details.findViewById(R.id.enroll_checkbox).performClick();
        // The count changes after the server answers; the list then holds the one enrolled user.
        waitForText(R.id.enrolled_count_text, "1");
        ListView list = enrolled.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // A row click opens that row's user, passed as a serialized USER_MODEL extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getId(), ((UserModel) profile.getSerializableExtra(UserActivity.USER_MODEL)).getId());
        // A second click unenrolls, emptying both the count and the list.
        details.findViewById(R.id.enroll_checkbox).performClick();
        waitForText(R.id.enrolled_count_text, "0");
        assertEquals(0, list.getAdapter().getCount());

        click(menu, R.id.ic_like);
        waitForText(R.id.liked_count_text, "1");
        // Rebuilt because the like icon is chosen when the menu is prepared; the filled icon marks
        // a like.
        menu = menu(details);
        assertEquals(R.drawable.ic_bajceps_filled, shadowOf(menu.findItem(R.id.ic_like).getIcon()).getCreatedFromResId());
        click(menu, R.id.ic_like);
        waitForText(R.id.liked_count_text, "0");

        details.findViewById(R.id.author_button).performClick();
        profile = shadowOf(details).getNextStartedActivity();
        assertEquals(ann.getId(), ((UserModel) profile.getSerializableExtra(UserActivity.USER_MODEL)).getId());
    }

    @Test
    public void openedByIdItIsFetchedFirstAndAFailedFetchCloses() throws Exception {
        signUp("Ann", "ann@example.com");
        // An explicit past date makes the activity over, which the fetched screen reports in its
        // status line.
        String id = create("2013-7-1").getId();
        ActivityController<DetailsActivity> fetched = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.STARTED_FROM_DEEP_LINKING_ACTIVITYID, id));
        details = fetched.setup().get();
        // The menu is built here while the model is still being fetched by id.
        menu(details);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.status_text) != null;
            }
        });
        waitForText(R.id.status_text, "This activity is over.");

        // An unknown id makes the fetch fail: the screen shows a toast and finishes itself.
        details = Robolectric.buildActivity(DetailsActivity.class, new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.STARTED_FROM_DEEP_LINKING_ACTIVITYID, "nope")).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing();
            }
        });
        assertEquals("The activity could not be fetched.", ShadowToast.getTextOfLatestToast());

        // The first screen is torn down before the session is cleared.
        fetched.pause().stop().destroy();
        AuthSessionStore.clear(app);
        // A screen finished in onResume is never made visible.
        details = Robolectric.buildActivity(DetailsActivity.class, new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.STARTED_FROM_DEEP_LINKING_ACTIVITYID, id)).create().start().resume().get();
        // With no session the screen does not fetch; it finishes and starts the welcome screen.
        assertTrue(details.isFinishing());
        assertEquals(TabbedWelcomeAuthAtivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        signUp("Cy", "cy@example.com");
        // Opened with neither a model nor an id, the author's button opens nothing.
        details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        details.findViewById(R.id.author_button).performClick();
        details.findViewById(R.id.details_avatar).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void facebookUserSharesTheActivityOnFacebook() throws Exception {
        // This user is logged in through Facebook, and the Facebook share button is shown for
        // them.
        logInWithFacebook();
        ActivityModel model = create("today");
        details = open(model);
        View share = details.findViewById(R.id.share_activity_fb_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FacebookStandIn.getPosts().size() == 1;
            }
        });
        // The posted link is the activity's URL from getUrlString.
        assertEquals(model.getUrlString(), FacebookStandIn.getPosts().get(0).getString("link"));
        // idle lets the result reach the screen, whose toast confirms the share.
        idle();
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());

        // Leaving before the post completes.
        ActivityController<DetailsActivity> left = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.ACTIVITY_KEY, model)).setup();
        left.get().findViewById(R.id.share_activity_fb_button).performClick();
        // The post still completes after the screen is destroyed; the last idle gives late
        // callbacks time to run with the screen gone.
        left.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FacebookStandIn.getPosts().size() == 2;
            }
        });
        idle();
    }

    @Test
    public void commentsArePostedListedRefreshedAndFailuresShown() throws Exception {
        UserModel ann = signUp("Ann", "ann@example.com");
        ActivityModel model = create("today");
        details = open(model);
        // Page 1 holds the comments; with none yet the empty-state text is shown.
        ListFragment comments = tab(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.no_comments_yet_textview).getVisibility() == View.VISIBLE;
            }
        });
        EditText field = (EditText) details.findViewById(R.id.comment_new_edit_text);
        View send = details.findViewById(R.id.comment_new_button);
        // The first click is made with an empty field; only the second, with text, posts a
        // comment, as the count of one shows.
        send.performClick();
        field.setText("See you there");
        send.performClick();
        waitForText(R.id.comments_count_text, "1");
        ListView list = comments.getListView();
        waitForCount(list, 1);
        // A first comment counts as enrolling, on the server too.
        assertTrue(new JSONObject(api("GET", "activities/" + model.getId(), ann, null)).getBoolean("enrolled"));
        // The field is emptied after a successful post.
        assertEquals("", field.getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.comment_item_author_text)).getText().toString());
        assertEquals("See you there", ((TextView) row.findViewById(R.id.comment_item_body_text)).getText().toString());

        // With the backend stopped, refreshing fails: the list is emptied and the connection toast
        // is shown.
        backend.stop();
        click(menu(details), R.id.ic_details_comments_refresh);
        waitForCount(list, 0);
        assertEquals("There is a problem with the internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
