package com.prirelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.prirelio.android.api.AuthClient;
import com.prirelio.android.api.BaseHttpClient;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.AuthSessionStore;

import com.prirelio.backend.BackendServer;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in on 127.0.0.1 for each test and points the app at it; loopj answers
 * arrive on the main looper, which waitFor idles until the condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The app's clients share one static AsyncHttpClient for the life of the process; each test
        // gets a fresh one, so connections held by an earlier test's cancelled requests can't stall it.
        Field client = BaseHttpClient.class.getDeclaredField("client");
        // The field is private and static, so it is opened up and set on null.
        client.setAccessible(true);
        client.set(null, new AsyncHttpClient());
        // Port 0 takes any free port; the chosen address is read back through getBaseUrl.
        backend = BackendServer.start(0);
        // api builds its request URLs from this property as well.
        System.setProperty("prirelio.backend", backend.getBaseUrl());
        // Clears the Facebook state left by the previous test.
        FacebookStandIn.reset();
    }

    /**
     * Signs a new user up through the app's AuthClient; the user stays logged in.
     */
    protected static UserModel signUp(String name, String email) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so waitForLogIn waits for this sign-up's user and not one left behind.
        AuthSessionStore.clear(app);
        new AuthClient().prirelioAccountRegistration(name, email, "secret", app);
        return waitForLogIn(app);
    }

    /**
     * Opens a stand-in Facebook session and logs in with it through the app's AuthClient.
     */
    protected static UserModel logInWithFacebook() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AuthSessionStore.clear(app);
        Session session = FacebookStandIn.logIn(app);
        // The expiry is passed as milliseconds since the epoch.
        new AuthClient().facebookAuth(session.getExpirationDate().getTime(), session.getAccessToken(), app);
        return waitForLogIn(app);
    }

    private static UserModel waitForLogIn(final Application app) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AuthSessionStore.isLoggedIn(app);
            }
        });
        return AuthSessionStore.getUser(app);
    }

    /** Waits for the next activity start and answers its intent. */
    protected static Intent waitForStarted(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only peeked here, so the intent is taken off the queue once, after it has
                // appeared.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls the backend stand-in's HTTP API as the given user. */
    protected static String api(String method, String path, UserModel as, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("prirelio.backend") + path).openConnection();
        c.setRequestMethod(method);
        // With no user the request is sent without a token.
        if (as != null) c.setRequestProperty("X-Prirelio-Token", as.getAuthenticationToken());
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes next read the whole body; an empty body throws
        // NoSuchElementException, and an error status throws IOException from getInputStream.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds from the first check, after which the test fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Answers posted to the main looper only run when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the HTTP threads time between checks.
            Thread.sleep(20);
        }
    }
}
