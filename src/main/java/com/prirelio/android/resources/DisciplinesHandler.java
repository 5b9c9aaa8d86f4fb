package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.R;
import com.prirelio.android.resources.models.Item;
import com.google.inject.Inject;

import java.util.List;

public class DisciplinesHandler extends ItemsHandler {

	@Inject
	public DisciplinesHandler(Context context) {
		super(context, R.array.disciplines, R.array.disciplines_server);
	}

	/**
	 * Moves the discipline with this server name to the top of the items, right after the header.
	 */
	public void reorderToTopWithHeader(String serverName) {
		List<Item> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getServerRepresentation().equals(serverName)) {
				items.add(0, items.remove(i));
				return;
			}
		}
	}
}
