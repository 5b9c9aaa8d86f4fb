/*
 * Talks to the "settings/" endpoint of the backend: one method sends the four email-notification
 * flags in a PUT, and the other GETs the settings and maps the JSON to a SettingsModel. Both call
 * the inherited setHeaders() before using the inherited client and context, and both return at
 * once. Results arrive later in the response handlers, which report success by firing a RoboGuice
 * event through the injected eventManager. Failures are only logged, so listeners hear nothing
 * when a request fails.
 */
package com.prirelio.android.api;

import android.util.Log;

import com.prirelio.android.model.SettingsModel;
import com.prirelio.android.resources.ColonCompatibileDateTypeAdapter;
import com.prirelio.android.ui.auth.SettingsFetchedEvent;
import com.prirelio.android.ui.auth.SettingsUpdatedEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONObject;

import roboguice.event.EventManager;

public class SettingsClient extends BaseHttpClient {
	
	final private static String TAG = "API_SETTINGS_CLIENT";
	@Inject
	protected EventManager eventManager;
	
	/**
	 * Each boolean is sent as its string form, "true" or "false", as a form parameter of the PUT
	 * body.
	 */
	public void setReceiveEmailSettings(SettingsModel settings) {
		setHeaders();

		Log.d(TAG, "API_CALL_SET_RECEIVE_EMAIL_SETTINGS_ACTIVITY");

		RequestParams params = new RequestParams();
		params.put("email_notifications", String.valueOf(settings.isEmailNotifications()));
		params.put("email_notifications_bookmarks", String.valueOf(settings.isEmailNotificationsBookmarks()));
		params.put("email_notifications_followed", String.valueOf(settings.isEmailNotificationsFollowed()));
		params.put("email_notifications_friend_joined", String.valueOf(settings.isEmaiNotificationsFriendJoined()));
		
		client.put(context, PrirelioHttpConfig.getAbsoluteUrl("settings/"),
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {

						Log.d(TAG, "Settings updated event" + response.toString());
						// The event is built with no arguments, so a listener that needs the saved
						// values must call fetchSettings() again.
						eventManager.fire(new SettingsUpdatedEvent());
					}
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						Log.d(TAG, "Settings updated failure " +
								errorResponse.toString());
					}
					// This overload covers failures that arrive without a parsed JSON object body.
					@Override
					public void onFailure(Throwable e) {
						Log.d(TAG, "Settings updated failure");
					}
				});
	}
	
	public void fetchSettings() {
		setHeaders();

		Log.d(TAG, "API_CALL_GETL_SETTINGS_ACTIVITY");

		
		client.get(context, PrirelioHttpConfig.getAbsoluteUrl("settings/"),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						
						Log.d(TAG, "Settings fetched event" + response.toString());
						// A Gson with ColonCompatibileDateTypeAdapter is built on every response,
						// so the Date fields of SettingsModel are parsed by that adapter and not
						// by Gson's default date handling.
						final GsonBuilder gsonb = new GsonBuilder();
						gsonb.registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter());
						final Gson gson = gsonb.create();

						SettingsModel settings = gson.fromJson(response.toString(), SettingsModel.class);
						eventManager.fire(new SettingsFetchedEvent(settings));
					}
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						Log.d(TAG, "Settings fetched failure " +
								errorResponse.toString());
					}
					@Override
					public void onFailure(Throwable e) {
						Log.d(TAG, "Settings fetched failure");
					}
				});
	}
	

}
