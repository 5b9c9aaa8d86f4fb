// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

/** Reported when the user cancels a stand-in Facebook dialog. */
public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException() {
        super();
    }

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
