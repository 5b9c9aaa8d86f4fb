package com.prirelio.android.ui.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

/**
 * Reads the settings screen's device-side preferences from the default shared preferences.
 */
public class SettingsConfiguration {

	@Inject
	Context context;

	public static final String receivePushNotificationsKey = "RECEIVE_PUSH_NOTIFICATIONS_KEY";

	public boolean getReceivePushNotifications(){
		// Defaults to true, so push stays on until the user turns it off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(receivePushNotificationsKey, true);
	}
}
