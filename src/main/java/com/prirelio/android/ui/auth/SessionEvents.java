package com.prirelio.android.ui.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered auth listeners how a sign-up or log-in ended. The error codes are the ones
 * the server answers with, plus CONNECTION_ERROR when no answer came.
 */
public class SessionEvents {

    public static final String CREATION_ERROR_WHILE_PRIRELIO_REGISTARTION = "creation_error";
    public static final String AUTH_ERROR_WHILE_PRIRELIO_LOGIN = "auth_error";
    public static final String CONNECTION_ERROR = "connection_error";

    /**
     * Static, so a listener stays registered for the life of the process until removed.
     */
    private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    /**
     * Adding the same listener twice makes it hear every outcome twice.
     */
    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        authListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        // Iterating over a copy lets a listener add or remove listeners from its callback without
        // a ConcurrentModificationException.
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthFail(error);
        }
    }
}
