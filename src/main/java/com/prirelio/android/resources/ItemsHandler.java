package com.prirelio.android.resources;

import android.content.Context;

import com.prirelio.android.resources.models.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Items read from a pair of string arrays, display names and server names. The first entry of the
 * arrays is the header ("any"), which spinners show first only when asked; positions and indexes
 * then count it.
 */
public class ItemsHandler {
	private Item header;
	private List<Item> items = new ArrayList<Item>();

	public ItemsHandler(Context context, int displayArray, int serverArray) {
		String[] displayNames = context.getResources().getStringArray(displayArray);
		// Paired by index: the server array must be at least as long as the display array, or the
		// loop reads past its end.
		String[] serverNames = context.getResources().getStringArray(serverArray);
		// Entry 0 becomes the header and is never part of items.
		header = new Item(displayNames[0], serverNames[0]);
		for (int i = 1; i < displayNames.length; i++) {
			items.add(new Item(displayNames[i], serverNames[i]));
		}
	}

	public Item getHeader() {
		return header;
	}

	public List<Item> getItems() {
		return items;
	}

	public Item getItemAtPosition(int position, boolean includeHeader) {
		if (includeHeader) {
			// With the header counted, position p is items[p - 1]: position 3 gives items[2].
			return position == 0 ? header : items.get(position - 1);
		}
		return items.get(position);
	}

	/**
	 * Position of the item with this server name; an unknown name gives the first position.
	 */
	public int getIndex(String serverName, boolean includeHeader) {
		int index = indexOf(serverName);
		if (index < 0) {
			// An unknown name gives position 0: the header when it is counted, else the first
			// item.
			return 0;
		}
		// Item index 2 is position 3 when the header is counted.
		return includeHeader ? index + 1 : index;
	}

	/**
	 * An unknown server name is shown as it is.
	 */
	public String getDisplayNameForServerName(String serverName) {
		// Checked first because the header is not in items. A null name matches nothing and is
		// returned as null.
		if (header.getServerRepresentation().equals(serverName)) {
			return header.getDisplayRepresentation();
		}
		int index = indexOf(serverName);
		return index < 0 ? serverName : items.get(index).getDisplayRepresentation();
	}

	/**
	 * Index in getItems() of the item with this server name, or -1.
	 */
	protected int indexOf(String serverName) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins when server names repeat.
			if (items.get(i).getServerRepresentation().equals(serverName)) {
				return i;
			}
		}
		return -1;
	}
}
