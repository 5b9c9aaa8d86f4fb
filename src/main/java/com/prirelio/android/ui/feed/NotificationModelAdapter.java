/*
 * Renders each NotificationModel as a list row with an avatar, a message snippet, a discipline
 * label and a date, filling them according to the notification's kind. The list given to the
 * constructor is also passed to ArrayAdapter, and getView reads rows from it by position, so the
 * items added or cleared through the adapter are what gets drawn. Unread items get a highlighted
 * snippet background. Each of the three branches sets all four views, so a recycled row never
 * keeps content from its previous item.
 */
package com.prirelio.android.ui.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirelio.android.R;
import com.prirelio.android.commons.NotificationBuilder;
import com.prirelio.android.model.NotificationModel;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

public class NotificationModelAdapter extends ArrayAdapter<NotificationModel> {
    /**
     * Same list instance handed to the superclass; getView indexes into it directly.
     */
    private ArrayList<NotificationModel> notifications;
    private LayoutInflater inflater;
    private Context context;
    DisciplinesHandler disciplinesHandler;

    public NotificationModelAdapter(Context context, int textViewResourceId, ArrayList<NotificationModel> notifications) {
        super(context, textViewResourceId, notifications);
        this.context = context;
        this.notifications = notifications;
        // Maps server discipline names to display names for action notifications.
        this.disciplinesHandler = new DisciplinesHandler(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is; a new one is inflated only when the list view offers
        // none.
        if (v == null) {
            v = inflater.inflate(R.layout.notification_list_item, null);
        }

        NotificationModel notification = notifications.get(position);
        // A null entry leaves the row exactly as it was passed in.
        if (notification != null) {
            TextView snippetText = (TextView) v.findViewById(R.id.notification_item_snippet_text);
            ImageView avatarView = (ImageView) v.findViewById(R.id.notification_item_details_avatar);
            TextView discipline = (TextView) v.findViewById(R.id.notification_item_discipline_text);
            TextView dateText = (TextView) v.findViewById(R.id.notification_item_date_text);

            // Both cases set the background explicitly, so a recycled row that was unread doesn't
            // stay highlighted.
            if (notification.isUnread())
                snippetText.setBackgroundResource(R.color.abs__background_holo_light);
            else
                snippetText.setBackgroundResource(android.R.color.transparent);

            // for activity actions notifications :
            // - User avatar
            // - Owner - person who owns activity
            // - Date
            // - Action
            // - Discipline
            if (notification.isActivitiesAcionNotification()) {
                String avatarUrl = notification.getUser().getAvatar();

                // Without an avatar URL the image is set to transparent, which clears any picture
                // left from a recycled row.
                if (avatarUrl != null)
                    UrlImageViewHelper.setUrlDrawable(avatarView, avatarUrl);
                else
                    avatarView.setImageResource(android.R.color.transparent);

                // True when the signed-in user from AuthSessionStore owns the activity; this picks
                // the wording NotificationBuilder uses for the action.
                Boolean isOwner = AuthSessionStore.getUser(this.context).getId().equals(notification.getOwner().getId());
                discipline.setText(disciplinesHandler.getDisplayNameForServerName(notification.getDiscipline()));
                snippetText.setText(NotificationBuilder.getNotificationMessage(this.context, isOwner, notification.getUser().getName(), notification.getAction()));
                dateText.setText(DateTimeStringResolver.getFormatedDateTime(notification.getCreatedAt(), this.context));
            }
            // for personal notifications :
            // - User avatar
            // - User name
            // - Date
            // - Action
            else if (notification.isPersonalNotification()) {
                String avatarUrl = notification.getUser().getAvatar();

                if (avatarUrl != null)
                    UrlImageViewHelper.setUrlDrawable(avatarView, avatarUrl);
                else
                    avatarView.setImageResource(android.R.color.transparent);

                // Personal notifications carry no discipline, so the app name fills that label.
                discipline.setText(this.context.getString(R.string.app_name));
                // This overload takes no ownership flag, unlike the action-notification case.
                snippetText.setText(NotificationBuilder.getNotificationMessage(this.context, notification.getUser().getName(), notification.getAction()));
                dateText.setText(DateTimeStringResolver.getFormatedDateTime(notification.getCreatedAt(), this.context));
            }
            // for app notifications :
            // - Prirelio logo
            // - Action
            else {
                // App notifications have no discipline or date, so both fields are cleared for a
                // recycled row.
                avatarView.setImageResource(R.drawable.ic_launcher);
                discipline.setText("");
                dateText.setText("");

                // Only the "welcome" action gets its own message; any other app action shows the
                // unknown-notification text.
                if (notification.getAction().equals("welcome"))
                    snippetText.setText(NotificationBuilder.getNotificationMessage(this.context, notification.getAction()));
                else
                    snippetText.setText(R.string.notifications_unknown);
            }

        }
        return v;
    }
}
