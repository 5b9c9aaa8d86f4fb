/*
 * Time-of-day choices for spinners, built from the paired times and times_server string arrays.
 */
package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.R;
import com.google.inject.Inject;

public class TimesHandler extends ItemsHandler {

	@Inject
	public TimesHandler(Context context) {
		super(context, R.array.times, R.array.times_server);
	}
}
