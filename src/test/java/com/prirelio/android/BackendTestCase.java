package com.prirelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.FacebookStandIn;
import com.prirelio.android.api.AuthClient;
import com.prirelio.android.api.BaseHttpClient;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.AuthSessionStore;

import com.prirelio.backend.BackendServer;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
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
        client.setAccessible(true);
        client.set(null, new AsyncHttpClient());
        backend = BackendServer.start(0);
        System.setProperty("prirelio.backend", backend.getBaseUrl());
        FacebookStandIn.reset();
    }

    /**
     * Signs a new user up through the app's AuthClient; the user stays logged in.
     */
    protected static UserModel signUp(String name, String email) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AuthSessionStore.clear(app);
        new AuthClient().prirelioAccountRegistration(name, email, "secret", app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AuthSessionStore.isLoggedIn(app);
            }
        });
        return AuthSessionStore.getUser(app);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
