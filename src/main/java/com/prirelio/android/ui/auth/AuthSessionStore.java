/*
 * Stores the logged-in user as one Gson JSON string under a single key in a private preferences
 * file. getUser rebuilds that string, isLoggedIn checks it, and clear wipes the whole file.
 */
package com.prirelio.android.ui.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirelio.android.model.UserModel;
import com.google.gson.Gson;

/**
 * Keeps the logged-in user, with its authentication token, in preferences.
 */
public class AuthSessionStore {

    private static final String STORE = "AUTH_SESSION_STORE";
    private static final String USER = "USER";

    public static boolean save(UserModel user, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit();
        editor.putString(USER, new Gson().toJson(user));
        // commit writes synchronously and returns whether the write succeeded, which save passes
        // back.
        return editor.commit();
    }

    /**
     * Null when nobody is logged in.
     */
    public static UserModel getUser(Context context) {
        String json = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(USER, null);
        return json == null ? null : new Gson().fromJson(json, UserModel.class);
    }

    public static boolean isLoggedIn(Context context) {
        UserModel user = getUser(context);
        // A stored user without a token still counts as logged out.
        return user != null && user.getAuthenticationToken() != null;
    }

    public static void clear(Context context) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
