/*
 * Binds a list of comments to list rows, filling in each author's avatar, name, comment body and
 * formatted creation time. Tapping the author name opens that author's profile screen. The adapter
 * reads rows from the same list object it hands to the ArrayAdapter base, so entries changed
 * through the base's add and clear are the ones getView indexes.
 */
package com.prirelio.android.ui.details;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.CommentModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.ui.user.UserActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<CommentModel> {

	/**
	 * The list given to the base class; getView reads it directly by position.
	 */
	private ArrayList<CommentModel> comments;
	private LayoutInflater inflater;
	private Context context;

	public CommentAdapter(Context context, int textViewResourceId,
			ArrayList<CommentModel> comments) {
		super(context, textViewResourceId, comments);
		this.context = context;
		this.comments = comments;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {

			// A null convertView means no row is being recycled, so a new row is inflated. A
			// recycled row keeps its views and is rebound below. With no parent passed, the layout
			// root's own layout parameters are not applied.
			v = inflater.inflate(R.layout.comment_list_item, null);

		}

		final CommentModel comment = comments.get(position);

		// A null entry leaves the row exactly as it was inflated or recycled.
		if (comment != null) {

			ImageView avatarView = (ImageView) v
					.findViewById(R.id.user_avatar);
			TextView authorText = (TextView) v
					.findViewById(R.id.comment_item_author_text);

			// A new listener is set on every bind, replacing the one from the row's previous
			// comment, so a tap opens the author this row now shows.
			authorText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Analytics.trackEvent("ui_action", "show_user_profile", "comment_author_item");
					
					Intent userIntent = new Intent(context, UserActivity.class);
					UserModel userModel = comment.getAuthor();
					// The author travels to the profile screen as an intent extra under the key
					// "UserModel".
					userIntent.putExtra("UserModel", userModel);
					context.startActivity(userIntent);
				} 
			});
			
			TextView bodyText = (TextView) v.findViewById(R.id.comment_item_body_text);
			TextView createdAtText = (TextView) v
					.findViewById(R.id.comment_item_create_at);

			if (avatarView != null) {
				String avatarUrl = comment.getAuthor()
						.getAvatar();
				// With no avatar URL the placeholder is set, so a recycled row drops the previous
				// author's picture.
				if (avatarUrl != null) {
					UrlImageViewHelper.setUrlDrawable(avatarView,
							avatarUrl);
				} else {
					avatarView.setImageResource(R.drawable.user_avatar_placeholder);
				}
			}
			if (authorText != null) {
				authorText.setText(comment.getAuthor().getName());
			}
			if (bodyText != null) {
				bodyText.setText(comment.getBody());
			}
			// With no creation time the time view is left untouched.
			if (createdAtText != null && comment.getCreatedAt() != null) {
				createdAtText
						.setText(DateTimeStringResolver
								.getFormatedDateTime(comment.getCreatedAt(),
										context));
			}
		}

		return v;
	}

}
