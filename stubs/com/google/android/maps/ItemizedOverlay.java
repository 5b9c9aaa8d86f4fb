/*
 * Stand-in for com.google.android.maps.ItemizedOverlay from the Google Maps API v1 add-on, which
 * no registry serves (the map renderer is not available here). Keeps the items a subclass hands
 * out through createItem/size, draws each item's marker (or the default marker) at its point, and
 * calls onTap(index) when a tap lands inside an item's marker.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    /** Half the side of the square that counts as a hit for a marker with no size. */
    private static final int EMPTY_MARKER_HIT_RADIUS = 16;

    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Sets the marker's bounds so that its centre sits on the item's point. */
    protected static Drawable boundCenter(Drawable marker) {
        if (marker != null) {
            int w = Math.max(0, marker.getIntrinsicWidth());
            int h = Math.max(0, marker.getIntrinsicHeight());
            marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        }
        return marker;
    }

    /** Reads all items again through size() and createItem(i). */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
        if (lastFocusedIndex >= count) {
            lastFocusedIndex = -1;
        }
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    /** The item read by the last populate(). */
    public final Item getItem(int position) {
        return items.get(position);
    }

    /** Called when a tap hits the marker of the item at index; true consumes the tap. */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is drawn in the shadow pass here; the real overlay draws a shadow for each
        // marker.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point point = new Point();
        // Items draw in index order here; the real overlay orders them by latitude, southern items
        // on top.
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** Hits the topmost item (the last drawn) whose marker contains the tapped pixel. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), point);
            if (hitBounds(markerOf(item), point).contains(tap.x, tap.y)) {
                lastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    private static Rect hitBounds(Drawable marker, Point at) {
        Rect bounds = marker != null ? marker.copyBounds() : new Rect();
        if (bounds.isEmpty()) {
            bounds.set(-EMPTY_MARKER_HIT_RADIUS, -EMPTY_MARKER_HIT_RADIUS,
                    EMPTY_MARKER_HIT_RADIUS, EMPTY_MARKER_HIT_RADIUS);
        }
        bounds.offset(at.x, at.y);
        return bounds;
    }
}
