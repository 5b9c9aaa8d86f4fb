// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

/** The error part of a stand-in {@link Response}. */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{code=" + errorCode + ", type=" + errorType
                + ", message=" + errorMessage + "}";
    }
}
