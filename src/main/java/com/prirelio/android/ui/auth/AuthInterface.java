package com.prirelio.android.ui.auth;

/**
 * Implemented by the welcome screen; its tabs hand the typed credentials over through it.
 */
public interface AuthInterface {

    /**
     * The values are passed exactly as typed, untrimmed and possibly empty.
     */
    void registerPrirelioAccount(String name, String email, String password);

    void loginPrirelioAccount(String email, String password);
}
