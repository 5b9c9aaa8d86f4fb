// Not part of the Facebook SDK: the control panel of this stand-in for the Facebook Android SDK 3
// (a sign-in service). Tests use it to set up friends, open a session, and read what was posted.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the stand-in's data: friends, feed posts and app requests sent from the requests dialog. */
public final class FacebookStandIn {
    private static final List<String[]> friends = new ArrayList<String[]>();
    private static final List<Bundle> posts = new ArrayList<Bundle>();
    private static final List<Bundle> sentRequests = new ArrayList<Bundle>();
    private static int nextId = 1;

    private FacebookStandIn() {
    }

    /** Adds a friend that GET me/friends will answer. */
    public static void addFriend(String id, String name) {
        friends.add(new String[] { id, name });
    }

    /** Opens a new session (OPENED, generated token, expiry in 60 days) and makes it active. */
    public static Session logIn(Context context, List<String> permissions) {
        Session session = new Session(context);
        Session.setActiveSession(session);
        session.open(permissions);
        return session;
    }

    public static Session logIn(Context context) {
        return logIn(context, null);
    }

    /** Parameters of each POST me/feed, oldest first; each also holds the answered "id". */
    public static List<Bundle> getPosts() {
        return Collections.unmodifiableList(new ArrayList<Bundle>(posts));
    }

    /** Each request sent from a requests dialog: "request" id, "to", and the dialog parameters. */
    public static List<Bundle> getSentRequests() {
        return Collections.unmodifiableList(new ArrayList<Bundle>(sentRequests));
    }

    /** Forgets friends, posts, sent requests, the active session and all lifecycle listeners. */
    public static void reset() {
        friends.clear();
        posts.clear();
        sentRequests.clear();
        nextId = 1;
        Session.resetAll();
    }

    static List<String[]> friends() {
        return new ArrayList<String[]>(friends);
    }

    static String keepPost(Bundle parameters) {
        String id = "standin_me_" + (nextId++);
        Bundle post = new Bundle(parameters);
        post.putString("id", id);
        posts.add(post);
        return id;
    }

    /** Used by the stand-in WebDialog; returns the new request id. */
    public static String keepSentRequest(Bundle parameters) {
        String id = "standin_request_" + (nextId++);
        Bundle request = new Bundle(parameters);
        request.putString("request", id);
        sentRequests.add(request);
        return id;
    }
}
