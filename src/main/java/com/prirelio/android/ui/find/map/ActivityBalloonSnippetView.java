/*
 * Builds the content of the balloon shown over a tapped activity marker. setupView inflates the
 * balloon layout into the given parent and keeps references to its three text views and its image
 * view. setBalloonData fills those views from an ActivityOverlayItem and relies on setupView
 * having already run. The item's title holds the discipline's server name, which is turned into a
 * display name. The date is formatted from the item's model, and the author's avatar is loaded
 * from its URL or cleared.
 */
package com.prirelio.android.ui.find.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirelio.android.R;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.resources.DisciplinesHandler;
import com.google.android.maps.OverlayItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

public class ActivityBalloonSnippetView<Item extends OverlayItem> extends BalloonOverlayView<ActivityOverlayItem> {
	private Context context;
	private TextView discipline;
	private TextView snippet;
	private TextView date;
	private DisciplinesHandler disciplinesHandler;
	private ImageView image;

    public ActivityBalloonSnippetView(Context context, int balloonBottomOffset) {
        super(context, balloonBottomOffset);
        // Kept because setBalloonData needs a context for date formatting and receives none.
        this.context = context;
    }

    @Override
    protected void setupView(Context context, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a parent attaches the layout to it and returns the parent, so the lookups
		// below search inside the parent.
		View container = inflater.inflate(R.layout.balloon_overlay_for_activity, parent);
        disciplinesHandler = new DisciplinesHandler(context);
		discipline = (TextView) container.findViewById(R.id.balloon_item_discipline);
		snippet = (TextView) container.findViewById(R.id.balloon_item_snippet);
		date = (TextView) container.findViewById(R.id.balloon_item_date);
        image = (ImageView) container.findViewById(R.id.balloon_item_image);
    }
	
	@Override
	protected void setBalloonData(ActivityOverlayItem item, ViewGroup parent) {
		// The item's title is the activity's discipline, as set in ActivityOverlayItem.
		discipline.setText(disciplinesHandler.getDisplayNameForServerName(item.getTitle()));
		snippet.setText(item.getSnippet());
		date.setText(DateTimeStringResolver.getFormatedDate(item.getActivityModel(), context));
        // Requires the item's model and that model's author to be non-null.
        String avatarUrl = item.getActivityModel().getAuthor().getAvatar();
        if (avatarUrl != null) {
            UrlImageViewHelper.setUrlDrawable(image, avatarUrl);
        } else {
            // A null avatar clears the image, so a picture shown earlier in this view is not left
            // in place.
            image.setImageResource(android.R.color.transparent);
        }
	}
}
