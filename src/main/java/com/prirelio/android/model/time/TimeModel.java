package com.prirelio.android.model.time;

import java.io.Serializable;

/**
 * When an activity happens: its date and its time of day.
 */
public class TimeModel implements Serializable {
	private static final long serialVersionUID = 6034981540271738262L;
	/**
	 * Either part may be null; the resolvers then show the header's display name.
	 */
	private TimeRange date;
	private TimeRange time;

	public TimeRange getDate() {
		return date;
	}

	public void setDate(TimeRange date) {
		this.date = date;
	}

	public TimeRange getTime() {
		return time;
	}

	public void setTime(TimeRange time) {
		this.time = time;
	}
}
