/*
 * Stores and restores the find screen's starting state (selected date and time, favourite
 * discipline, last map position and zoom) in a private SharedPreferences file. init must run
 * before any save or getter, because it opens the preferences and computes the defaults. Each
 * getter returns the stored value when one exists, otherwise the default set by init. Position is
 * stored as a float, so a saved latitude keeps only about seven significant digits.
 */
package com.prirelio.android.ui.find;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import com.prirelio.android.resources.DatesHandler;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.TimesHandler;
import com.prirelio.android.resources.models.Item;
import com.google.inject.Inject;

public class InitialConfiguration {

    private static final String SELECTED_DATE = "SELECTED_DATE";
    private static final String SELECTED_TIME = "SELECTED_TIME";
    private static final String FAVOURITE_DISCIPLINE = "FAVOURITE_DISCIPLINE";
    private static final String LAST_LAT = "LAST_LAT";
    private static final String LAST_LON = "LAST_LON";
    private static final String LAST_ZOOM_LEVEL = "LAST_ZOOM_LEVEL";
    private static final String QUERY_MANAGER_STORE = "QUERY_MANAGER_STORE";

    @Inject
    Context context;
    private String defaultInitDate;
    private String defaultInitTime;
    private String defaultFavouriteDiscipline;

    /**
     * Fallback zoom and coordinates, used when there is neither a saved position nor a last known
     * network location.
     */
    private int defaultZoomLevel = 12;
    private double defaultLat = 49;
    private double defaultLon = 19;

    SharedPreferences myPrefs;

    public void init(DisciplinesHandler disciplinesHandler, DatesHandler datesHandler, TimesHandler timesHandler) {
        // Preferences are opened only once; later init calls just recompute the defaults.
        if (myPrefs == null)
            myPrefs = context.getSharedPreferences(QUERY_MANAGER_STORE, Context.MODE_PRIVATE);

        // Default date and time are the server representations of the handlers' header items; the
        // default discipline is the item at position 0.
        defaultInitDate = datesHandler.getHeader().getServerRepresentation();
        defaultInitTime = timesHandler.getHeader().getServerRepresentation();
        defaultFavouriteDiscipline = disciplinesHandler.getItemAtPosition(0, true).getServerRepresentation();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is asked; if it has no fix, the defaults keep their field
        // values.
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (lastKnownLocation != null) {
            defaultLat = lastKnownLocation.getLatitude();
            defaultLon = lastKnownLocation.getLongitude();
        }
    }

    /**
     * The spinners must hold Item objects, since their selections are cast to Item to read the
     * server representation.
     */
    public boolean save(Spinner dates, Spinner times, float lastLat, float lastLon, int zoomLevel) {
        SharedPreferences.Editor edit = myPrefs.edit();
        edit.putString(SELECTED_DATE, ((Item) dates.getSelectedItem()).getServerRepresentation());
        edit.putString(SELECTED_TIME, ((Item) times.getSelectedItem()).getServerRepresentation());
        edit.putFloat(LAST_LAT, lastLat);
        edit.putFloat(LAST_LON, lastLon);
        edit.putInt(LAST_ZOOM_LEVEL, zoomLevel);


        // commit writes synchronously and returns whether the write succeeded.
        return edit.commit();
    }

    /**
     * Saves only the map position and zoom, leaving the stored date and time unchanged.
     */
    public boolean save(float lastLat, float lastLon, int zoomLevel) {
        SharedPreferences.Editor edit = myPrefs.edit();
        edit.putFloat(LAST_LAT, lastLat);
        edit.putFloat(LAST_LON, lastLon);
        edit.putInt(LAST_ZOOM_LEVEL, zoomLevel);

        return edit.commit();
    }

    public boolean updateFavouriteDiscipline(String serverString) {
        SharedPreferences.Editor edit = myPrefs.edit();
        edit.putString(FAVOURITE_DISCIPLINE, serverString);
        return edit.commit();
    }

    // Getters
    public String getFavouriteDiscipline() {
        return myPrefs.getString(FAVOURITE_DISCIPLINE, defaultFavouriteDiscipline);
    }

    public String getInitialDate() {
        return myPrefs.getString(SELECTED_DATE, defaultInitDate);
    }

    public String getInitialTime() {
        return myPrefs.getString(SELECTED_TIME, defaultInitTime);
    }

    public double getInitialLat() {
        // The double default is narrowed to float to match how the value is stored, then widened
        // back on return.
        return myPrefs.getFloat(LAST_LAT, (float) defaultLat);
    }

    public double getInitialLon() {
        return myPrefs.getFloat(LAST_LON, (float) defaultLon);
    }

    public int getInitialZoomLevel() {
        return myPrefs.getInt(LAST_ZOOM_LEVEL, defaultZoomLevel);
    }
}
