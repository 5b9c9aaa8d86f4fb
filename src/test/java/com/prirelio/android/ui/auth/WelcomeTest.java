/*
 * Runs the welcome screen against the backend of BackendTestCase. Sign-up, log-in after a rejected
 * password, and the Facebook button each start Find and store the session in AuthSessionStore. A
 * user already logged in gets Find started with no click and the screen finished. A view intent
 * naming an activity or a user also starts the details or profile screen, with the id taken from
 * the path.
 */
package com.prirelio.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.UserActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The welcome screen's sign-up, log-in, Facebook log-in, and start of a logged-in user. */
public class WelcomeTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null Uri gives a view intent without data, the plain launch; a Uri makes it a deep link.
     */
    private TabbedWelcomeAuthAtivity welcome(Uri uri) {
        return Robolectric.buildActivity(TabbedWelcomeAuthAtivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /**
     * The id must name a TextView in the activity's current layout, or the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the target class name is compared; extras and flags are not checked here.
     */
    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void signUpOpensFind() throws Exception {
        TabbedWelcomeAuthAtivity activity = welcome(null);
        type(activity, R.id.register_name, "Ann");
        type(activity, R.id.register_email, "ann@example.com");
        type(activity, R.id.register_password, "secret");
        activity.findViewById(R.id.register_button).performClick();

        // The request runs in the background; waitForStarted gives the intent of the screen that
        // was started.
        assertStarts(FindActivityActivity.class, waitForStarted(activity));
        assertEquals("Ann", AuthSessionStore.getUser(app).getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsMessageThenRightOneOpensFind() throws Exception {
        signUp("Ann", "ann@example.com");
        final TabbedWelcomeAuthAtivity activity = welcome(null);
        type(activity, R.id.login_email, "ann@example.com");
        type(activity, R.id.login_password, "wrong");
        activity.findViewById(R.id.login_button).performClick();
        // The toast is the only sign that the failed request has finished, so any toast is awaited
        // before its text is checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.pass_or_email_incorrect_auth_error_msg), ShadowToast.getTextOfLatestToast());
        // A failed log-in starts nothing and keeps the screen open, so the same fields can be
        // tried again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Only the password changes; the e-mail typed before stays in its field.
        type(activity, R.id.login_password, "secret");
        activity.findViewById(R.id.login_button).performClick();
        assertStarts(FindActivityActivity.class, waitForStarted(activity));
        assertTrue(AuthSessionStore.isLoggedIn(app));
    }

    @Test
    public void facebookButtonLogsInThroughBackend() throws Exception {
        TabbedWelcomeAuthAtivity activity = welcome(null);
        activity.findViewById(R.id.login_facebook).performClick();

        assertStarts(FindActivityActivity.class, waitForStarted(activity));
        assertTrue(AuthSessionStore.getUser(app).isLoggedInViaFacebook());
    }

    @Test
    public void loggedInUserOpensOnFindAndLinksOpenOverIt() throws Exception {
        UserModel user = signUp("Ann", "ann@example.com");
        // Find stores the version on its first start.
        new SocialConfiguration(app).setLastUpdatedVersion();

        TabbedWelcomeAuthAtivity activity = welcome(null);
        // A logged-in user never sees the forms: Find is started during setup and the welcome
        // screen finishes.
        assertStarts(FindActivityActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // The most recent start comes first: details, then Find beneath it.
        activity = welcome(Uri.parse("https://app.frontend.example/activities/42"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertStarts(DetailsActivity.class, details);
        // The id is the path segment after "activities", passed on as a string extra.
        assertEquals("42", details.getStringExtra(DetailsActivity.STARTED_FROM_DEEP_LINKING_ACTIVITYID));
        assertStarts(FindActivityActivity.class, shadowOf(activity).getNextStartedActivity());

        // The link carries the signed-up user's own id, which must come back unchanged in the
        // profile extra.
        activity = welcome(Uri.parse("https://app.frontend.example/users/" + user.getId()));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertStarts(UserActivity.class, profile);
        assertEquals(user.getId(), profile.getStringExtra(UserActivity.STARTED_FROM_DEEP_LINKING_USERID));
        assertStarts(FindActivityActivity.class, shadowOf(activity).getNextStartedActivity());
    }
}
