/*
 * Stand-in for com.google.android.maps.MapView from the Google Maps API v1 add-on, which no
 * registry serves (the map renderer is not available here). A plain view that works without
 * tiles: it keeps a centre and a zoom level (1..21), works out spans and a projection from them
 * (Web Mercator, 256 px tiles), draws a plain background and then its overlays, hands touch events
 * and taps to its overlays, and places child views (such as balloons) at points on the map with
 * MapView.LayoutParams.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    /** Size assumed for the spans and the projection while the view has not been laid out. */
    static final int DEFAULT_WIDTH = 480;
    static final int DEFAULT_HEIGHT = 800;

    private static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int BACKGROUND_COLOR = 0xFFE9E5DC;

    /** Places a child view relative to a point on the map (or to a pixel when point is null). */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        /**
         * The anchor is the point's pixel moved by (x, y), or the pixel (x, y) when point is null;
         * alignment says which part of the child sits on the anchor (Gravity bits).
         */
        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private final int touchSlop;

    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;

    // State of the touch gesture under way, to tell a tap from a drag or a long press.
    private boolean tapPossible;
    private float downX;
    private float downY;
    private long downTime;

    public MapView(Context context, String apiKey) {
        // apiKey is ignored; the real view needs a valid key to fetch map tiles.
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /** The live list of overlays: drawn in order, given touches and taps in reverse order. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** Height of the visible area in microdegrees of latitude. */
    public int getLatitudeSpan() {
        return latitudeSpanAt(zoomLevel);
    }

    /** Width of the visible area in microdegrees of longitude. */
    public int getLongitudeSpan() {
        return longitudeSpanAt(zoomLevel);
    }

    /** Does nothing: the stand-in shows no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    // ---- state changes, through MapController ----

    void setCenterInternal(GeoPoint point) {
        if (point == null) {
            throw new NullPointerException("point");
        }
        double lat = point.getLatitudeE6() / 1E6;
        double lon = point.getLongitudeE6() / 1E6;
        if (Math.abs(lat) > MAX_LATITUDE || lon < -180 || lon > 180) {
            point = new GeoPoint((int) Math.round(clampLatitude(lat) * 1E6),
                    (int) Math.round(wrapLongitude(lon) * 1E6));
        }
        center = point;
        mapChanged();
    }

    int setZoomInternal(int zoom) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mapChanged();
        return zoomLevel;
    }

    private void mapChanged() {
        requestLayout();
        invalidate();
    }

    // ---- Web Mercator arithmetic ----

    int latitudeSpanAt(int zoom) {
        double world = worldSize(zoom);
        double centerY = latitudeToY(center.getLatitudeE6() / 1E6, world);
        double half = mapHeight() / 2.0;
        double north = yToLatitude(centerY - half, world);
        double south = yToLatitude(centerY + half, world);
        return (int) Math.round((north - south) * 1E6);
    }

    int longitudeSpanAt(int zoom) {
        double degrees = Math.min(360.0, mapWidth() * 360.0 / worldSize(zoom));
        return (int) Math.round(degrees * 1E6);
    }

    private int mapWidth() {
        return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
    }

    private int mapHeight() {
        return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
    }

    private static double worldSize(int zoom) {
        return (double) TILE_SIZE * (1L << zoom);
    }

    private static double longitudeToX(double lon, double world) {
        return (lon + 180.0) / 360.0 * world;
    }

    private static double latitudeToY(double lat, double world) {
        double sin = Math.sin(Math.toRadians(clampLatitude(lat)));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static double yToLatitude(double y, double world) {
        double clamped = Math.max(0, Math.min(world, y));
        double n = Math.PI * (1 - 2 * clamped / world);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static double clampLatitude(double lat) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
    }

    private static double wrapLongitude(double lon) {
        double wrapped = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return wrapped == -180.0 && lon > 0 ? 180.0 : wrapped;
    }

    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize(zoomLevel);
            double dx = longitudeToX(in.getLongitudeE6() / 1E6, world)
                    - longitudeToX(center.getLongitudeE6() / 1E6, world);
            // The nearer copy of the point when the map shows the 180th meridian.
            if (dx > world / 2) {
                dx -= world;
            } else if (dx < -world / 2) {
                dx += world;
            }
            double dy = latitudeToY(in.getLatitudeE6() / 1E6, world)
                    - latitudeToY(center.getLatitudeE6() / 1E6, world);
            out.x = (int) Math.round(mapWidth() / 2.0 + dx);
            out.y = (int) Math.round(mapHeight() / 2.0 + dy);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize(zoomLevel);
            double lon = center.getLongitudeE6() / 1E6 + (x - mapWidth() / 2.0) * 360.0 / world;
            double centerY = latitudeToY(center.getLatitudeE6() / 1E6, world);
            double lat = yToLatitude(centerY + (y - mapHeight() / 2.0), world);
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(wrapLongitude(lon) * 1E6));
        }
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Only the non-shadow pass runs; the real map first calls every overlay with shadow
            // true.
            overlay.draw(canvas, this, false);
        }
    }

    // ---- touches ----

    /**
     * Reached for touches no child view (balloon) took. Each event goes to the overlays, last
     * added first, until one returns true. A down and up within the touch slop, quicker than a
     * long press and not consumed by an overlay, is a tap: onTap goes to the overlays, last added
     * first, until one returns true. The map keeps the whole gesture, so it always returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
        for (int i = snapshot.size() - 1; i >= 0 && !consumed; i--) {
            consumed = snapshot.get(i).onTouchEvent(event, this);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapPossible = !consumed;
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                break;
            // Dragging never pans the map here, unlike the real view, which scrolls with the
            // finger.
            case MotionEvent.ACTION_MOVE:
                if (movedBeyondSlop(event)) {
                    tapPossible = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean tap = tapPossible && !consumed && !movedBeyondSlop(event)
                        && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
                tapPossible = false;
                if (tap) {
                    dispatchTap((int) downX, (int) downY);
                }
                break;
            default:
                // A second finger or a cancel ends any tap.
                tapPossible = false;
                break;
        }
        return true;
    }

    private boolean movedBeyondSlop(MotionEvent event) {
        return Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
    }

    private void dispatchTap(int x, int y) {
        GeoPoint point = projection.fromPixels(x, y);
        List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).onTap(point, this)) {
                invalidate();
                return;
            }
        }
        invalidate();
    }

    // ---- child views ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int alignment = Gravity.TOP | Gravity.LEFT;
            anchor.set(0, 0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams) {
                LayoutParams mapParams = (LayoutParams) params;
                if (mapParams.point != null) {
                    projection.toPixels(mapParams.point, anchor);
                }
                anchor.offset(mapParams.x, mapParams.y);
                alignment = mapParams.alignment;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = anchor.x;
            int top = anchor.y;
            int horizontal = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                left -= width / 2;
            } else if (horizontal == Gravity.RIGHT) {
                left -= width;
            }
            int vertical = alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.CENTER_VERTICAL) {
                top -= height / 2;
            } else if (vertical == Gravity.BOTTOM) {
                top -= height;
            }
            child.layout(left, top, left + width, top + height);
        }
    }
}
