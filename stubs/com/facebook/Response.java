// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/** What a stand-in {@link Request} answers: either a graph object or an error. */
public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(final JSONObject body, FacebookRequestError error) {
        this.error = error;
        if (body == null) {
            this.graphObject = null;
        } else {
            this.graphObject = new GraphObject() {
                public JSONObject getInnerJSONObject() {
                    return body;
                }

                @Override
                public String toString() {
                    return body.toString();
                }
            };
        }
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "Response{graphObject=" + graphObject + ", error=" + error + "}";
    }
}
