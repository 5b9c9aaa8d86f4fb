/*
 * Drives the settings screen against the backend of BackendTestCase. A push toggle is stored in
 * SettingsConfiguration at once, while the all-e-mails toggle is saved to the server, confirmed by
 * a toast and seen cleared on every e-mail flag after reopening. The log-out test signs in from
 * the welcome screen, logs out from settings, and checks that the welcome screen log-out starts
 * brings back the same account and starts Find only once.
 */
package com.prirelio.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.ui.find.FindActivityActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** Push on/off, the e-mail flags kept on the server, and log out. */
public class SettingsTest extends BackendTestCase {

    // Positions in the settings list: push, e-mail category, all e-mails, ..., log out.
    private static final int PUSH = 0, ALL_EMAILS = 2, LOG_OUT = 7;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity and polls until its settings field is non-null, so clicks and checks run
     * only after the settings are there.
     */
    private MyPreferenceActivity openSettings() throws Exception {
        final MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.settings != null;
            }
        });
        return activity;
    }

    /**
     * The key must name a CheckBoxPreference; any other preference fails the cast, and a missing
     * key fails with NullPointerException.
     */
    private static boolean checked(MyPreferenceActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    @Test
    public void pushSwitchAndEmailFlagsAreSavedAndFetchedAgain() throws Exception {
        signUp("Ann", "ann@example.com");
        SettingsConfiguration settingsConfiguration = RoboGuice.getInjector(app).getInstance(SettingsConfiguration.class);
        MyPreferenceActivity activity = openSettings();
        assertTrue(settingsConfiguration.getReceivePushNotifications());
        assertTrue(checked(activity, "email_notifications_all"));

        activity.getListView().performItemClick(null, PUSH, 0);
        // The push flag is written synchronously, so no wait is needed, unlike the e-mail flag
        // below.
        assertFalse(settingsConfiguration.getReceivePushNotifications());

        activity.getListView().performItemClick(null, ALL_EMAILS, 0);
        // The e-mail change is sent to the server in the background; the saved toast marks that
        // the request has finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.settings_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // A fresh screen reads the flags again, so finding all five unchecked shows that clearing
        // the all-e-mails flag cleared each single flag as well.
        activity = openSettings();
        for (String key : new String[] {"email_notifications_all", "email_notifications", "email_notifications_followed",
                "email_notifications_bookmarks", "email_notifications_friend_joined"}) {
            assertFalse(key, checked(activity, key));
        }
    }

    @Test
    public void logOutReturnsToWelcomeWhereFacebookLogsTheSameUserInAndOpensFindOnce() throws Exception {
        ActivityController<TabbedWelcomeAuthAtivity> welcome = Robolectric.buildActivity(TabbedWelcomeAuthAtivity.class).setup();
        welcome.get().findViewById(R.id.login_facebook).performClick();
        waitForStarted(welcome.get());
        // Kept so the second Facebook log-in can be checked to restore this same account.
        String userId = AuthSessionStore.getUser(app).getId();
        // The finished welcome screen is destroyed, the host's part.
        welcome.destroy();

        MyPreferenceActivity activity = openSettings();
        activity.getListView().performItemClick(null, LOG_OUT, 0);
        // Log-out clears the session at once, starts the welcome screen and finishes the settings
        // screen.
        assertFalse(AuthSessionStore.isLoggedIn(app));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabbedWelcomeAuthAtivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The new welcome screen is built from the exact intent that log-out started.
        TabbedWelcomeAuthAtivity again = Robolectric.buildActivity(TabbedWelcomeAuthAtivity.class, started).setup().get();
        again.findViewById(R.id.login_facebook).performClick();
        assertEquals(FindActivityActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
        // After Find no further start is queued, so Find was opened once.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(userId, AuthSessionStore.getUser(app).getId());
    }
}
