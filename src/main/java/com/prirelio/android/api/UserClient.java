/*
 * Wraps the user endpoints: profile, follow and unfollow, followers, following and suggested
 * friends. Each public method starts an asynchronous request on the inherited client and returns;
 * its handler turns the outcome into a success or failure event fired on eventManager, so callers
 * subscribe to those event types instead of reading a return value. JSON is mapped to UserModel
 * with a Gson that uses ColonCompatibileDateTypeAdapter for dates, and a mapping exception is
 * reported as the same failure event as an HTTP failure. Only request() calls setHeaders(); the
 * other methods do not call it themselves.
 */
package com.prirelio.android.api;

import android.util.Log;

import com.prirelio.android.model.UserModel;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.social.events.SuggestedFriendsFetchedFailureEvent;
import com.prirelio.android.ui.social.events.SuggestedFriendsFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.FollowersFetchedFailureEvent;
import com.prirelio.android.ui.user.events.FollowersFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.FollowingFailureEvent;
import com.prirelio.android.ui.user.events.FollowingFetchedFailureEvent;
import com.prirelio.android.ui.user.events.FollowingFetchedSuccessEvent;
import com.prirelio.android.ui.user.events.FollowingSuccessEvent;
import com.prirelio.android.ui.user.events.UserProfileFailureEvent;
import com.prirelio.android.ui.user.events.UserProfileSuccessEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.event.EventManager;

public class UserClient extends BaseHttpClient {
	
	final private static String TAG = "API_USER_CLIENT";
	@Inject
	protected EventManager eventManager;
	
