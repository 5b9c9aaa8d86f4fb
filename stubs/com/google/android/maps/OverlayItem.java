/*
 * Stand-in for com.google.android.maps.OverlayItem from the Google Maps API v1 add-on, which no
 * registry serves (the map renderer is not available here). A point with a title, a snippet and
 * an optional marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Lacks the add-on's ITEM_STATE_* masks and setState.
 */
public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    /** The item's own marker; when null the overlay's default marker is drawn. */
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /** The stand-in has no per-state markers, so the state bits are ignored. */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
