/*
 * Map overlay item that carries its ActivityModel, so that a tap can reach the full activity. The
 * discipline becomes the item's title and the activity snippet becomes its snippet. The item gets
 * the given drawable as its own marker and starts with an empty image URL.
 */
package com.prirelio.android.ui.find.map;

import android.graphics.drawable.Drawable;

import com.prirelio.android.model.ActivityModel;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ActivityOverlayItem extends OverlayItem {

	private ActivityModel activityModel;
	protected String mImageURL;

	public ActivityOverlayItem(GeoPoint point, ActivityModel activity, Drawable drawable) {
		super(point, activity.getDiscipline(), activity.getSnippet());
		this.activityModel = activity;
		mImageURL = "";
		// Setting OverlayItem's protected marker field directly gives this item its own marker in
		// place of the overlay's default.
		mMarker = drawable;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String URL) {
		mImageURL = URL;
	}

	public ActivityModel getActivityModel() {
		return this.activityModel;
	}
}
