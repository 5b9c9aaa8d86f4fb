/*
 * Sends sign-up, e-mail log-in and Facebook log-in as form POSTs through post(). post() sets the
 * client and timezone headers and attaches a handler bound to the caller's context. On success the
 * reply is read as a UserModel and saved before SessionEvents.onLoginSuccess fires, so listeners
 * can read the stored user. A failure with a JSON body reports the ErrorModel code, and one
 * without a body reports CONNECTION_ERROR.
 */
package com.prirelio.android.api;

import android.content.Context;
import android.util.Log;

import com.prirelio.android.model.ErrorModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.SessionEvents;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Sign-up and log-in. It is made with new, so every call takes the context; a success stores the
 * user with its token, and both outcomes go to the SessionEvents listeners.
 */
public class AuthClient extends BaseHttpClient {

    private static final String TAG = "API_AUTH_CLIENT";

    /**
     * Keeps the caller's context because saving the session needs one, and this client's injected
     * field is not used here.
     */
    class AuthJsonHttpResponseHandler extends JsonHttpResponseHandler {
        private Context context;

        AuthJsonHttpResponseHandler(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, "auth success");
            // The user and token are stored before the success event, so code that reacts to the
            // event already finds them.
            AuthSessionStore.save(new Gson().fromJson(response.toString(), UserModel.class), context);
            SessionEvents.onLoginSuccess();
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject response) {
            Log.d(TAG, "auth failure " + response);
            SessionEvents.onLoginError(new Gson().fromJson(response.toString(), ErrorModel.class).getCode());
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.d(TAG, "auth failure without answer");
            SessionEvents.onLoginError(SessionEvents.CONNECTION_ERROR);
        }
    }

    public void prirelioAccountRegistration(String name, String email, String password, Context context) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        post("users", params, context);
    }

    public void logInToPrirelioAccount(String email, String password, Context context) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        post("users/sign_in", params, context);
    }

    public void facebookAuth(long expires, String accessToken, Context context) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        // The long is sent as its decimal text.
        params.put("expires", String.valueOf(expires));
        post("users/facebook", params, context);
    }

    private void post(String relativeUrl, RequestParams params, Context context) {
        // Only the client and timezone headers are set here. authorize() is not called, because no
        // user is stored yet during sign-in.
        setHeaders();
        // The caller's context tags the request, so cancelRequests(context) with that same context
        // can cancel it.
        client.post(context, PrirelioHttpConfig.getAbsoluteUrl(relativeUrl), params,
                new AuthJsonHttpResponseHandler(context));
    }
}
