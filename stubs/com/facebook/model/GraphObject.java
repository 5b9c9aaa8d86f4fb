// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
package com.facebook.model;

import org.json.JSONObject;

/** The JSON body of a stand-in graph response. */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
