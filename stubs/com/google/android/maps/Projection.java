/*
 * Stand-in for com.google.android.maps.Projection from the Google Maps API v1 add-on, which no
 * registry serves (the map renderer is not available here). MapView hands out an implementation
 * that follows its current centre, zoom and size.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Lacks the add-on's metersToEquatorPixels.
 */
public interface Projection {

    /** Screen pixel of a point, relative to the MapView's top left; out may be null. */
    Point toPixels(GeoPoint in, Point out);

    /** The point under a screen pixel, relative to the MapView's top left. */
    GeoPoint fromPixels(int x, int y);
}
