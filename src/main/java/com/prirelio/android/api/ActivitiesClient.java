/*
 * Runs activity searches against the "activities" endpoint and reports each stage to every
 * registered ActivitiesUpdatedListener, in the order they were added. A request first calls
 * beforeFetchBegins on all listeners. A JSON array reply is then parsed into ActivityModel objects
 * and handed to onActivitiesFetched. Both failure callbacks end in fireFailure. Searches are
 * tagged with a wrapper context created on first use, which lets cancelRequests() drop only
 * searches.
 */
package com.prirelio.android.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.find.ActivitiesUpdatedListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches activities and tells its listeners, not an event bus, how the search went.
 */
public class ActivitiesClient extends BaseHttpClient {

    private static final String TAG = "API_ACTIVITIES_CLIENT";

    private List<ActivitiesUpdatedListener> listeners = new ArrayList<ActivitiesUpdatedListener>();

    /**
     * The searches are tied to a context of their own, so cancelling a stale search leaves the other
     * clients' requests of the same screen alone.
     */
    private Context searchContext;

    /**
     * A listener already held is not added again.
     */
    public void addListener(ActivitiesUpdatedListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void requestActivities(RequestParams params) {
        Log.d(TAG, "API_CALL_GET_ACTIVITIES " + params);
        for (ActivitiesUpdatedListener listener : listeners) {
            listener.beforeFetchBegins();
        }
        // The wrapper is made once and kept, so every search from this client carries the same
        // tag. It wraps the injected context, which must be set before the first search.
        if (searchContext == null) {
            searchContext = new ContextWrapper(context);
        }
        // The wrapper is passed as the request's context, and that is what
        // cancelRequests(searchContext) matches on.
        client.get(searchContext, PrirelioHttpConfig.getAbsoluteUrl("activities"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                // Dates are parsed with the adapter that accepts offsets written with a colon,
                // such as +02:00, or a trailing Z.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                        .create();
                ActivityModel[] activities = gson.fromJson(response.toString(), ActivityModel[].class);
                for (ActivitiesUpdatedListener listener : listeners) {
                    listener.onActivitiesFetched(activities);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "activities failure " + response);
                fireFailure();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "activities failure");
                fireFailure();
            }
        });
    }

    @Override
    public void cancelRequests() {
        // Before the first search there is no wrapper, so there is nothing to cancel. Unlike the
        // base version, this never cancels by the injected context.
        if (searchContext != null) {
            cancelRequests(searchContext);
        }
    }

    private void fireFailure() {
        for (ActivitiesUpdatedListener listener : listeners) {
            listener.onActivitiesFetchedFailure();
        }
    }
}
