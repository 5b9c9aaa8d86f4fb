/*
 * Sends the activity-detail requests: fetch one activity, enroll or disenroll, like or dislike,
 * delete, list comments and post a comment. It uses the client and context inherited from
 * BaseHttpClient, and results arrive later as events on the injected EventManager, not as return
 * values. Each public method runs setHeaders, builds a URL under activities/{id} and passes in a
 * fresh handler. Successful enroll, like and delete replies all become ActivityModelUpdatedEvent,
 * while fetch, comments and new-comment have their own success and failure events.
 */
package com.prirelio.android.api;

import android.util.Log;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.CommentModel;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.details.events.ActivityModelUpdatedEvent;
import com.prirelio.android.ui.details.events.CommentsReceivedFailureEvent;
import com.prirelio.android.ui.details.events.CommentsReceivedSuccessEvent;
import com.prirelio.android.ui.details.events.FetchDetailsActivityFailureEvent;
import com.prirelio.android.ui.details.events.FetchDetailsActivitySuccessEvent;
import com.prirelio.android.ui.details.events.NewCommentFailureEvent;
import com.prirelio.android.ui.details.events.NewCommentSuccessEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.event.EventManager;

public class DetailsClient extends BaseHttpClient {

    private static final String TAG = "API_ENROLLING_CLIENT";

    /**
     * Injected by RoboGuice; every outcome event fired by the handlers below goes through it.
     */
    @Inject protected EventManager eventManager;

    /**
     * Handles the single-activity GET. A JSON object body becomes an ActivityModel in
     * FetchDetailsActivitySuccessEvent, and both failure overloads fire
     * FetchDetailsActivityFailureEvent, so observers hear about errors whether or not the error
     * reply has a JSON body.
     */
    class FetchActivityJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            // A new Gson is built for each response with the project's Date adapter registered, so
            // the activity's Date fields are read by that adapter rather than by Gson's default
            // date handling.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                    .create();

