/*
 * Holds the current search filters (position, delta, discipline, time and date) and turns them
 * into request parameters for ActivitiesClient. Setters only change state; nothing is sent until
 * makeRequest is called, and makeRequest cancels earlier requests before sending a new one.
 */
package com.prirelio.android.ui.find;

import com.prirelio.android.api.ActivitiesClient;
import com.google.inject.Inject;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class FindActivityQueryManager implements Serializable {
    private static final long serialVersionUID = -5563488065544267393L;
    private double lat;
    private double lon;
    private double delta;
    private String discipline;
    private String time;
    private String date;

    @Inject
    transient ActivitiesClient activitiesClient;

    public void addListener(ActivitiesUpdatedListener listener) {
        activitiesClient.addListener(listener);
    }

    public void makeRequest() {
        cancelRequests();
        activitiesClient.requestActivities(getRequestParams());
    }

    private RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        // lat, lon and delta are boxed doubles, never null or empty, so they are always sent; for
        // example, an unset lat goes out as "0.0".
        addParam(params, "lat", lat);
        addParam(params, "lon", lon);
        addParam(params, "delta", delta);
        addParam(params, "discipline", discipline);
        addParam(params, "time", time);
        addParam(params, "date", date);
        return params;
    }

    private void addParam(RequestParams params, String key, Object value) {
        // Skips null and empty strings: with discipline null and time "", neither key is added.
        if (value != null && !value.equals(""))
            params.put(key, String.valueOf(value));
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getDelta() {
        return delta;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String serverRepresentation) {
        this.discipline = serverRepresentation;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String serverRepresentation) {
        this.time = serverRepresentation;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String serverRepresentation) {
        this.date = serverRepresentation;
    }

    public void cancelRequests() {
        activitiesClient.cancelRequests();
    }

    public boolean authorize() {
        return activitiesClient.authorize();
    }

}
