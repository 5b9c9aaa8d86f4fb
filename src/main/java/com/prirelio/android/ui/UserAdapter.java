package com.prirelio.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirelio.android.R;
import com.prirelio.android.model.UserModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for user rows (name and avatar) in the given row layout. It keeps its own copy of
 * the users, so clear and add work whatever list the caller passes.
 */
public class UserAdapter extends ArrayAdapter<UserModel> {

	private int layoutResourceId;
	private LayoutInflater inflater;
	private UserAvatarUrlProvider userAvatarUrlProvider;

	public UserAdapter(Context context, int layoutResourceId, List<UserModel> users) {
		// A copy, so clear and add never change the caller's list, and a fixed-size list passed in
		// still allows them.
		super(context, layoutResourceId, new ArrayList<UserModel>(users));
		this.layoutResourceId = layoutResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userAvatarUrlProvider = new UserAvatarUrlProvider(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A new row is inflated only when there is none to recycle; a recycled row keeps its
			// old name and picture until they are set below.
			v = inflater.inflate(layoutResourceId, null);
		}

		// The row layout given to the constructor must hold user_name_text and user_avatar.
		UserModel user = getItem(position);
		TextView nameText = (TextView) v.findViewById(R.id.user_name_text);
		ImageView avatarView = (ImageView) v.findViewById(R.id.user_avatar);
		nameText.setText(user.getName());
		// A missing avatar shows the row's default picture, also on a recycled row.
		if (user.getAvatar() != null)
			UrlImageViewHelper.setUrlDrawable(avatarView, userAvatarUrlProvider.getAvatarUrl(user.getAvatar()));
		else
			avatarView.setImageResource(R.drawable.user_avatar_placeholder);
		return v;
	}
}
