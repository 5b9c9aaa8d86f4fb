/*
 * Builds the settings screen from XML and attaches listeners by preference key. The e-mail flags
 * live in a SettingsModel from the server: a SettingsFetchedEvent fills the model and the
 * checkboxes. Each later toggle sets one flag and sends the whole model back, and a
 * SettingsUpdatedEvent raises a toast. Push settings stay on the device, and the log-out item
 * clears both sessions and restarts at the welcome screen.
 */
package com.prirelio.android.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.api.SettingsClient;
import com.prirelio.android.model.SettingsModel;
import com.facebook.Session;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import roboguice.event.Observes;

/**
 * Settings: push notifications on this device, the e-mail notification flags kept on the server,
 * and log out.
 */
public class MyPreferenceActivity extends RoboSherlockPreferenceActivity {

    /**
     * These keys must match those in R.xml.preferences; findPreference returns null for an unknown
     * key, and the listener setup below would then throw.
     */
    private static final String EMAIL_ALL = "email_notifications_all";
    private static final String EMAIL = "email_notifications";
    private static final String EMAIL_FOLLOWED = "email_notifications_followed";
    private static final String EMAIL_BOOKMARKS = "email_notifications_bookmarks";
    private static final String EMAIL_FRIEND_JOINED = "email_notifications_friend_joined";
    private static final String LOG_OUT = "log_out";

    @Inject
    SettingsClient settingsClient;

    /**
     * Null until the server's settings arrive.
     */
    SettingsModel settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference(SettingsConfiguration.receivePushNotificationsKey).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turning push on registers on the next start of Find.
                        if (!(Boolean) newValue) {
                            // Only switching push off acts here; returning true lets the checkbox
                            // store the new value either way.
                            GCMRegistrar.unregister(MyPreferenceActivity.this);
                        }
                        return true;
                    }
                });

        Preference.OnPreferenceChangeListener emailListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Nothing to change before the server's flags have arrived.
                if (settings == null) {
                    // Returning false rejects the change, so the checkbox keeps its old state.
                    return false;
                }
                boolean isOn = (Boolean) newValue;
                String key = preference.getKey();
                if (key.equals(EMAIL_ALL)) {
                    settings.setAllEmailNotifications(isOn);
                } else if (key.equals(EMAIL)) {
                    settings.setEmailNotifications(isOn);
                } else if (key.equals(EMAIL_FOLLOWED)) {
                    settings.setEmailNotificationsFollowed(isOn);
                } else if (key.equals(EMAIL_BOOKMARKS)) {
                    settings.setEmailNotificationsBookmarks(isOn);
                } else if (key.equals(EMAIL_FRIEND_JOINED)) {
                    settings.setEmailNotificationsFriendJoined(isOn);
                }
                // authorize runs before every settings request in this screen, both here and at
                // creation.
                settingsClient.authorize();
                settingsClient.setReceiveEmailSettings(settings);
                // Redrawing from the model lets the EMAIL_ALL box follow
                // eitherEmailNotificationIsOn after any single flag changes.
                showSettings();
                return true;
            }
        };
        // One listener serves all five e-mail boxes and tells them apart by preference key.
        for (String key : new String[] { EMAIL_ALL, EMAIL, EMAIL_FOLLOWED, EMAIL_BOOKMARKS, EMAIL_FRIEND_JOINED }) {
            findPreference(key).setOnPreferenceChangeListener(emailListener);
        }

        findPreference(LOG_OUT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clearing the stored user first makes isLoggedIn false from here on; the Facebook
                // token is cleared only when there is an active session.
                AuthSessionStore.clear(MyPreferenceActivity.this);
                Session fbSession = Session.getActiveSession();
                if (fbSession != null) {
                    fbSession.closeAndClearTokenInformation();
                }
                Intent intent = new Intent(MyPreferenceActivity.this, TabbedWelcomeAuthAtivity.class);
                // CLEAR_TASK with NEW_TASK empties the task, so Back from the welcome screen
                // cannot return to the logged-out user's screens; finish also ends this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return true;
            }
        });

        // settings stays null, and the e-mail boxes refuse changes, until settingsFetched stores a
        // model.
        settingsClient.authorize();
        settingsClient.fetchSettings();
    }

    /**
     * Requires settings to be non-null; both callers set or check it first.
     */
    private void showSettings() {
        ((CheckBoxPreference) findPreference(EMAIL_ALL)).setChecked(settings.eitherEmailNotificationIsOn());
        ((CheckBoxPreference) findPreference(EMAIL)).setChecked(settings.isEmailNotifications());
        ((CheckBoxPreference) findPreference(EMAIL_FOLLOWED)).setChecked(settings.isEmailNotificationsFollowed());
        ((CheckBoxPreference) findPreference(EMAIL_BOOKMARKS)).setChecked(settings.isEmailNotificationsBookmarks());
        ((CheckBoxPreference) findPreference(EMAIL_FRIEND_JOINED)).setChecked(settings.isEmaiNotificationsFriendJoined());
    }

    /**
     * Roboguice calls this for each SettingsFetchedEvent fired; a newer event replaces the model.
     */
    public void settingsFetched(@Observes SettingsFetchedEvent event) {
        settings = event.getSettings();
        showSettings();
    }

    public void settingsUpdated(@Observes SettingsUpdatedEvent event) {
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
    }
}
