/*
 * Holds the backend and frontend base URLs, the header names shared by the API clients, and the
 * static helpers they use to build URLs, add the session header and fill form parameters.
 */
package com.prirelio.android.api;

import android.content.Context;

import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class PrirelioHttpConfig {

    /**
     * Only getFrontendUrl reads this flag; getAbsoluteUrl takes the backend from the
     * "prirelio.backend" system property, the production backend by default.
     */
    public static final boolean IS_PRODUCTION = true;

    public static final String DEV_FRONTEND_URL = "https://beta.frontend.example/";
    public static final String PRODUCTION_FRONTEND_URL = "https://app.frontend.example/";

    public static final String DEV_BACKEND_URL = "http://dev.backend.example/";
    public static final String PRODUCTION_BACKEND_URL = "https://api.backend.example/";

    public static final String STATIC_PRODUCTION_FRONTEND_URL = "http://static.frontend.example/frontend/images/fb-disciplines/";

    static final String CLIENT_HEADER = "X-Prirelio-Client";
    static final String CLIENT_HEADER_VALUE = "Android";
    static final String SESSION_HEADER = "X-Prirelio-Token";
    static final String TIMEZONE_HEADER = "X-Timezone";

    /**
     * Reads the stored user through AuthSessionStore. If there is none, the client is left
     * untouched, and false tells the caller that requests will go out without a session token.
     */
    public static boolean authorize(AsyncHttpClient client, Context context) {
        boolean authenticated = false;

        UserModel user = AuthSessionStore.getUser(context);

        if(user != null) {
            authenticated = true;
            client.addHeader(PrirelioHttpConfig.SESSION_HEADER, user.getAuthenticationToken());
        }

        return authenticated;
    }

    /**
     * The base URL ends in a slash, so relativeUrl must not start with one. With no backend system
     * property set, "activities/42" becomes the production backend URL followed by activities/42.
     */
    protected static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("prirelio.backend", PRODUCTION_BACKEND_URL) + relativeUrl;
    }

    public static String getFrontendUrl() {
        if (IS_PRODUCTION) {
            return PRODUCTION_FRONTEND_URL;
        } else {
            return DEV_FRONTEND_URL;
        }
    }

    /**
     * Null values are skipped rather than sent as the text "null". Other values go through
     * String.valueOf, so 5 becomes "5".
     */
    protected static void addParam(RequestParams params, String name, Object value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }
}
