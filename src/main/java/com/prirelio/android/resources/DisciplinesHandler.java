package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.R;
import com.google.inject.Inject;

public class DisciplinesHandler extends ItemsHandler {

	@Inject
	public DisciplinesHandler(Context context) {
		super(context, R.array.disciplines, R.array.disciplines_server);
	}
}
