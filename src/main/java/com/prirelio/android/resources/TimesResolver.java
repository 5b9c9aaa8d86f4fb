package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.time.TimeRange;
import com.google.inject.Inject;

/**
 * Turns an activity's time of day into text: "from - to" for a range, else the time's display name.
 */
public class TimesResolver {

	private TimesHandler timesHandler;

	@Inject
	public TimesResolver(Context context) {
		timesHandler = new TimesHandler(context);
	}

	public String resolveString(ActivityModel activityModel) {
		// With no time of day, the header's display name is shown.
		TimeRange time = activityModel.getTime() == null ? null : activityModel.getTime().getTime();
		if (time == null) {
			return timesHandler.getHeader().getDisplayRepresentation();
		}
		// A range prints from and to as they are; any other type goes through the display names,
		// and an unknown type is shown as it is.
		if ("range".equals(time.getType())) {
			return time.getFrom() + " - " + time.getTo();
		}
		return timesHandler.getDisplayNameForServerName(time.getType());
	}
}
