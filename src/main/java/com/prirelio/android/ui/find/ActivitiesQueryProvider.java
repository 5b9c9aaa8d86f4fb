/*
 * Declares what the find-activity screens need from their host: registering
 * ActivitiesUpdatedListener instances, issuing activity queries, moving and reading the map,
 * holding the fetched activities, and reaching the date, time and discipline handlers and the
 * InitialConfiguration store. updateFavouriteDiscipline takes a discipline's server
 * representation, which is the form InitialConfiguration persists.
 */
package com.prirelio.android.ui.find;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.LatLon;
import com.prirelio.android.model.Rectangle;
import com.prirelio.android.resources.DatesHandler;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.TimesHandler;
import com.google.android.maps.GeoPoint;

public interface ActivitiesQueryProvider {
    public void addListenerToQueryManager(ActivitiesUpdatedListener listener);
    public ActivityModel buildNewModelActivity();

    public void makeRequest(GeoPoint midGeoPoint);

    public void makeRequestForFavouriteDescipline();

    public void animateMapTo(Rectangle searchedRect);

    public LatLon getMapCenter();

    public void setActivities(ActivityModel[] activities);

    public ActivityModel[] getActivities();

    public void toggleSlidingMenu();

    public void filterActivitiesByMap(ActivityModel[] activities);

    public void centerMapToMyLocation();

    public void centerMapToLastKnownLocation();

    public boolean isMapInitialized();

    public Rectangle getMapRect();

    DatesHandler getDatesHandler();

    TimesHandler getTimesHandler();

    DisciplinesHandler getDisciplinesHandler();

    InitialConfiguration getInitialConfiguration();

    void updateFavouriteDiscipline(String serverString);
}
