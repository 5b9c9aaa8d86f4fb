package com.prirelio.android.ui.social.events;

import org.json.JSONArray;

/**
 * Event that carries the raw JSON array of suggested friends from a Facebook lookup.
 */
public class SuggestedFacebookFriendsLoadedEvent {
    JSONArray graphResponse;

    public SuggestedFacebookFriendsLoadedEvent(JSONArray graphResponse) {
        this.graphResponse = graphResponse;
    }

    public JSONArray getSuggestedFriends() {
        return graphResponse;
    }
}
