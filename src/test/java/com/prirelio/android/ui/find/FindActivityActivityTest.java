/*
 * Robolectric tests of FindActivityActivity, which lists and maps nearby activities from the
 * backend. They cover: list filtering by favourite discipline and date, with the filters and map
 * position kept across a restart; navigation and reminder dialogs chosen by visit count; map
 * markers by activity status and their balloon; long press, zoom and drag refetches, my-location
 * and go-to-location through a shadowed geocoder; and the sliding menu's bookmarks and favourite
 * picker. logIn signs Ann up before each test, and the test seeds data through the API. start()
 * then builds the activity and counts fetches in requests, and later checks compare that count
 * against a value saved earlier.
 */
package com.prirelio.android.ui.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.MyPreferenceActivity;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.details.edit.EditDetailsActivity;
import com.prirelio.android.ui.feed.FeedActivity;
import com.prirelio.android.ui.find.map.ActivitiesOverlay;
import com.prirelio.android.ui.user.UserActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FindActivityActivityTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private UserModel user;
    /**
     * The controller from the latest start(), kept so a test can pause and stop it before building
     * the next one.
     */
    private ActivityController<FindActivityActivity> controller;
    private FindActivityActivity activity;
    /**
     * Read from a static field after each start, so it always refers to the map of the latest
     * activity.
     */
    private MapView map;
    /**
     * Counts fetch starts reported to the listener. It is never reset, so tests compare it with a
     * copy taken before the step under test.
     */
    private int requests;

    @Before
    public void logIn() throws Exception {
        user = signUp("Ann", "ann@example.com");
    }

    /**
     * Posts a new activity as Ann and returns its id from the response. The location array is
     * longitude first: create("running", 49.01, 19.01, ...) sends "location":[19.01,49.01]. date
     * is a type such as "today" or a date like "2020-01-01".
     */
    private String create(String discipline, double lat, double lon, String date) throws Exception {
        return new JSONObject(api("POST", "activities", user, "{\"discipline\":\"" + discipline + "\",\"description\":\"Meet\","
                + "\"location\":[" + lon + "," + lat + "],\"time\":{\"date\":{\"type\":\"" + date + "\"}}}")).getString("id");
    }

    private void start() {
        controller = Robolectric.buildActivity(FindActivityActivity.class).setup();
        activity = controller.get();
        map = FindActivityActivity.Exchanger.mMapView;
        // Each start() adds a new counting listener to the new activity's query manager, and every
        // fetch it begins adds one to requests.
        activity.addListenerToQueryManager(new ActivitiesUpdatedListener() {
            public void beforeFetchBegins() {
                requests++;
            }
        });
    }

    private void waitForCount(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can still be null before the first fetch completes, so it is checked
                // before its count.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    private Intent next(Class<?> expected) {
        // Consumes the next started Intent, so consecutive calls check consecutive navigations.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs work the click posted, such as closing the dialog or sending
        // a request.
        ShadowLooper.idleMainLooper();
    }

    private void type(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void touch(int action, int x, int y, long downTime) {
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState). Passing the same
        // downTime ties DOWN, MOVE and UP into one gesture.
        map.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every message that falls due, such as a
        // long-press check or a delayed fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActivityModel model(Intent intent) {
        return (ActivityModel) intent.getSerializableExtra("activityDetails");
    }

    @Test
    public void listShowsNearbyActivitiesOfTheFavouriteFollowsTheDateAndKeepsTheFilters() throws Exception {
        // Two activities lie near 49, 19 and one running activity lies at 52, 21, with running
        // stored as the favourite. The test expects just the running one at 49.01 in the list: the
        // cycling one differs in discipline, and the other lies farther off.
        create("running", 49.01, 19.01, "today");
        create("cycling", 49.02, 19.02, "today");
        create("running", 52, 21, "today");
        app.getSharedPreferences("QUERY_MANAGER_STORE", Context.MODE_PRIVATE).edit().putString("FAVOURITE_DISCIPLINE", "running").commit();
        start();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("listFragment")).getListView();
        waitForCount(list, 1);
        assertEquals("Running", activity.disciplineLabel.getText().toString());
        list.performItemClick(null, 0, 0);
        assertEquals(49.01, model(next(DetailsActivity.class)).getLat(), 1e-9);

        // Every activity was created for "today", so choosing tomorrow empties the list and shows
        // the empty-state text.
        activity.dateSpinner.setSelection(2); // tomorrow
        waitForCount(list, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_activities_yet_textview).getVisibility());

        activity.timeSpinner.setSelection(1);
        // GeoPoint takes microdegrees: 50060000 is 50.06°, the value checked after the restart.
        map.getController().setCenter(new GeoPoint(50060000, 19940000));
        map.getController().setZoom(15);
        // The first activity is stopped and a second one is built. The checks then show the date
        // and time choices, map centre and zoom were kept between them.
        controller.pause().stop();
        start();
        assertEquals(2, activity.dateSpinner.getSelectedItemPosition());
        assertEquals(1, activity.timeSpinner.getSelectedItemPosition());
        assertEquals(50.06, map.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
        assertEquals(15, map.getZoomLevel());
    }

    @Test
    public void navigationSettingsAndRemindersByVisitCount() throws Exception {
        // NUMBER_OF_APP_VISIT_MODULO_X selects the reminder: 3 shows the invite-friends dialog and
        // 5 the rating question.
        logInWithFacebook();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("NUMBER_OF_APP_VISIT_MODULO_X", 3).commit();
        start();
        assertEquals(activity.getString(R.string.invite_friends_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The getter defaults to true, so only a stored false passes. Answering no to inviting
        // turns the reminder off.
        assertFalse(prefs.getBoolean("REMIND_ME_ABOUT_INVITING_FRIENDS_KEY", true));

        // Navigation item 1 opens the user's page and item 2 the feed.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        next(UserActivity.class);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        next(FeedActivity.class);
        shadowOf(activity).clickMenuItem(R.id.ic_settings);
        next(MyPreferenceActivity.class);

        prefs.edit().putInt("NUMBER_OF_APP_VISIT_MODULO_X", 5).commit();
        start();
        assertEquals(activity.getString(R.string.rate_on_google_play_question),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEUTRAL);
        // The getter defaults to false, so the neutral answer must store true and keep the rating
        // reminder on.
        assertTrue(prefs.getBoolean("REMIND_ME_ABOUT_RATING_KEY", false));
    }

    @Test
    public void mapShowsMarkersByStatusAndTheBalloonOpensDetails() throws Exception {
        // One current activity, one dated in the past and one deleted. The checks expect marker
        // for the current one, marker_grey for the past one and marker_yellow for the deleted one,
        // listed in reverse order of creation.
        create("running", 49.01, 19.01, "today");
        create("tennis", 49.02, 19.02, "2020-01-01");
        api("DELETE", "activities/" + create("football", 49.03, 19.03, "today"), user, null);
        start();
        shadowOf(activity).clickMenuItem(R.id.ic_map);
        // Overlay 1 of the map holds the activity markers.
        final ActivitiesOverlay<?> markers = (ActivitiesOverlay<?>) map.getOverlays().get(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return markers.size() == 3;
            }
        });
        String[] expected = {"football marker_yellow", "tennis marker_grey", "running marker"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], markers.getItem(i).getTitle() + " " + activity.getResources()
                    .getResourceEntryName(shadowOf(markers.getItem(i).getMarker(0)).getCreatedFromResId()));
        }

        // Turns the running marker's position into screen pixels and taps there. The balloon then
        // appears as the map's first child, and tapping it opens details.
        android.graphics.Point at = map.getProjection().toPixels(markers.getItem(2).getPoint(), null);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at.x, at.y, down);
        touch(MotionEvent.ACTION_UP, at.x, at.y, down);
        View balloon = map.getChildAt(0);
        assertEquals("Running", ((TextView) balloon.findViewById(R.id.balloon_item_discipline)).getText().toString());
        balloon.performClick();
        assertEquals("running", model(next(DetailsActivity.class)).getDiscipline());
    }

    /** The platform geocoder's synchronous name lookup, which Robolectric's ShadowGeocoder leaves out. */
    @Implements(Geocoder.class)
    public static class NameGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            if (name.equals("Warsaw")) {
                found.add(new Address(Locale.US));
                found.get(0).setLatitude(52.23);
                found.get(0).setLongitude(21.01);
            }
            return found;
        }
    }

    @Test
    @Config(shadows = NameGeocoder.class)
    public void mapGesturesAndLocationItems() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.ic_map);
        ShadowLooper.idleMainLooper();
        // The press point is converted before touching, so it can be compared with the latitude
        // the editor receives.
        GeoPoint pressed = map.getProjection().fromPixels(100, 200);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, 200, down);
        // Holding for 1000 ms lets the long-press check fire before the finger lifts. Confirming
        // the dialog then opens the editor in creation mode.
        idle(1000);
        touch(MotionEvent.ACTION_UP, 100, 200, down);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent editor = next(EditDetailsActivity.class);
        assertTrue(editor.getBooleanExtra("isNewActivity", false));
        assertEquals(pressed.getLatitudeE6() / 1e6, model(editor).getLat(), 1e-6);

        int before = requests;
        // The test expects one fetch after the zoom change, within 600 ms of looper time.
        map.getController().setZoom(14);
        idle(600);
        assertEquals(before + 1, requests);
        down = SystemClock.uptimeMillis();
        // A drag from x 100 to 300 along y 400. The release alone is expected to trigger one more
        // fetch, with no idling after it.
        touch(MotionEvent.ACTION_DOWN, 100, 400, down);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, 200, 400, down);
        idle(10);
        touch(MotionEvent.ACTION_UP, 300, 400, down);
        assertEquals(before + 2, requests);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.06);
        fix.setLongitude(19.94);
        // The last known network fix is what the my-location item is expected to centre the map
        // on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(activity).clickMenuItem(R.id.ic_go_to_my_location);
        assertEquals(50.06, map.getMapCenter().getLatitudeE6() / 1e6, 1e-5);
        shadowOf(activity).clickMenuItem(R.id.ic_go_to_location);
        type("Warsaw");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 52230000 microdegrees is the 52.23 latitude NameGeocoder returns for "Warsaw".
                return map.getMapCenter().getLatitudeE6() == 52230000;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.ic_go_to_location);
        // "Nowhere" gets an empty list from NameGeocoder, which the screen reports with the
        // not-decoded toast.
        type("Nowhere");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.localization_not_decoded_message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private boolean menuShowing() {
        // isShown is true only when the view and all its ancestors are visible, so this reflects
        // whether the sliding menu is open.
        return activity.findViewById(R.id.menu_frame).isShown();
    }

    private void onBookmark(LeftSlidingMenuFragment menu, int action, final int position) {
        // Fakes a context menu item whose info points at a list position. The tests use id 1 to
        // delete a bookmark and id 0 to rename it.
        menu.onContextItemSelected(new RoboMenuItem(action) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    /** The bookmark rectangles the map draws now: its overlays draw no other path. */
    private int drawnBookmarks() {
        // A one-element array, because the anonymous Canvas can only capture effectively final
        // locals yet must update the count.
        final int[] paths = {0};
        // Draws the map into an off-screen bitmap, with drawPath overridden to count calls instead
        // of painting.
        map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            public void drawPath(Path path, Paint paint) {
                paths[0]++;
            }
        });
        return paths[0];
    }

    @Test
    public void slidingMenuPicksTheFavouriteAndManagesBookmarks() throws Exception {
        // The Park bookmark covers latitude 50 to 51 and longitude 19 to 20 for tennis. Its centre
        // latitude, (50 + 51) / 2 = 50.5, is checked after it is chosen.
        api("POST", "bookmarks", user, "{\"name\":\"Park\",\"disciplines\":[\"tennis\"],"
                + "\"rect\":{\"sw\":{\"lat\":50,\"lon\":19},\"ne\":{\"lat\":51,\"lon\":20}}}");
        start();
        LeftSlidingMenuFragment menu = (LeftSlidingMenuFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SLIDING_MENU_TAG");
        ListView bookmarks = menu.getListView();
        activity.disciplineLabel.performClick();
        assertTrue(menuShowing());
        waitForCount(bookmarks, 1);
        // With Park as the only bookmark, the test expects the bookmark button to start out
        // disabled.
        assertFalse(menu.bookmarkButton.isEnabled());

        int before = requests;
        // Choosing a bookmark closes the menu, moves the map, sets the discipline to Tennis and is
        // expected to start two fetches.
        bookmarks.performItemClick(null, 0, 0);
        assertFalse(menuShowing());
        assertEquals(50.5, map.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
        assertEquals("Tennis", activity.disciplineLabel.getText().toString());
        assertEquals(before + 2, requests);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(menuShowing());
        // A throwaway ListView holding the autocomplete's adapter serves as the click's parent. At
        // position 1 it makes cycling the favourite and starts one more fetch.
        ListView picker = new ListView(activity);
        picker.setAdapter(menu.disciplinesAutoComplete.getAdapter());
        menu.disciplinesAutoComplete.getOnItemClickListener().onItemClick(picker, null, 1, 1);
        assertEquals("cycling", activity.getInitialConfiguration().getFavouriteDiscipline());
        assertEquals("Cycling", activity.disciplineLabel.getText().toString());
        assertEquals(before + 3, requests);

        // Saving the current view adds a second bookmark, after which the button is enabled.
        menu.bookmarkButton.performClick();
        waitForCount(bookmarks, 2);
        assertTrue(menu.bookmarkButton.isEnabled());
        onBookmark(menu, 1, 0);
        // While the delete confirmation is open both rectangles are still drawn. After the delete
        // only one remains.
        assertEquals(2, drawnBookmarks());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForCount(bookmarks, 1);
        assertEquals(1, drawnBookmarks());
        onBookmark(menu, 0, 0);
        type("River");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("GET", "bookmarks", user, null).contains("\"River\"");
            }
        });
        String saved = api("GET", "bookmarks", user, null);
        // The saved list holds cycling and no longer holds Park, so the delete removed Park and
        // the rename went to the new cycling bookmark.
        assertTrue(saved, saved.contains("cycling") && !saved.contains("Park"));
    }
}
