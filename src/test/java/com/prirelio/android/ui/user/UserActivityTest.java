/*
 * Drives UserActivity under Robolectric against profiles and activities created through
 * BackendTestCase's api and signUp helpers. Pages are reached by selecting them in the ViewPager
 * and idling the main looper; the tests read page 0 as details, 1 as activities, 2 as following
 * and 3 as followers. One test follows and unfollows another user and checks the followers page,
 * the activity list, the Facebook link and Up. Another checks the own profile, including the
 * redirect to the welcome screen after the session is cleared. The last opens a deep-linked id
 * that cannot be fetched and expects an error toast for each part.
 */
package com.prirelio.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.TabbedWelcomeAuthAtivity;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.social.InviteFriendsActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UserActivityTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The description goes into the JSON text as is, so callers pass plain text without quotes or
     * backslashes; the created activity's id is read from the "id" field of the answer.
     */
    public static String createActivity(UserModel as, String description) throws Exception {
        String body = "{\"discipline\":\"running\",\"description\":\"" + description + "\",\"location\":[19.94,50.06]}";
        return new JsonParser().parse(api("POST", "activities", as, body)).getAsJsonObject().get("id").getAsString();
    }

    /**
     * setup runs create, start and resume; the controller is returned only after the activity
     * reports its full profile fetched, so callers see loaded data.
     */
    private ActivityController<UserActivity> open(UserModel user) throws Exception {
        final ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class,
                new Intent(app, UserActivity.class).putExtra(UserActivity.USER_MODEL, user)).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.get().isFullProfileFetched();
            }
        });
        return c;
    }

    /**
     * Selecting the page without smooth scrolling and idling makes the pager create its fragment
     * before the lookup by the adapter's tag.
     */
    private static Fragment tab(UserActivity a, int position) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static ListView list(UserActivity a, int position) {
        return ((ListFragment) tab(a, position)).getListView();
    }

    /**
     * Returns the intent the first row's click started, or null if none; Robolectric removes each
     * intent it returns, so later calls see the next one.
     */
    private static Intent tap(Activity a, ListView list) {
        list.performItemClick(null, 0, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Throws if nothing was started since the last intent was taken.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void waitChecked(final CheckBox box, final boolean checked) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.isChecked() == checked;
            }
        });
    }

    @Test
    public void anotherUsersProfileFollowsListsActivitiesAndOpensFacebook() throws Exception {
        UserModel other = new Gson().fromJson(api("POST", "users/facebook", null, "access_token=STANDIN-100000000000002-fb1"), UserModel.class);
        createActivity(other, "Morning run");
        createActivity(other, "Evening ride");
        UserModel me = signUp("Me", "me@example.com");
        UserActivity a = open(other).get();

        View details = tab(a, 0).getView();
        assertEquals(other.getName(), ((TextView) details.findViewById(R.id.username_text)).getText().toString());
        CheckBox follow = (CheckBox) details.findViewById(R.id.follow_checkbox);
        follow.performClick();
        waitChecked(follow, true);
        assertTrue(api("GET", "users/" + other.getId() + "/followers", me, null).contains(me.getId()));
        // After following, the followers page (3) shows the current user first.
        assertEquals(me.getId(), ((UserModel) list(a, 3).getItemAtPosition(0)).getId());

        // Page 0 is selected again and its checkbox looked up afresh instead of reusing the
        // earlier reference.
        follow = (CheckBox) tab(a, 0).getView().findViewById(R.id.follow_checkbox);
        follow.performClick();
        waitChecked(follow, false);
        // The followers answer is an empty JSON array once unfollowed.
        assertEquals("[]", api("GET", "users/" + other.getId() + "/followers", me, null));
        assertEquals(0, list(a, 3).getCount());

        ListView activities = list(a, 1);
        assertEquals(2, activities.getCount());
        Intent detailsIntent = tap(a, activities);
        // The activity created last comes first in the list.
        assertEquals("Evening ride", ((ActivityModel) detailsIntent.getSerializableExtra("activityDetails")).getDescription());

        shadowOf(a).clickMenuItem(R.id.go_to_facebook_profile);
        assertEquals("https://www.facebook.com/" + other.getFacebookId(), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(android.R.id.home);
        // On another user's profile Up finishes the activity, while on the own profile below it
        // starts FindActivityActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void ownProfileHasNoCheckboxAndInvitesFriendsUntilLoggedOut() throws Exception {
        UserModel other = signUp("Bob", "bob@example.com");
        UserModel me = signUp("Me", "me@example.com");
        // The follow is made through the api before opening, so the following page has one entry
        // to wait for.
        api("POST", "users/" + other.getId() + "/follow", me, null);
        ActivityController<UserActivity> c = open(me);
        final UserActivity a = c.get();

        assertEquals(View.GONE, tab(a, 0).getView().findViewById(R.id.follow_checkbox).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.getFollowing().length == 1;
            }
        });
        Intent profile = tap(a, list(a, 2));
        assertEquals(other.getId(), ((UserModel) profile.getSerializableExtra(UserActivity.USER_MODEL)).getId());
        tab(a, 2).getView().findViewById(R.id.proposition_button).performClick();
        // The intents are taken in order: invites first, then the screen Up starts.
        assertEquals(InviteFriendsActivity.class.getName(), next(a));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(FindActivityActivity.class.getName(), next(a));

        // The session is cleared while stopped, so the restart must notice it, start the welcome
        // screen and finish.
        c.pause().stop();
        AuthSessionStore.clear(app);
        c.restart().start().resume();
        assertEquals(TabbedWelcomeAuthAtivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedFetchOfALinkedProfileShowsItsMessageInEachTab() throws Exception {
        signUp("Me", "me@example.com");
        ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class)
                .putExtra(UserActivity.STARTED_FROM_DEEP_LINKING_USERID, "no-such-user")).setup();
        UserActivity a = c.get();
        // Selecting page 2 makes the pager create the pages around it before the fetch is
        // repeated.
        tab(a, 2);
        c.pause().resume(); // fetches again, now that every tab is there
        final String cannotRetrieveUsers = a.getString(R.string.cannot_retrieve_users);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(cannotRetrieveUsers);
            }
        });
        // showedToast looks at every toast shown, so these two only need to have appeared by the
        // time the users toast did.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.cannot_retrieve_activities)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.problem_with_internet_connection)));
    }
}
