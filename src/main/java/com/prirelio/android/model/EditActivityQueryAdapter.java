/*
 * Carries the subset of an ActivityModel's fields sent when an activity is edited.
 */
package com.prirelio.android.model;

import com.prirelio.android.model.time.TimeModel;

import java.io.Serializable;

/**
 *  Holds only the activity fields that are sent when editing an activity
 *
 */
public class EditActivityQueryAdapter implements Serializable {

	private static final long serialVersionUID = 4616944124210685252L;
	private String discipline;
	private double[] location;
	private String description;
	private TimeModel time;
	private String location_name;
	private Integer location_zoom;

	public EditActivityQueryAdapter(){
		
	}
	
	public EditActivityQueryAdapter(ActivityModel activityModel){

		discipline = activityModel.getDiscipline();
		// Builds a fresh array in the same [lon, lat] order used by ActivityModel, so changes to
		// it do not reach the model. time, by contrast, refers to the same TimeModel object as the
		// model.
		location = new double[]{activityModel.getLon(),activityModel.getLat()};
		description = activityModel.getDescription();
		time = activityModel.getTime();
		location_name = activityModel.getLocationName();
		location_zoom = activityModel.getLocationZoom();
	}
	
	
}
