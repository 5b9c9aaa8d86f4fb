package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.time.TimeRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts for dates: an activity's day (or days) and a moment such as an update time.
 */
public class DateTimeStringResolver {

	private static final String DAY_FORMAT = "yyyy-MM-dd";

	/**
	 * The days the server resolved ("from" and "to", as yyyy-MM-dd) in the user's format; without
	 * them, the date's display name.
	 */
	public static String getFormatedDate(ActivityModel activityModel, Context context) {
		// With no time or no date, the header's display name is shown.
		TimeRange date = activityModel.getTime() == null ? null : activityModel.getTime().getDate();
		if (date == null) {
			return new DatesHandler(context).getHeader().getDisplayRepresentation();
		}
		String from = formatDay(date.getFrom(), context);
		// Without a resolved first day, a named type such as "today" is shown by its display name.
		if (from == null) {
			return new DatesHandler(context).getDisplayNameForServerName(date.getType());
		}
		String to = formatDay(date.getTo(), context);
		// One day is shown when "to" is missing or equal: from and to both 2013-07-01 give one
		// formatted day, not "a - a".
		return (to == null || to.equals(from)) ? from : from + " - " + to;
	}

	public static String getFormatedDateTime(Date date, Context context) {
		if (date == null) {
			// A missing date gives empty text.
			return "";
		}
		return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	private static String formatDay(String day, Context context) {
		if (day == null) {
			return null;
		}
		try {
			// Parsed with Locale.US so the digits are read the same under any user locale.
			Date parsed = new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(day);
			DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
			return format.format(parsed);
		} catch (ParseException e) {
			// A day that does not parse is shown as it is.
			return day;
		}
	}
}
