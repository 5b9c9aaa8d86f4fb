/*
 * Carries a fetched notifications array to FeedFragment, whose handler loops over it and reads its
 * length, so the array must not be null.
 */
package com.prirelio.android.ui.feed.events;

import com.prirelio.android.model.NotificationModel;

public class FeedSuccessEvent {

    NotificationModel[] notifications;

    public FeedSuccessEvent(NotificationModel[] notifications) {
        this.notifications = notifications;
    }

    public NotificationModel[] getNotifications() {
        return notifications;
    }
}
