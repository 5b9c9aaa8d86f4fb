package com.prirelio.android.ui.find.map;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Feeds the map's touch events to a GestureDetector, so the listener hears of long presses,
 * flings and double taps on the map.
 */
public class MapGestureDetectorOverlay extends Overlay {

    private GestureDetector gestureDetector;

    public MapGestureDetectorOverlay(GestureDetector.OnGestureListener onGestureListener) {
        // The detector uses a handler on the calling thread, so it must be built on a thread with
        // a looper, such as the UI thread.
        gestureDetector = new GestureDetector(onGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // A true result consumes the event, so later overlays and the map itself don't see it.
        return gestureDetector.onTouchEvent(e);
    }
}
