/*
 * Event object that carries a JSON array of suggested Facebook friends, set once at construction
 * and read back.
 */
package com.prirelio.android.ui.social.events;

import org.json.JSONArray;

public class SuggestedFacebookFriendsLoadedEvent {
    JSONArray suggestedFriends;

    public SuggestedFacebookFriendsLoadedEvent(JSONArray suggestedFriends) {
        this.suggestedFriends = suggestedFriends;
    }

    public JSONArray getSuggestedFriends() {
        return suggestedFriends;
    }
}
