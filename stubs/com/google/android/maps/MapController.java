/*
 * Stand-in for com.google.android.maps.MapController from the Google Maps API v1 add-on, which no
 * registry serves (the map renderer is not available here). Moves and zooms its MapView at once;
 * there is no animation.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Without a renderer there is nothing to animate: the centre moves at once. */
    public void animateTo(GeoPoint point) {
        mapView.setCenterInternal(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenterInternal(point);
    }

    /** Sets the zoom, clamped to 1..21, and returns the zoom now in effect. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomInternal(zoomLevel);
    }

    /** Zooms in one level; false when already at the closest zoom. */
    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return mapView.setZoomInternal(before + 1) != before;
    }

    /**
     * Picks the closest zoom at which the visible spans (around the current centre) cover the
     * given spans in microdegrees.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM
                && (mapView.latitudeSpanAt(zoom) < Math.abs(latSpanE6)
                        || mapView.longitudeSpanAt(zoom) < Math.abs(lonSpanE6))) {
            zoom--;
        }
        mapView.setZoomInternal(zoom);
    }
}
