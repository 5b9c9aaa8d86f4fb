/*
 * Drives the app's GCM service against the test backend. Opening Find leads to a registration
 * whose id lands in the backend store, and a received push intent becomes a notification whose
 * content intent opens the matching screen. Robolectric only records started services, so the
 * tests run them by hand, and waitFor polls the store because the HTTP calls are asynchronous.
 */
package com.prirelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prirelio.android.api.GCMClient;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.MyPreferenceActivity;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.feed.FeedActivity;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.UserActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The registration id reaches the backend; a push message becomes a notification. */
public class GCMIntentServiceTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: run the service intents the app started. */
    private void runStartedServices() {
        Intent intent;
        // Runs queued service intents in order until getNextStartedService returns null.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        }
    }

    private Map<String, String> waitForIds(final String userId, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for exactly count ids, so it also waits for removals, as with count 0.
                return backend.getStore().gcmIds(userId).size() == count;
            }
        });
        return backend.getStore().gcmIds(userId);
    }

    @Test
    public void findRegistersRechecksAndPushOffUnregisters() throws Exception {
        UserModel user = signUp("Ann", "ann@example.com");
        // setup runs create through resume; registration itself waits for the service intent that
        // Find starts.
        Robolectric.buildActivity(FindActivityActivity.class).setup();
        runStartedServices();
        // The map's values are the versions sent with each id; with a single id, its value is read
        // directly.
        assertEquals("20", waitForIds(user.getId(), 1).values().iterator().next());

        // The id as an older app version registered it (the backend drops an id posted with another
        // version, so it takes two posts): the next check fails and a new id is registered.
        String oldId = GCMRegistrar.getRegistrationId(app);
        GCMClient gcmClient = new GCMClient(app);
        gcmClient.authorize();
        gcmClient.register(oldId, 19);
        waitForIds(user.getId(), 0);
        gcmClient.register(oldId, 19);
        assertEquals("19", waitForIds(user.getId(), 1).get(oldId));
        Robolectric.buildActivity(FindActivityActivity.class).setup();
        // This second Find start must find the stored id stale and start a service; waiting for
        // that start keeps the queue from being drained too early.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        runStartedServices();
        Map<String, String> ids = waitForIds(user.getId(), 1);
        assertEquals("20", ids.get(GCMRegistrar.getRegistrationId(app)));
        // The new registration replaces the old id rather than adding to it.
        assertFalse(ids.containsKey(oldId));

        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        // The click toggles list item 0, which the test takes to be the push checkbox; switching
        // it off calls GCMRegistrar.unregister, whose service intent runs next.
        settings.getListView().performItemClick(null, 0, 0);
        runStartedServices();
        // Zero ids shows the unregistration reached the backend.
        waitForIds(user.getId(), 0);
    }

    private Notification push(String action, String activityId) {
        // Builds the intent GCM would deliver, with the message fields as string extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("action", action);
        message.putExtra("user_name", "Bob");
        message.putExtra("user_id", "7");
        message.putExtra("owner_id", "7");
        message.putExtra("activity_id", activityId);
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call reads the notification at index 0 of those posted so far.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Intent opened(Notification notification) {
        // The PendingIntent's saved intent is what tapping the notification would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesBecomeNotificationsOpeningTheirScreen() throws Exception {
        signUp("Ann", "ann@example.com");

        Notification notification = push("commented", "42");
        assertEquals("Bob commented on an activity you joined", shadowOf(notification).getContentText());
        // A comment push opens the details screen for the activity id sent in the message.
        assertEquals(DetailsActivity.class.getName(), opened(notification).getComponent().getClassName());
        assertEquals("42", opened(notification).getStringExtra(DetailsActivity.STARTED_FROM_DEEP_LINKING_ACTIVITYID));

        notification = push("followed", null);
        assertEquals("Bob is now following you", shadowOf(notification).getContentText());
        // A follow push carries the follower's user id to the profile screen.
        assertEquals("7", opened(notification).getStringExtra(UserActivity.STARTED_FROM_DEEP_LINKING_USERID));

        notification = push("welcome", null);
        // A welcome push opens the feed screen.
        assertEquals(FeedActivity.class.getName(), opened(notification).getComponent().getClassName());
    }
}
