// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

/** HTTP verbs a stand-in {@link Request} can be made with. */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
