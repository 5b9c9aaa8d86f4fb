/*
 * Builds a static map image URL centered on a point, with a blue marker at that point, sized to a
 * fraction of the screen. The URL and its size are computed once in the constructor. toString
 * returns the URL, and the getters return the pixel size used in it.
 */
package com.prirelio.android.ui.details;

import android.util.DisplayMetrics;

public class GoogleMapsStaticUrlBuilder {
	
    public static final String baseUrl = "http://maps.google.com/maps/api/staticmap";
    private double centerLat;
    private double centerLng;
    private int zoom;

    
    private DisplayMetrics metrics;
    private String url;
    private int desiredWidth;
    private int desiredHeight;

    public int getWidth() {
            return desiredWidth;
    }

    public int getHeight() {
            return desiredHeight;
    }

    public GoogleMapsStaticUrlBuilder(double centerLat, double centerLng, int zoom, DisplayMetrics metrics) {
            this.centerLat = centerLat;
            this.centerLng = centerLng;
            this.metrics = metrics;
            this.zoom = zoom;

            // Also sets desiredWidth and desiredHeight, so the getters are valid as soon as
            // construction finishes.
            this.url = buildUrl();
    }

    private String buildUrl() {
            // For example, a 1080x1920 screen gives 972 px (90% of the width) and 576 px (30% of
            // the height).
            desiredWidth = (int)Math.round(metrics.widthPixels * 0.9);
            desiredHeight = (int)Math.round(metrics.heightPixels * 0.3);
            // Only a density of exactly DENSITY_HIGH requests scale 2. Every other density, higher
            // ones included, uses 1.
            int scale = 1;

            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                    scale = 2;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(baseUrl);
            sb.append("?center=").append(centerLat).append(",").append(centerLng);
            sb.append("&zoom=").append(zoom);
            sb.append("&size=").append(desiredWidth).append("x").append(desiredHeight);
            // %7C is the URL-encoded "|" that separates the marker style from its location.
            sb.append("&markers=color:blue%7C").append(centerLat).append(",").append(centerLng);
            sb.append("&scale=").append(scale);
            sb.append("&sensor=false");

            return sb.toString();
    }

    @Override
    public String toString() {
            return this.url;
    }
}
