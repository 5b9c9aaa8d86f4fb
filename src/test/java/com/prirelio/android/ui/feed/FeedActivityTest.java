/*
 * Robolectric tests of FeedActivity against the test backend. In the first, Bob enrolls in Me's
 * activity and then follows Me, so Me's feed shows those two notifications above a welcome row.
 * Opening the feed marks them read on the server, and taps, settings and home each start the
 * expected screen. In the second, the stored session points at a server that no longer exists, so
 * the fetch fails with a toast.
 */
package com.prirelio.android.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.MyPreferenceActivity;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.UserActivity;
import com.prirelio.android.ui.user.UserActivityTest;
import com.prirelio.backend.BackendServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedActivityTest extends BackendTestCase {

    /**
     * Asks the adapter for a fresh row (convertView null), so the text comes from binding alone
     * and not from a reused view.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsWhatOthersDidMarksItReadAndOpensDetailsOrProfile() throws Exception {
        UserModel bob = signUp("Bob", "bob@example.com");
        // Me is signed up last, and the feed is checked as Me's. The api calls name their user
        // explicitly.
        final UserModel me = signUp("Me", "me@example.com");
        String activityId = UserActivityTest.createActivity(me, "Evening run");
        api("POST", "activities/" + activityId + "/enroll", bob, null);
        api("POST", "users/" + me.getId() + "/follow", bob, null);

        FeedActivity a = Robolectric.buildActivity(FeedActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(android.R.id.list);
        // Waits for both conditions: the three rows are shown, and the server no longer reports an
        // unread notification for Me.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return list.getCount() == 3 && !api("GET", "notifications", me, null).contains("\"unread\":true");
            }
        });
        assertEquals(View.GONE, a.findViewById(R.id.no_my_activities_yet_textview).getVisibility());
        // Rows come newest first: the follow (position 0), then the enroll (position 1), then the
        // welcome row (position 2).
        assertEquals("Bob is now following you", text(list, 0, R.id.notification_item_snippet_text));
        // A follow concerns no activity, so its discipline slot shows "Prirelio" instead of a
        // sport.
        assertEquals("Prirelio", text(list, 0, R.id.notification_item_discipline_text));
        assertEquals("Bob joined your activity", text(list, 1, R.id.notification_item_snippet_text));
        assertEquals("Running", text(list, 1, R.id.notification_item_discipline_text));
        assertEquals(a.getString(R.string.notifications_welcome), text(list, 2, R.id.notification_item_snippet_text));
        // The welcome row drawn into a recycled activity row shows no discipline or date of it.
        View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.notification_item_discipline_text)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.notification_item_date_text)).getText().toString());

        // Tapping the enroll row opens the activity by its id. Tapping the follow row opens Bob's
        // profile from the UserModel extra.
        list.performItemClick(null, 1, 0);
        assertEquals(activityId, shadowOf(a).getNextStartedActivity().getStringExtra("startedFromDeepLinkingActivityId"));
        list.performItemClick(null, 0, 0);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(bob.getId(), ((UserModel) profile.getSerializableExtra(UserActivity.USER_MODEL)).getId());

        shadowOf(a).clickMenuItem(R.id.ic_settings);
        assertEquals(MyPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // android.R.id.home is the action bar's up button, which leads back to the Find screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(FindActivityActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedFetchShowsItsMessage() throws Exception {
        signUp("Me", "me@example.com");
        backend.stop(); // a new server does not know the stored session
        // A fresh server with a new base URL is published in the prirelio.backend property, so the
        // feed reaches a server that rejects the session stored by signUp.
        backend = BackendServer.start(0);
        System.setProperty("prirelio.backend", backend.getBaseUrl());

        final FeedActivity a = Robolectric.buildActivity(FeedActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(a.getString(R.string.cannot_retrieve_activities));
            }
        });
    }
}
