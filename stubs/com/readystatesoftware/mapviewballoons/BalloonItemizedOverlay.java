/*
 * Small working replacement for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay
 * (the android-mapviewballoons library, which no registry serves), written from the app's calls.
 * Tapping an item's marker opens a balloon for it: a BalloonOverlayView added to the MapView as
 * a child standing above the item's point. Clicking the balloon calls onBalloonTap; tapping the
 * map away from every item closes it.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;
    private final int balloonBottomOffset;
    private BalloonOverlayView<Item> balloonView;
    private int currentIndex = -1;
    private Item currentItem;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
        // The balloon stands on the top edge of the (already bounded) default marker.
        balloonBottomOffset = defaultMarker == null ? 0 : Math.max(0, -defaultMarker.getBounds().top);
    }

    public MapView getMapView() {
        return mapView;
    }

    public int getBalloonBottomOffset() {
        return balloonBottomOffset;
    }

    /** Creates the balloon view, once per overlay; override to show a view of one's own. */
    protected BalloonOverlayView<Item> createBalloonOverlayView() {
        return new BalloonOverlayView<Item>(mapView.getContext(), getBalloonBottomOffset());
    }

    /** Called when the open balloon is clicked; true means the click was handled. */
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    /** Opens the balloon of the tapped item. */
    @Override
    protected boolean onTap(int index) {
        Item item = getItem(index);
        if (balloonView == null) {
            balloonView = createBalloonOverlayView();
            balloonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentItem != null) {
                        onBalloonTap(currentIndex, currentItem);
                    }
                }
            });
        }
        currentIndex = index;
        currentItem = item;
        balloonView.setData(item);
        MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -balloonView.getBottomOffset(),
                MapView.LayoutParams.BOTTOM_CENTER);
        if (balloonView.getParent() == mapView) {
            balloonView.setLayoutParams(params);
        } else {
            detach(balloonView);
            mapView.addView(balloonView, params);
        }
        return true;
    }

    /** A tap that hits no item closes this overlay's balloon. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        boolean hit = super.onTap(p, mapView);
        if (!hit) {
            hideBalloon();
        }
        return hit;
    }

    /** Closes this overlay's balloon (removes it from the MapView). */
    public void hideBalloon() {
        currentIndex = -1;
        currentItem = null;
        if (balloonView != null) {
            detach(balloonView);
        }
    }

    /** Closes the balloons of every balloon overlay on the map, this one included. */
    public void hideAllBalloons() {
        for (Overlay overlay : new ArrayList<Overlay>(mapView.getOverlays())) {
            if (overlay instanceof BalloonItemizedOverlay && overlay != this) {
                ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
            }
        }
        hideBalloon();
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
