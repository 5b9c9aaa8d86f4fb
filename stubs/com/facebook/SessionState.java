// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
// Written from this app's calls so it can build and run without the SDK.
package com.facebook;

/** The states a stand-in {@link Session} passes through. */
public enum SessionState {
    /**
     * The SDK also has CREATED_TOKEN_LOADED, which is missing here.
     */
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
