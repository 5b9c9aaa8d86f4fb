/*
 * Holds the activity markers drawn on a MapView and opens an activity's details when its balloon
 * is tapped. addOverlay and clear change the backing list and then call populate, which makes the
 * base class read size() and createItem(i) again. Resetting the last focused index before each
 * populate keeps a stale focus index from outliving the changed list. Balloons are built by
 * ActivityBalloonSnippetView.
 */
package com.prirelio.android.ui.find.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.prirelio.android.ui.details.DetailsActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

public class ActivitiesOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<ActivityOverlayItem> {
	
	private ArrayList<ActivityOverlayItem> overlays = new ArrayList<ActivityOverlayItem>();
	private Context context;
	
	public ActivitiesOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter sets the default marker's bounds so that it is centred on its point.
		super(boundCenter(defaultMarker), mapView);
		context = mapView.getContext();
		// Populating the empty list leaves the overlay valid before any item has been added.
		populate();
	}
	
	public void clear() {
		overlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}
	
	public void addOverlay(ActivityOverlayItem overlay) {
		// Each item's own marker is re-bounded the same way, so custom markers line up with the
		// default one.
		overlay.setMarker(boundCenter(overlay.getMarker(0)));
		overlays.add(overlay);
		setLastFocusedIndex(-1);
		populate();
	}
	
	@Override
	protected ActivityOverlayItem createItem(int i) {
		return overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	@Override
	protected boolean onBalloonTap(int index, final ActivityOverlayItem item) {
		if (item != null && item.getActivityModel() != null) {
			Intent detailsIntent = new Intent(context, DetailsActivity.class);
			detailsIntent.putExtra("activityDetails", item.getActivityModel());
			context.startActivity(detailsIntent);
		}
        // The tap is consumed even when the item or its model is null.
        return true;
    }
	
	@Override
	protected BalloonOverlayView<ActivityOverlayItem> createBalloonOverlayView() {
		return new ActivityBalloonSnippetView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}
}
