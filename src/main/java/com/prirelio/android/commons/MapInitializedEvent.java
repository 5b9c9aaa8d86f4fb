package com.prirelio.android.commons;

/**
 * Marker event with no payload.
 */
public class MapInitializedEvent {}
