package com.prirelio.android.ui.auth;

/**
 * Marker event with no payload: the server saved the settings.
 */
public class SettingsUpdatedEvent {
}
