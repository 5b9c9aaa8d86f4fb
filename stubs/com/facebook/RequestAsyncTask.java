// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a stand-in {@link Request} later on the main looper and hands the {@link Response} to the
 * request's callback there (not a real AsyncTask, so tests only need to idle the main looper).
 */
public class RequestAsyncTask {
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response = request.answer();
                Request.Callback callback = request.getCallback();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
        return this;
    }
}
