// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
// Keeps one active session in memory; nothing talks to Facebook. Sessions are opened by the
// stand-in LoginButton or by FacebookStandIn.logIn. Meant for the main thread only.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in Facebook session: a state, an access token, an expiry date and granted permissions.
 * Each state change is posted to the main looper; when it runs, if it is still the active session,
 * every resumed {@link UiLifecycleHelper}'s callback gets it.
 */
public class Session {

    /** Told about state changes of a session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Asks an open session for more permissions; the stand-in grants them. */
    public static final class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = copy(permissions);
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = copy(permissions);
        }
    }

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    /** This device's one Facebook user id; every token carries it. */
    private static final long USER_ID = 100000000000000L + (long) (Math.random() * 900000000000000L);

    private static Session activeSession;
    private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private List<String> permissions = new ArrayList<String>();

    /**
     * The context is ignored here; the SDK's constructor reads the app id from the manifest and
     * fails without one.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * The previous active session is left as it is; the SDK's setActiveSession closes it.
     */
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate == null ? null : new Date(expirationDate.getTime());
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /** Forgets the token and permissions and moves to CLOSED. */
    public void closeAndClearTokenInformation() {
        // A session still CREATED or OPENING ends CLOSED here, where the SDK uses
        // CLOSED_LOGIN_FAILED. No token cache or cookies are cleared either.
        accessToken = null;
        expirationDate = null;
        permissions = new ArrayList<String>();
        if (!state.isClosed()) {
            changeState(SessionState.CLOSED);
        }
    }

    /**
     * Grants the asked permissions at once (new token, same expiry) and moves to
     * OPENED_TOKEN_UPDATED. Like the SDK, only an open session may ask.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!state.isOpened()) {
            throw new UnsupportedOperationException(
                    "Session (stand-in): new permissions can only be requested on an open session");
        }
        if (request != null) {
            for (String permission : request.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
        accessToken = newToken();
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** Opens this new session: OPENING, then OPENED with a generated token valid for 60 days. */
    void open(List<String> grantedPermissions) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException(
                    "Session (stand-in): only a newly created session can be opened");
        }
        changeState(SessionState.OPENING);
        accessToken = newToken();
        expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        permissions = copy(grantedPermissions);
        changeState(SessionState.OPENED);
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        if (callback != null && !activeSessionCallbacks.contains(callback)) {
            activeSessionCallbacks.add(callback);
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        activeSessionCallbacks.remove(callback);
    }

    static void resetAll() {
        activeSession = null;
        activeSessionCallbacks.clear();
    }

    private void changeState(final SessionState newState) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (activeSession == Session.this) {
                    for (StatusCallback callback : new ArrayList<StatusCallback>(activeSessionCallbacks)) {
                        callback.call(Session.this, newState, null);
                    }
                }
            }
        });
    }

    private static String newToken() {
        return "STANDIN-" + USER_ID + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    private static List<String> copy(List<String> list) {
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    @Override
    public String toString() {
        return "Session{state=" + state + ", permissions=" + permissions + "}";
    }
}
