package com.prirelio.android.ui.auth;

import com.prirelio.android.model.SettingsModel;

/**
 * Event carrying the settings fetched from the server.
 */
public class SettingsFetchedEvent {

    private SettingsModel settings;

    /**
     * The settings screen keeps this very model and edits it in place.
     */
    public SettingsFetchedEvent(SettingsModel settings) {
        this.settings = settings;
    }

    public SettingsModel getSettings() {
        return settings;
    }
}
