/*
 * Marker event with no data, fired when a geocoding task fails.
 */
package com.prirelio.android.commons;

public class GeocodeFailEvent {}
