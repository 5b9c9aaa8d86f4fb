/*
 * Fetches the notification feed and marks notifications as read, using the client and context
 * inherited from BaseHttpClient. The GET reply, a JSON array, is decoded into NotificationModel[]
 * and fired as FeedSuccessEvent. Either failure overload fires FeedFailureEvent instead.
 */
package com.prirelio.android.api;

import android.util.Log;

import com.prirelio.android.model.NotificationModel;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.feed.events.FeedFailureEvent;
import com.prirelio.android.ui.feed.events.FeedSuccessEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.event.EventManager;

public class NotificationsClient extends BaseHttpClient {

    private static final String TAG = "API_NOTIFICATIONS_CLIENT";

    @Inject protected EventManager eventManager;

    public void requestNotifications() {

        Log.d(TAG, "API_CALL_FOR_NOTIFICATIONS");

        setHeaders();
        client.get(
                context,
                PrirelioHttpConfig.getAbsoluteUrl("notifications"),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONArray response) {

                        // Dates in each notification are read by the shared Date adapter. An empty
                        // array yields a zero-length list, which still fires FeedSuccessEvent.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                                .create();

                        NotificationModel[] list = gson.fromJson(response.toString(), NotificationModel[].class);
                        eventManager.fire(new FeedSuccessEvent(list));

                        Log.d(TAG, "Got array of notifications: " + list.length);
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONObject response) {
                        Log.d(TAG, response.toString());
                        eventManager.fire(new FeedFailureEvent());
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.d(TAG, throwable.toString());
                        eventManager.fire(new FeedFailureEvent());
                    }
                }
        );
    }

    /**
     * POSTs with a null body to the same notifications path that the feed GETs; only the verb
     * differs. The handler overrides nothing, so the reply and any failure are ignored.
     */
    public void markAsRead() {

        setHeaders();

        Log.d(TAG, "API_CALL_MARK_NOTIFICATIONS_AS_READ");

        client.post(context,
                PrirelioHttpConfig.getAbsoluteUrl("notifications"),
                null,
                "application/json",
                new JsonHttpResponseHandler() {
                });
    }
}
