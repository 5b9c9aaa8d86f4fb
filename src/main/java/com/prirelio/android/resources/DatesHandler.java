/*
 * Date choices for spinners, built from the paired dates and dates_server string arrays.
 */
package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.R;
import com.google.inject.Inject;

public class DatesHandler extends ItemsHandler {

	@Inject
	public DatesHandler(Context context) {
		super(context, R.array.dates, R.array.dates_server);
	}
}
