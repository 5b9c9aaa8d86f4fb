package com.prirelio.android.model.time;

import java.io.Serializable;

/**
 * A date or time choice: a named type such as "today" or "evening", or "range" with from and to.
 */
public class TimeRange implements Serializable {
	private static final long serialVersionUID = -2608414394513785871L;
	private String type;
	/**
	 * For a date these are read as yyyy-MM-dd days; for a time of day they are shown as they are,
	 * joined by a dash.
	 */
	private String from;
	private String to;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
