/*
 * Map bounding box defined by its southwest and northeast LatLon corners, with a midpoint, a
 * point-inside test and a text form.
 */
package com.prirelio.android.model;

import java.io.Serializable;

public class Rectangle implements Serializable{
	private static final long serialVersionUID = -7259047369013493682L;
	/**
	 * Package-private so that contains can read lat and lon directly; both corners must be set
	 * before getCenter, contains or toString is called.
	 */
	LatLon sw;
	LatLon ne;
	
	public LatLon getNe() {
		return ne;
	}
	public LatLon getSw() {
		return sw;
	}
	public void setSw(LatLon sw) {
		this.sw = sw;
	}
	public void setNe(LatLon ne) {
		this.ne = ne;
	}
	/**
	 * Averages each coordinate of the two corners. For example, sw (10, 20) and ne (30, 40) give a
	 * center of (20, 30).
	 */
	public LatLon getCenter(){
		LatLon center = new LatLon();
		center.setLat((ne.getLat() + sw.getLat())/2);
		center.setLon((ne.getLon() + sw.getLon())/2);
		return center;
	}
	
	/**
	 * Both bounds are inclusive, so a point on an edge counts as inside. If sw is not below and
	 * left of ne, no point can pass both checks.
	 */
	public boolean contains(double lat, double lon){
		if(lat >= sw.lat && lat <= ne.lat){
			if(lon >= sw.lon && lon <= ne.lon){
				return true;
			}
		}
		return false;
	}
	
	public String toString(){
		return "("+sw.getLat()+", "+sw.getLon()+") ("+ne.getLat()+", "+ne.getLon()+")";
	}
}
