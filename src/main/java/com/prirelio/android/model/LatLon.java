package com.prirelio.android.model;

import java.io.Serializable;

/**
 * A point in degrees; Rectangle reads the fields directly.
 */
public class LatLon implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized points readable after the class changes.
	 */
	private static final long serialVersionUID = 3183914440297427211L;
	double lat;
	double lon;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
