/*
 * Handles the push service's callbacks. On registration and unregistration it sends the id through
 * a GCMClient after authorize(). On each message it posts a notification whose tap opens a screen
 * chosen by the message's action. An action on an activity opens DetailsActivity with the activity
 * id, a personal action opens UserActivity with the acting user's id, and any other action opens
 * FeedActivity. Every notification uses the same id, so a new message replaces the one shown
 * before it.
 */
package com.prirelio.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.prirelio.android.api.GCMClient;
import com.prirelio.android.commons.NotificationBuilder;
import com.prirelio.android.model.NotificationModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.feed.FeedActivity;
import com.prirelio.android.ui.user.UserActivity;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Hands registration ids to the backend and turns push messages into system notifications. A
 * message's extras: action, user_id and user_name (who acted), owner_id and activity_id.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
    /**
     * Shared by every notification this service posts, so only the latest one stays in the
     * notification bar.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "registered " + registrationId);
        GCMClient gcmClient = new GCMClient(context);
        // authorize() adds the stored user's token header to the shared HTTP client before the
        // register call.
        gcmClient.authorize();
        try {
            // The app's own versionCode is sent with the id. If the package lookup threw, no
            // registration would be sent and nothing would be logged.
            gcmClient.register(registrationId, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // This should not happen
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "unregistered " + registrationId);
        GCMClient gcmClient = new GCMClient(context);
        gcmClient.authorize();
        gcmClient.unregister(registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent message) {
        String action = message.getStringExtra("action");
        String userName = message.getStringExtra("user_name");
        String text;
        Intent intent;

        if (NotificationModel.isActivitiesAcionNotification(action)) {
            UserModel me = AuthSessionStore.getUser(context);
            // This is false when no user is stored or when the message has no owner_id, so the
            // text is then built for a non-owner.
            boolean isOwner = me != null && me.getId().equals(message.getStringExtra("owner_id"));
            // The owner flag lets the text differ for the user who owns the activity and for
            // anyone else.
            text = NotificationBuilder.getNotificationMessage(context, isOwner, userName, action);
            intent = new Intent(context, DetailsActivity.class);
            intent.putExtra(DetailsActivity.STARTED_FROM_DEEP_LINKING_ACTIVITYID, message.getStringExtra("activity_id"));
        } else if (NotificationModel.isPersonalNotification(action)) {
            text = NotificationBuilder.getNotificationMessage(context, userName, action);
            intent = new Intent(context, UserActivity.class);
            intent.putExtra(UserActivity.STARTED_FROM_DEEP_LINKING_USERID, message.getStringExtra("user_id"));
        } else {
            // String.valueOf turns a missing action into the text "null" instead of passing null
            // on.
            text = NotificationBuilder.getNotificationMessage(context, String.valueOf(action));
            intent = new Intent(context, FeedActivity.class);
        }

        // With FLAG_UPDATE_CURRENT, a pending intent for the same screen is reused with its extras
        // replaced, so a tap opens the id from the latest message.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification() is the older name of build() in NotificationCompat.Builder.
        manager.notify(NOTIFICATION_ID, builder.getNotification());
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "error " + errorId);
    }
}