            ActivityModel activityModel = gson.fromJson(response.toString(), ActivityModel.class);
            Log.d(TAG, "single activity fetch success " + response.toString());
            eventManager.fire(new FetchDetailsActivitySuccessEvent(activityModel));
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "single activity fetch failure " + response.toString());
            eventManager.fire(new FetchDetailsActivityFailureEvent());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "single activity fetch failure");
            eventManager.fire(new FetchDetailsActivityFailureEvent());
        }
    }

    /**
     * Serves both like (POST) and dislike (DELETE). The server's reply is decoded as the updated
     * activity and fired as ActivityModelUpdatedEvent. Failures are only logged, and no event is
     * fired for them.
     */
    class LikeJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, "Liking/Disliking success " + response.toString());
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                    .create();

            ActivityModel activityModel = gson.fromJson(response.toString(), ActivityModel.class);
            eventManager.fire(new ActivityModelUpdatedEvent(activityModel));
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "liking failure " + response.toString());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "liking failure");
        }
    }

    /**
     * Shared by enroll and disenroll. Like the like handler, it turns the returned activity into
     * ActivityModelUpdatedEvent and only logs failures.
     */
    class EnrollJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, "enrolling success " + response.toString());
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                    .create();


            ActivityModel activityModel = gson.fromJson(response.toString(), ActivityModel.class);
            eventManager.fire(new ActivityModelUpdatedEvent(activityModel));
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "enrolling failure " + response.toString());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "enrolling failure");
        }
    }

    /**
     * Handles the DELETE of a whole activity. The reply body is still decoded as an ActivityModel
     * and fired as ActivityModelUpdatedEvent, and failures are only logged.
     */
    class DeleteJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, "deleting success " + response.toString());
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                    .create();

            ActivityModel activityModel = gson.fromJson(response.toString(), ActivityModel.class);
            eventManager.fire(new ActivityModelUpdatedEvent(activityModel));
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "deleting failure " + response.toString());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "deleting failure" + throwable.getMessage());
        }
    }

    /**
     * Only the JSONArray success overload is overridden here, so the comment list must come back
     * as a top-level array. It is decoded into CommentModel[] and fired in
     * CommentsReceivedSuccessEvent.
     */
    class CommentsJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONArray response) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                    .create();

            CommentModel[] comments = gson.fromJson(response.toString(), CommentModel[].class);
            eventManager.fire(new CommentsReceivedSuccessEvent(comments));
            Log.d(TAG, "commnets success " + response.toString());
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "commnets failure " + response.toString());
            eventManager.fire(new CommentsReceivedFailureEvent());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "commnets failure");
            eventManager.fire(new CommentsReceivedFailureEvent());
        }
    }

    /**
     * The success body is logged but never decoded, so NewCommentSuccessEvent carries no data.
     */
    class NewCommentJsonHttpResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, "commnets success " + response.toString());
            eventManager.fire(new NewCommentSuccessEvent());
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "commnets adding failure " + response.toString());
            eventManager.fire(new NewCommentFailureEvent());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "commnets adding  failure");
            eventManager.fire(new NewCommentFailureEvent());
        }
    }


    /**
     * For id 42, with no backend system property set, the URL is the production backend base
     * followed by activities/42. setHeaders runs before the call is queued, so whatever it sets on
     * the shared client applies to this request.
     */
    public void getActivity(String activityId) {
        Log.d(TAG, "API_CALL_FOR_SINGLE_ACTIVITY");

        setHeaders();
        client.get(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityId),
                new FetchActivityJsonHttpResponseHandler());
    }

    /**
     * POSTs with a null body to activities/{id}/enroll. disenroll DELETEs the same path, and both
     * use EnrollJsonHttpResponseHandler, so only the HTTP verb tells the server which action is
     * meant.
     */
    public void enroll(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_ENROLL_ACTIVITY");

        setHeaders();
        client.post(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId() + "/enroll"),
                null,
                "application/json",
                new EnrollJsonHttpResponseHandler());
    }

    public void disenroll(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_DISENROLL_ACTIVITY");

        setHeaders();
        client.delete(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId() + "/enroll"),
                new EnrollJsonHttpResponseHandler());
    }

    /**
     * Same pattern as enroll on activities/{id}/like: POST here, DELETE in dislike, with
     * LikeJsonHttpResponseHandler answering both.
     */
    public void like(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_LIKE_ACTIVITY");

        setHeaders();
        client.post(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId() + "/like"),
                null,
                "application/json",
                new LikeJsonHttpResponseHandler());
    }

    public void dislike(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_DISLIKE_ACTIVITY");

        setHeaders();
        client.delete(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId() + "/like"),
                new LikeJsonHttpResponseHandler());
    }

    public void delete(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_DELETE_ACTIVITY");

        setHeaders();
        client.delete(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId()),
                new DeleteJsonHttpResponseHandler());
    }

    public void getComments(ActivityModel activityModel) {
        Log.d(TAG, "API_CALL_COMMENTS" + "activities/" + activityModel.getId() + "/comments");

        setHeaders();
        client.get(context, PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId() + "/comments"),
                new CommentsJsonHttpResponseHandler());
    }

    /**
     * Writes dates with the same Date adapter the handlers use to read them. Every Java platform
     * supports UTF-8, so the catch is not expected to run; if it did, this would return null and
     * the comment would be posted with no body.
     */
    private StringEntity serializeCommentModel(CommentModel comment) {
        StringEntity entity = null;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
                .create();

        try {
            entity = new StringEntity(gson.toJson(comment), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "UnsupportedEncodingException when serializing Comment ");
        }

        return entity;
    }

    /**
     * Posts to activities/{id}/comments, the same path getComments reads. The activity supplies
     * only its id, and the outcome arrives as NewCommentSuccessEvent or NewCommentFailureEvent.
     */
    public void newComment(ActivityModel activityModel, CommentModel commentModel) {
        Log.d(TAG, "API_CALL_NEW_COMMENT");

        setHeaders();
        client.post(context,
                PrirelioHttpConfig.getAbsoluteUrl("activities/" + activityModel.getId() + "/comments"),
                serializeCommentModel(commentModel),
                "application/json",
                new NewCommentJsonHttpResponseHandler());

    }
}
