package com.prirelio.android.api;

import android.content.Context;

import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpClient;

import java.util.TimeZone;

/**
 * Base of the API clients. They share one AsyncHttpClient, so the token header added by any
 * client's authorize() is sent by all of them; requests are tied to the injected context, which
 * cancelRequests() cancels.
 */
public class BaseHttpClient {

    /**
     * Static: every client instance sends through this one object, so headers added once stay for
     * all of them.
     */
    protected static AsyncHttpClient client = new AsyncHttpClient();

    @Inject
    protected Context context;

    public void setHeaders() {
        client.addHeader(PrirelioHttpConfig.CLIENT_HEADER, PrirelioHttpConfig.CLIENT_HEADER_VALUE);
        // The timezone is read on each call, so a changed device timezone is picked up.
        client.addHeader(PrirelioHttpConfig.TIMEZONE_HEADER, TimeZone.getDefault().getID());
    }

    /**
     * False when no user is stored, and then no token header is added.
     */
    public boolean authorize() {
        setHeaders();
        return PrirelioHttpConfig.authorize(client, context);
    }

    public void cancelRequests() {
        cancelRequests(context);
    }

    public void cancelRequests(Context context) {
        // true lets requests already running be interrupted, not only queued ones.
        client.cancelRequests(context, true);
    }
}
