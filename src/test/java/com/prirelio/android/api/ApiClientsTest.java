/*
 * Checks the app's HTTP clients against a running test backend by calling them as the UI would and
 * recording what they report: auth outcomes through SessionEvents, other results as Roboguice
 * events or through an ActivitiesUpdatedListener. Outcomes go into lists in arrival order, and the
 * helpers poll those lists with waitFor because the clients answer asynchronously on the main
 * looper. Each test begins by signing a user up.
 */
package com.prirelio.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prirelio.android.BackendTestCase;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.BookmarkModel;
import com.prirelio.android.model.LatLon;
import com.prirelio.android.model.Rectangle;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.SessionEvents;
import com.prirelio.android.ui.details.events.DetailsActivitySuccessEvent;
import com.prirelio.android.ui.find.ActivitiesUpdatedListener;
import com.prirelio.android.ui.user.events.BookmarkCreatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkDeletedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkUpdatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarksReceivedSuccessEvent;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public class ApiClientsTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each observed event in arrival order; nextEvent reads only the newest.
     */
    private final List<Object> events = new ArrayList<Object>();
    /**
     * Records "ok" for a success or the error code for a failure, one entry per finished auth
     * call.
     */
    private final List<String> authOutcomes = new ArrayList<String>();

    @Before
    public void listen() {
        SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
            public void onAuthSucceed() {
                authOutcomes.add("ok");
            }

            public void onAuthFail(String error) {
                authOutcomes.add(error);
            }
        });
        EventManager eventManager = RoboGuice.getInjector(app).getInstance(EventManager.class);
        // Only these five event types are recorded; a result reported through any other type never
        // reaches events, and a wait for it would time out.
        for (Class<?> type : new Class<?>[] {BookmarkCreatedSuccessEvent.class, BookmarkUpdatedSuccessEvent.class,
                BookmarkDeletedSuccessEvent.class, BookmarksReceivedSuccessEvent.class, DetailsActivitySuccessEvent.class}) {
            eventManager.registerObserver(type, new EventListener<Object>() {
                public void onEvent(Object event) {
                    events.add(event);
                }
            });
        }
    }

    /**
     * outcomes is the running total expected after this call, not a count for this call alone, so
     * the fourth auth call in a test waits for size 4.
     */
    private void auth(Runnable call, final int outcomes) throws Exception {
        call.run();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return authOutcomes.size() == outcomes;
            }
        });
    }

    private <T> T nextEvent(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends as soon as the newest event has the wanted type, so two waits in a
                // row for the same type would return the old event at once; the tests put a
                // different event type between them.
                return !events.isEmpty() && type.isInstance(events.get(events.size() - 1));
            }
        });
        return type.cast(events.get(events.size() - 1));
    }

    /**
     * Waits for the first outcome, whether success or failure; the connection-error test relies on
     * a failure counting too.
     */
    private void signUp() throws Exception {
        auth(new Runnable() {
            public void run() {
                new AuthClient().prirelioAccountRegistration("Ann", "ann@example.com", "secret", app);
            }
        }, 1);
    }

    @Test
    public void authClientStoresTheUserAndReportsTheServersErrors() throws Exception {
        signUp();
        assertEquals("ok", authOutcomes.get(0));
        assertEquals("Ann", AuthSessionStore.getUser(app).getName());
        assertTrue(AuthSessionStore.isLoggedIn(app));

        // Signing up again with an e-mail already taken must end in the creation error.
        auth(new Runnable() {
            public void run() {
                new AuthClient().prirelioAccountRegistration("Ann", "ann@example.com", "other", app);
            }
        }, 2);
        assertEquals(SessionEvents.CREATION_ERROR_WHILE_PRIRELIO_REGISTARTION, authOutcomes.get(1));

        // A wrong password for an existing account must give the log-in error code.
        auth(new Runnable() {
            public void run() {
                new AuthClient().logInToPrirelioAccount("ann@example.com", "wrong", app);
            }
        }, 3);
        assertEquals(SessionEvents.AUTH_ERROR_WHILE_PRIRELIO_LOGIN, authOutcomes.get(2));

        // Clearing the store logs the app out locally, so only the next successful log-in sets
        // isLoggedIn again.
        AuthSessionStore.clear(app);
        assertFalse(AuthSessionStore.isLoggedIn(app));
        auth(new Runnable() {
            public void run() {
                new AuthClient().logInToPrirelioAccount("ann@example.com", "secret", app);
            }
        }, 4);
        assertEquals("ok", authOutcomes.get(3));
        assertTrue(AuthSessionStore.isLoggedIn(app));
    }

    @Test
    public void authClientReportsAConnectionErrorWhenNoServerAnswers() throws Exception {
        // With the backend stopped nothing answers, so sign-up must report CONNECTION_ERROR rather
        // than hang.
        backend.stop();
        signUp();
        assertEquals(SessionEvents.CONNECTION_ERROR, authOutcomes.get(0));
    }

    @Test
    public void activitiesClientFindsTheActivitiesAroundAPoint() throws Exception {
        signUp();
        ActivityModel activity = new ActivityModel();
        activity.setLat(50.06);
        activity.setLon(19.94);
        activity.setDiscipline("running");
        activity.setDescription("Evening run");
        TimeModel time = new TimeModel();
        TimeRange date = new TimeRange();
        date.setType("today");
        time.setDate(date);
        TimeRange hours = new TimeRange();
        hours.setType("evening");
        time.setTime(hours);
        activity.setTime(time);
        // Clients come from the Roboguice injector, as in the app, so their injected fields are
        // set.
        DetailsEditClient editClient = RoboGuice.getInjector(app).getInstance(DetailsEditClient.class);
        editClient.authorize();
        editClient.request(activity, true);
        // Waiting for the success event makes sure the activity exists before the searches run.
        nextEvent(DetailsActivitySuccessEvent.class);

        // Each fetch adds one array, so an answer's index equals the order of the searches.
        final List<ActivityModel[]> found = new ArrayList<ActivityModel[]>();
        ActivitiesClient client = RoboGuice.getInjector(app).getInstance(ActivitiesClient.class);
        client.addListener(new ActivitiesUpdatedListener() {
            @Override
            public void onActivitiesFetched(ActivityModel[] activities) {
                found.add(activities);
            }
        });
        client.authorize();
        // The run at 50.06, 19.94 is 0.06 and 0.04 from this point and is found.
        search(client, found, "50.0", "19.9", "running");
        assertEquals(1, found.get(0).length);
        assertEquals("Evening run", found.get(0)[0].getDescription());
        assertEquals("Ann", found.get(0)[0].getAuthor().getName());
        // Same place with another discipline: the discipline filter alone empties the result.
        search(client, found, "50.0", "19.9", "cycling");
        assertEquals(0, found.get(1).length);
        // This point is more than 2 degrees of latitude from the run, so nothing is found.
        search(client, found, "52.2", "21.0", "running");
        assertEquals(0, found.get(2).length);
    }

    private void search(ActivitiesClient client, final List<ActivityModel[]> found, String lat, String lon,
            String discipline) throws Exception {
        // Counting answers before the request makes the wait end on this search's answer, not an
        // earlier one.
        final int before = found.size();
        RequestParams params = new RequestParams();
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("delta", "0.5");
        params.put("discipline", discipline);
        client.requestActivities(params);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found.size() > before;
            }
        });
    }

    @Test
    public void bookmarkClientCreatesListsRenamesAndDeletes() throws Exception {
        signUp();
        BookmarkClient client = RoboGuice.getInjector(app).getInstance(BookmarkClient.class);
        client.authorize();
        BookmarkModel bookmark = new BookmarkModel();
        bookmark.setName("Park");
        bookmark.setDisciplines(new String[] {"running"});
        Rectangle rect = new Rectangle();
        LatLon sw = new LatLon();
        sw.setLat(50);
        sw.setLon(19);
        LatLon ne = new LatLon();
        ne.setLat(51);
        ne.setLon(20);
        rect.setSw(sw);
        rect.setNe(ne);
        bookmark.setRect(rect);
        client.createBookmark(bookmark);
        // The returned copy is used from here on because it carries the id that the delete check
        // below compares.
        BookmarkModel saved = nextEvent(BookmarkCreatedSuccessEvent.class).getBookmarkModel();
        assertEquals("Park", saved.getName());

        saved.setName("Big park");
        // The rename must show in the list fetched afterwards.
        client.updateBookmark(saved);
        nextEvent(BookmarkUpdatedSuccessEvent.class);
        client.getBookamrks();
        BookmarkModel[] listed = nextEvent(BookmarksReceivedSuccessEvent.class).getBookmarks();
        assertEquals(1, listed.length);
        assertEquals("Big park", listed[0].getName());
        // The center comes from the corners: (50 + 51) / 2 = 50.5 latitude.
        assertEquals(50.5, listed[0].getRect().getCenter().getLat(), 1e-9);

        client.deleteBookamrk(saved);
        // The deleted event must return the bookmark with the same id as the one sent.
        assertEquals(saved.getId(), nextEvent(BookmarkDeletedSuccessEvent.class).getBookmarkModel().getId());
        client.getBookamrks();
        // After the delete, the user's list is empty again.
        assertEquals(0, nextEvent(BookmarksReceivedSuccessEvent.class).getBookmarks().length);
    }
}
