/*
 * Carries the address text from a geocode, which may be an empty string.
 */
package com.prirelio.android.commons;

public class GeocodeDoneEvent {
	String result;
	
	public GeocodeDoneEvent(String result) {
		super();
		this.result = result;
	}

	public String getResult() {
		return result;
	}
	
	
}
