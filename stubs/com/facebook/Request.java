// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
// Answers from what FacebookStandIn holds; nothing goes over the network.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A graph request answered by the stand-in: GET me/friends lists the friends added with
 * {@link FacebookStandIn#addFriend}; POST me/feed keeps the post (needs publish_actions) and
 * answers its id. Other paths, or no open session, answer an error.
 */
public class Request {

    /** Gets the response, on the main looper. */
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(this).execute();
    }

    Callback getCallback() {
        return callback;
    }

    Response answer() {
        if (session == null || !session.isOpened()) {
            return error(190, "OAuthException", "stand-in: an open session is required");
        }
        String path = graphPath == null ? "" : graphPath;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            if (httpMethod == HttpMethod.GET && path.equals("me/friends")) {
                JSONArray data = new JSONArray();
                for (String[] friend : FacebookStandIn.friends()) {
                    JSONObject item = new JSONObject();
                    item.put("id", friend[0]);
                    item.put("name", friend[1]);
                    data.put(item);
                }
                return new Response(new JSONObject().put("data", data), null);
            }
            if (httpMethod == HttpMethod.POST && path.equals("me/feed")) {
                List<String> permissions = session.getPermissions();
                if (!permissions.contains("publish_actions") && !permissions.contains("publish_stream")) {
                    return error(200, "OAuthException", "stand-in: publish permission not granted");
                }
                String id = FacebookStandIn.keepPost(parameters);
                return new Response(new JSONObject().put("id", id), null);
            }
        } catch (JSONException e) {
            throw new FacebookException(e);
        }
        return error(100, "GraphMethodException",
                "stand-in: unsupported request " + httpMethod + " " + graphPath);
    }

    private static Response error(int code, String type, String message) {
        return new Response(null, new FacebookRequestError(code, type, message));
    }

    @Override
    public String toString() {
        return "Request{" + httpMethod + " " + graphPath + ", parameters=" + parameters + "}";
    }
}
