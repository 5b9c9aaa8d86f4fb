/*
 * Reports this device's GCM registration id to the backend and keeps the two in step, using its
 * own AsyncHttpClient instead of the shared base client. register and checkForConsistence POST the
 * id and app version as form parameters to notifications/gcm, and unregister DELETEs
 * notifications/gcm/{id}. Only checkForConsistence acts on the reply: a failure with a JSON body
 * makes it drop the local GCM registration and ask for a new one. Headers come only from authorize
 * and apply to requests made after it.
 */
package com.prirelio.android.api;

import android.content.Context;
import android.util.Log;

import com.prirelio.android.R;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.TimeZone;

import org.json.JSONObject;

public class GCMClient  {
    Context context;
    AsyncHttpClient client = new AsyncHttpClient();

    private static final String TAG = "GCM_Client";

    public GCMClient(Context context) {
        this.context = context;
    }

    /**
     * The version is sent as a decimal string, so 7 becomes "7". The outcome of the request is
     * only logged.
     */
    public void register(String regId, int version) {
        RequestParams params = new RequestParams();
        params.put("id", regId);
        params.put("version", String.valueOf(version));
        Log.d(TAG, "post regstering");
        client.post(PrirelioHttpConfig.getAbsoluteUrl("notifications/gcm"), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Successfully registered the GCM ID " + response.toString());
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "Failure registering GCM ID " + response.toString());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "Failure registering GCM ID ");
            }
        });

    }

    public void unregister(String regId) {
        Log.d(TAG, "request to unregister GCm id");
        client.delete(PrirelioHttpConfig.getAbsoluteUrl("notifications/gcm/" + regId), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Successfully unregistered the GCM ID " + response.toString());
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.d(TAG, "Failure unregistering GCM ID " + response.toString());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "Failure unregistering GCM ID ");
            }
        });
    }

    /**
     * Sends exactly the same request as register; only the failure handling differs.
     */
    public void checkForConsistence(String regId, int version) {
        RequestParams params = new RequestParams();
        params.put("id", regId);
        params.put("version", String.valueOf(version));

        client.post(PrirelioHttpConfig.getAbsoluteUrl("notifications/gcm"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Server get it right" + response.toString());
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                // A failure that comes with a JSON body is taken to mean the server disagrees with
                // this registration. The local registration is therefore dropped and GCM is asked
                // to register again.
                Log.d(TAG, "Server get it wrong" + response.toString());

                GCMRegistrar.unregister(context);

                //reregistering
                // The sender id comes from string resources and has to match the project the
                // backend sends from.
                GCMRegistrar.register(context, context.getString(R.string.GCM_SENDER_ID));

            }

            // A failure without a JSON body only logs and leaves the current registration as it
            // is.
            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "onFailure");
            }
        });
    }
    /**
     * The timezone header carries the default zone id, such as UTC, and is added even when no user
     * is stored. The return value only reports whether a session token header was added.
     */
    public boolean authorize() {
        client.addHeader(PrirelioHttpConfig.TIMEZONE_HEADER, TimeZone.getDefault().getID());
        return PrirelioHttpConfig.authorize(client, this.context);
    }
}
