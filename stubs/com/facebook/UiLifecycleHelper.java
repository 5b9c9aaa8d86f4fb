// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes the host's lifecycle calls. Between onResume and onPause (or onDestroy) its callback is
 * told of every state change of the active {@link Session}.
 */
public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        this.callback = callback;
    }

    /**
     * Empty here; the SDK's onCreate creates and sets an active session when there is none.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        Session.addActiveSessionCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session.removeActiveSessionCallback(callback);
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session.removeActiveSessionCallback(callback);
    }
}
