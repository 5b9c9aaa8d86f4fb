// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

/** Unchecked error raised by the stand-in Facebook classes. */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }

    public FacebookException(Throwable cause) {
        super(cause);
    }
}
