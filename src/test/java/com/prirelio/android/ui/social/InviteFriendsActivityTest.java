/*
 * Drives InviteFriendsActivity under Robolectric, with users made through BackendTestCase's
 * helpers and Facebook friends set up through FacebookStandIn. The test expects two suggested
 * users on the first pager tab and only the friend who has no app account on the second. It then
 * checks the toasts and recorded request from the invite dialog, and that a suggested user's
 * dialog either opens that profile or follows them.
 */
package com.prirelio.android.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.FacebookStandIn;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.SocialConfiguration;
import com.prirelio.android.ui.user.UserActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InviteFriendsActivityTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks the page up by the tag FragmentPagerAdapter gives it ("android:switcher:", pager id,
     * position); a page not yet created gives null and getListView then throws.
     */
    private static ListView tab(InviteFriendsActivity a, int position) {
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        return ((ListFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /**
     * The condition handed to waitFor holds once the list has exactly count rows.
     */
    private static void waitCount(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == count;
            }
        });
    }

    /**
     * The row click is expected to open an alert dialog; its given button is pressed, then the
     * main looper is idled so work the click posted runs before the caller checks.
     */
    private static void answer(ListView list, int position, int button) {
        list.performItemClick(null, position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followsSuggestedUsersAndInvitesFacebookFriendsNotOnTheApp() throws Exception {
        UserModel bob = signUp("Bob", "bob@example.com");
        UserModel carol = new Gson().fromJson(api("POST", "users/facebook", null, "access_token=STANDIN-100000000000001-carol"), UserModel.class);
        FacebookStandIn.addFriend(carol.getFacebookId(), carol.getName());
        // Carol has an app account and Dave does not, so the Facebook tab below should list only
        // Dave.
        FacebookStandIn.addFriend("900", "Dave");
        UserModel me = logInWithFacebook();

        InviteFriendsActivity a = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.refresh); // the first answers may come before the tabs are laid out
        ListView suggested = tab(a, 0);
        // Bob is expected at row 0 and Carol at row 1, which the answers at the end rely on.
        waitCount(suggested, 2);
        Button toggle = (Button) a.findViewById(R.id.fetch_all_fb_friends);
        toggle.performClick();
        assertEquals(a.getString(R.string.show_those_who_like_sport), toggle.getText().toString());
        ListView facebook = tab(a, 1);
        waitCount(facebook, 1);
        UserModel dave = (UserModel) facebook.getItemAtPosition(0);
        assertEquals("Dave", dave.getName());
        assertTrue(dave.getAvatar().contains("900"));

        facebook.performItemClick(null, 0, 0);
        ((WebDialog) ShadowDialog.getLatestDialog()).getSendButton().performClick();
        assertEquals(a.getString(R.string.request_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("900", FacebookStandIn.getSentRequests().get(0).getString("to"));
        // Sending an invite turns the reminder off; the default of true makes a missing key fail
        // this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(new SocialConfiguration(app).remindMeAboutInvitingFriendsKey, true));
        facebook.performItemClick(null, 0, 0);
        ((WebDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        assertEquals(a.getString(R.string.request_cancelled), ShadowToast.getTextOfLatestToast());

        // Neutral opens Carol's profile; positive follows Bob, who then leaves the suggestions, so
        // one row remains.
        answer(suggested, 1, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(carol.getId(), ((UserModel) shadowOf(a).getNextStartedActivity()
                .getSerializableExtra(UserActivity.USER_MODEL)).getId());
        answer(suggested, 0, AlertDialog.BUTTON_POSITIVE);
        waitCount(suggested, 1);
        assertTrue(api("GET", "users/" + me.getId() + "/following", me, null).contains(bob.getId()));
    }
}
