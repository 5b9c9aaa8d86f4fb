package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.R;
import com.google.inject.Inject;

public class DisciplinesHandler extends ItemsHandler {

	/**
	 * R.array.disciplines and R.array.disciplines_server are paired by index.
	 */
	@Inject
	public DisciplinesHandler(Context context) {
		super(context, R.array.disciplines, R.array.disciplines_server);
	}

	/**
	 * Moves the discipline with this server name to the top of the items, right after the header.
	 */
	public void reorderToTopWithHeader(String serverName) {
		int index = indexOf(serverName);
		if (index >= 0) {
			// Removing and adding at 0 moves the item; those before it shift down by one. An
			// unknown name changes nothing.
			getItems().add(0, getItems().remove(index));
		}
	}
}
