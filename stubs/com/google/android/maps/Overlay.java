/*
 * Stand-in for com.google.android.maps.Overlay from the Google Maps API v1 add-on, which no
 * registry serves (the map renderer is not available here). MapView calls these hooks: draw in
 * list order, onTouchEvent in reverse list order until one returns true, and onTap (in reverse
 * order until one returns true) when a touch was a tap.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Lacks the add-on's draw overload with a time argument and its key and trackball hooks.
 */
public abstract class Overlay {

    public Overlay() {
    }

    /** Draws this overlay over the map; MapView calls it with shadow == false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Sees every touch event that reaches the map; returning true consumes it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Called for a tap (down and up close together, quickly); returning true consumes it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
