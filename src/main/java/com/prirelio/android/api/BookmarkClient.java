/*
 * Creates, reads, updates and deletes the user's bookmarks over the "bookmarks" endpoint. Each
 * call fires exactly one success or one failure event through the injected RoboGuice EventManager.
 * Requests are tagged with the injected context, so the base cancelRequests() cancels them. One
 * Gson, set up with the colon-tolerant date adapter, writes the JSON request bodies and parses the
 * replies. A delete success carries the model the caller passed in, not the server's reply, and an
 * update success carries nothing.
 */
package com.prirelio.android.api;

import android.util.Log;

import com.prirelio.android.model.BookmarkModel;
import com.prirelio.android.model.ErrorModel;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.user.events.BookmarkCreatedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarkCreatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkDeletedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarkDeletedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkUpdatedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarkUpdatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarksReceivedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarksReceivedSuccessEvent;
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

/**
 * The user's bookmarks; each outcome is fired as a Bookmark* event.
 */
public class BookmarkClient extends BaseHttpClient {

    private static final String TAG = "API_BOOKMARK_CLIENT";

    @Inject
    protected EventManager eventManager;

    /**
     * A single Gson instance serves every call, and Gson instances are thread-safe.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter())
            .create();

    public void getBookamrks() {
        // No headers are set here, so the request carries whatever headers the shared client
        // already has, including any token added by an earlier authorize().
        client.get(context, PrirelioHttpConfig.getAbsoluteUrl("bookmarks"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                // The reply array becomes a BookmarkModel array inside the event.
                eventManager.fire(new BookmarksReceivedSuccessEvent(gson.fromJson(response.toString(), BookmarkModel[].class)));
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "bookmarks failure " + response);
                // Both failure paths fire the same event with no details.
                eventManager.fire(new BookmarksReceivedFailureEvent());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "bookmarks failure");
                eventManager.fire(new BookmarksReceivedFailureEvent());
            }
        });
    }

    public void createBookmark(BookmarkModel bookmarkModel) {
        // The model goes out as a JSON body with an explicit content type, not as form parameters.
        client.post(context, PrirelioHttpConfig.getAbsoluteUrl("bookmarks"), serialize(bookmarkModel),
                "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                eventManager.fire(new BookmarkCreatedSuccessEvent(gson.fromJson(response.toString(), BookmarkModel.class)));
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "bookmark create failure " + response);
                // A failure with a body carries the parsed ErrorModel, while a failure without one
                // fires the no-argument event.
                eventManager.fire(new BookmarkCreatedFailureEvent(gson.fromJson(response.toString(), ErrorModel.class)));
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "bookmark create failure");
                eventManager.fire(new BookmarkCreatedFailureEvent());
            }
        });
    }

    public void updateBookmark(BookmarkModel bookmarkModel) {
        // The URL ends in the bookmark's id. For example, id 42 gives "bookmarks/42", which
        // getAbsoluteUrl then resolves.
        client.put(context, PrirelioHttpConfig.getAbsoluteUrl("bookmarks/" + bookmarkModel.getId()),
                serialize(bookmarkModel), "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply is ignored, so callers keep the model they sent as the current state.
                eventManager.fire(new BookmarkUpdatedSuccessEvent());
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "bookmark update failure " + response);
                eventManager.fire(new BookmarkUpdatedFailureEvent());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "bookmark update failure");
                eventManager.fire(new BookmarkUpdatedFailureEvent());
            }
        });
    }

    /**
     * The parameter is final because the anonymous handler reads it when the reply arrives.
     */
    public void deleteBookamrk(final BookmarkModel bookmarkModel) {
        client.delete(context, PrirelioHttpConfig.getAbsoluteUrl("bookmarks/" + bookmarkModel.getId()),
                new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The event carries the model passed in, so listeners can tell which bookmark to
                // remove.
                eventManager.fire(new BookmarkDeletedSuccessEvent(bookmarkModel));
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "bookmark delete failure " + response);
                eventManager.fire(new BookmarkDeletedFailureEvent());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "bookmark delete failure");
                eventManager.fire(new BookmarkDeletedFailureEvent());
            }
        });
    }

    private StringEntity serialize(BookmarkModel bookmarkModel) {
        try {
            // Every Java platform must support UTF-8, so the catch branch and its null result are
            // not reached in practice.
            return new StringEntity(gson.toJson(bookmarkModel), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException when serializing BookmarkModel");
            return null;
        }
    }
}
