/*
 * Creates or updates an activity on the server. request picks a POST to activities or a PUT to
 * activities/{id}, and both send a JSON body built from EditActivityQueryAdapter rather than from
 * the ActivityModel directly. One handler serves both calls: it decodes the returned activity into
 * DetailsActivitySuccessEvent, or fires DetailsActivityFailureEvent through the injected
 * EventManager. authorize puts the stored user's session token on the shared client.
 */
package com.prirelio.android.api;

import android.content.Context;
import android.util.Log;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.EditActivityQueryAdapter;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.details.events.DetailsActivityFailureEvent;
import com.prirelio.android.ui.details.events.DetailsActivitySuccessEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import roboguice.event.EventManager;

public class DetailsEditClient extends BaseHttpClient {

    private static final String TAG = "API_DETAILSEDIT_CLIENT";

    /**
     * Context injected here; the requests and authorize in this class use it.
     */
    @Inject Context context;
    @Inject
    protected EventManager eventManager;

    /**
     * Shared by create and update, so its "Create activity" log text also appears for updates. The
     * success event carries the activity as the server returned it, not the model that was sent.
     */
    class DetailsJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                    .create();

            ActivityModel activity = gson.fromJson(response.toString(), ActivityModel.class);
            eventManager.fire(new DetailsActivitySuccessEvent(activity));
            Log.d(TAG, "Create activity success " + response.toString());
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "Create activity failure " + response.toString());
            eventManager.fire(new DetailsActivityFailureEvent());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "Create activity failure");
            eventManager.fire(new DetailsActivityFailureEvent());
        }
    }

    /**
     * The body's shape is whatever EditActivityQueryAdapter exposes to Gson, with dates written by
     * the shared Date adapter. If UTF-8 encoding failed, this would return null and the request
     * would go out with no body.
     */
    private StringEntity serializeActivityModel(ActivityModel activityModel) {
        StringEntity entity = null;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                .create();

        EditActivityQueryAdapter query = new EditActivityQueryAdapter(activityModel);

        try {
            entity = new StringEntity(gson.toJson(query), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "UnsupportedEncodingException when serializing ActivityModel ");
        }

        return entity;
    }

    private void update(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_UPDATE_ACTIVITY");

        setHeaders();
        client.put(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId()),
                serializeActivityModel(activityModel),
                "application/json",
                new DetailsJsonHttpResponseHandler());
    }

    private void create(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_CREATE_ACTIVITY");

        setHeaders();
        client.post(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities"),
                serializeActivityModel(activityModel),
                "application/json",
                new DetailsJsonHttpResponseHandler());
    }

    /**
     * When isNewActivity is true, create runs and POSTs to activities with no id needed. When it
     * is false, update runs and needs activityModel.getId() to build activities/{id}.
     */
    public void request(ActivityModel activityModel, boolean isNewActivity) {
        if (isNewActivity) {
            create(activityModel);
        } else {
            update(activityModel);
        }
    }

    /**
     * Returns true only when a stored user exists, and in that case its token header has been
     * added to the client. A false result leaves the client without a session header.
     */
    @Override
    public boolean authorize() {
        return PrirelioHttpConfig.authorize(client, context);
    }


}
