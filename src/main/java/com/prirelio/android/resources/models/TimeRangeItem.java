package com.prirelio.android.resources.models;

/**
 * The "exact" time entry, which also carries the picked start and end times.
 */
public class TimeRangeItem extends Item {
	/**
	 * Both times are null until set; toString still shows only the display string, not the picked
	 * times.
	 */
	private String startDateFormated;
	private String endDateFormated;

	public String getStartDateFormated() {
		return startDateFormated;
	}

	public void setStartDateFormated(String startDateFormated) {
		this.startDateFormated = startDateFormated;
	}

	public String getEndDateFormated() {
		return endDateFormated;
	}

	public void setEndDateFormated(String endDateFormated) {
		this.endDateFormated = endDateFormated;
	}
}
