package com.prirelio.android.ui;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

/**
 * Base of the screens that talk to Facebook: holds the active Facebook session, which the
 * subclass's session callback keeps up to date through onSessionStateChange.
 */
public class BaseFbActivity extends RoboSherlockFragmentActivity {

    protected Session session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null while no Facebook session is active; onSessionStateChange replaces it later.
        session = Session.getActiveSession();
    }

    /**
     * A subclass overriding this must call it, or the session field stops following the callback.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        this.session = session;
    }
}
