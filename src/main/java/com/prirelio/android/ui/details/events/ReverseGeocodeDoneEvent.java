/*
 * Wraps a geocoded Address and exposes its coordinates and a readable name to event observers.
 */
package com.prirelio.android.ui.details.events;

import android.location.Address;

import com.prirelio.android.commons.GeocodingService;

/**
 * Event carrying the place found for a typed location.
 */
public class ReverseGeocodeDoneEvent {

    private Address address;

    public ReverseGeocodeDoneEvent(Address address) {
        this.address = address;
    }

    public double getLatitude() {
        return address.getLatitude();
    }

    public double getLongitude() {
        return address.getLongitude();
    }

    public String getLocationName() {
        // trim removes whitespace at either end of the formatted address.
        return GeocodingService.addressToString(address).trim();
    }
}