	/**
	 * The body is read as a plain string and ignored, since only the outcome matters. Success
	 * fires FollowingSuccessEvent(false) to mean the user is no longer followed. Both failure
	 * overloads fire the same FollowingFailureEvent, which does not say whether a follow or an
	 * unfollow failed.
	 */
	class UnFollowJsonHttpResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(String response) {
			Log.d(TAG, "unfollow success");
			eventManager.fire(new FollowingSuccessEvent(false));
		}
				
		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Log.d(TAG, "unfollow failure" + errorResponse);
			eventManager.fire(new FollowingFailureEvent());
		}
		@Override
		public void onFailure(Throwable e) {
			Log.d(TAG, "unfollow failure no response");
			eventManager.fire(new FollowingFailureEvent());
		}
	}

	/**
	 * Mirrors the unfollow handler for the POST. The true flag in FollowingSuccessEvent is what
	 * tells listeners that a follow took effect. Unlike unfollow, success here is not logged.
	 */
	class FollowJsonHttpResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(String response) {
			eventManager.fire(new FollowingSuccessEvent(true));
		}
				
		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Log.d(TAG, "follow failure" + errorResponse);
			eventManager.fire(new FollowingFailureEvent());
		}
		@Override
		public void onFailure(Throwable e) {
			Log.d(TAG, "follow failure no response");
			eventManager.fire(new FollowingFailureEvent());
		}
	}

	/**
	 * userId is joined into the path as it is, without escaping. For example, "42" requests
	 * getAbsoluteUrl("users/42").
	 */
	public void request(String userId) {
		setHeaders();

		Log.d(TAG, "API_CALL_FOR_USER_PROFILE " + PrirelioHttpConfig.getAbsoluteUrl("users/" + userId));


		client.get(context, PrirelioHttpConfig.getAbsoluteUrl("users/" + userId),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// The try covers the Gson mapping and the event firing, so a profile JSON
						// that cannot be mapped becomes UserProfileFailureEvent instead of an
						// exception escaping the callback.
						try {
							final GsonBuilder gsonb = new GsonBuilder();
							gsonb.registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter());
							final Gson gson = gsonb.create();

							UserModel user = gson.fromJson(response.toString(), UserModel.class);
							eventManager.fire(new UserProfileSuccessEvent(user));
							Log.d(TAG, "Got user profile");
						} catch (Exception e) {
							Log.e(TAG, "Exception in transforming fetched user profile to object");
							eventManager.fire(new UserProfileFailureEvent());
						}
					}
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						Log.d(TAG, errorResponse.toString());
						eventManager.fire(new UserProfileFailureEvent());
					}
					
					@Override
					public void onFailure(Throwable error) {
						Log.d(TAG, error.toString());
						eventManager.fire(new UserProfileFailureEvent());
					}
				});
	}


	/**
	 * The null argument leaves the POST without form fields, because the target user is named only
	 * by the path.
	 */
	public void follow(String userId) {
		Log.d(TAG, "API_CALL_FOLLOW");
		client.post(context, PrirelioHttpConfig.getAbsoluteUrl("users/" + userId + "/follow"),
				null, new FollowJsonHttpResponseHandler());
	}


	/**
	 * Uses the same path as follow(); only the DELETE verb marks this as an unfollow.
	 */
	public void unfollow(String userId) {
		Log.d(TAG, "API_CALL_UNFOLLOW");
		client.delete(context, PrirelioHttpConfig.getAbsoluteUrl("users/" + userId + "/follow"),
				new UnFollowJsonHttpResponseHandler());
	}


	/**
	 * The null is the RequestParams slot, so no query string is added. Only the JSONArray
	 * onSuccess overload is overridden, so only an array reply reaches the mapping and the success
	 * event.
	 */
	public void getFollowers(String userId) {
		Log.d(TAG, "API_CALL_GET_FOLLOWERS");
        client.get(context, PrirelioHttpConfig.getAbsoluteUrl("users/" + userId + "/followers"),
                        null, new JsonHttpResponseHandler() {
                        	@Override
                            public void onSuccess(JSONArray response) {
                            	try {	
                            		final GsonBuilder gsonb = new GsonBuilder();
                            		gsonb.registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter());
                    	            final Gson gson = gsonb.create();

                    	            // An empty JSON array maps to a zero-length UserModel[] and
                    	            // still fires the success event.
                    	            UserModel[] users = gson.fromJson(response.toString(), UserModel[].class);
									eventManager.fire(new FollowersFetchedSuccessEvent(users));
								} catch (Exception e) {
									Log.e(TAG, "Exception in transforming fetched activities to objects");
									eventManager.fire(new FollowersFetchedFailureEvent());
								}
                            }
							
                            // Both failure paths fire the same event, so listeners cannot tell a
                            // server error body from a failure that came without one.
                            @Override
                            public void onFailure(Throwable e, JSONObject errorResponse) {
								Log.d(TAG, errorResponse.toString());
								eventManager.fire(new FollowersFetchedFailureEvent());
                            }
                           
                            @Override
                			public void onFailure(Throwable error) {
                				Log.d(TAG, error.toString());
                				eventManager.fire(new FollowersFetchedFailureEvent());
                			}
                        });
    }


	/**
	 * The userId argument is not used. The path is fixed to users/me/suggested_friends, so
	 * suggestions are always for "me" as the server resolves it.
	 */
	public void getSuggestedFriends(final String userId) {
		Log.d(TAG, "API_CALL_GET_SUGGESTED_FRIENDSq");
        client.get(context, PrirelioHttpConfig.getAbsoluteUrl("users/me/suggested_friends"),
                        null, new JsonHttpResponseHandler() {
                        	@Override
                            public void onSuccess(JSONArray response) {
                            	try {	
                            		final GsonBuilder gsonb = new GsonBuilder();
                            		gsonb.registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter());
                    	            final Gson gson = gsonb.create();

                    	            UserModel[] users = gson.fromJson(response.toString(), UserModel[].class);
									eventManager.fire(new SuggestedFriendsFetchedSuccessEvent(users));
								} catch (Exception e) {
									Log.e(TAG, "Exception in transforming fetched users to objects");
									eventManager.fire(new SuggestedFriendsFetchedFailureEvent());
								}
                            }
							
                            @Override
                            public void onFailure(Throwable e, JSONObject errorResponse) {
								Log.d(TAG, errorResponse.toString());
								eventManager.fire(new SuggestedFriendsFetchedFailureEvent());
                            }
                           
                            @Override
                			public void onFailure(Throwable error) {
                				Log.d(TAG, error.toString());
                				eventManager.fire(new SuggestedFriendsFetchedFailureEvent());
                			}
                        });
	}


	/**
	 * Follows the same pattern as getFollowers() on users/{id}/following. It reports
	 * FollowingFetched events, which are separate from the FollowingSuccess and FollowingFailure
	 * events of follow() and unfollow().
	 */
	public void getFollowing(String userId) {
		Log.d(TAG, "API_CALL_GET_FOLLOWING");
        client.get(context, PrirelioHttpConfig.getAbsoluteUrl("users/" + userId + "/following"),
                        null, new JsonHttpResponseHandler() {
                        	@Override
                            public void onSuccess(JSONArray response) {
                            	try {	
                            		final GsonBuilder gsonb = new GsonBuilder();
                            		gsonb.registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter());
                    	            final Gson gson = gsonb.create();

                    	            UserModel[] users = gson.fromJson(response.toString(), UserModel[].class);
									eventManager.fire(new FollowingFetchedSuccessEvent(users));
								} catch (Exception e) {
									Log.e(TAG, "Exception in transforming fetched users to objects");
									eventManager.fire(new FollowingFetchedFailureEvent());
								}
                            }
							
                            @Override
                            public void onFailure(Throwable e, JSONObject errorResponse) {
								Log.d(TAG, errorResponse.toString());
								eventManager.fire(new FollowingFetchedFailureEvent());
                            }
                            
                            @Override
                			public void onFailure(Throwable error) {
                				Log.d(TAG, error.toString());
                				eventManager.fire(new FollowingFetchedFailureEvent());
                			}
                        });
	}
}
