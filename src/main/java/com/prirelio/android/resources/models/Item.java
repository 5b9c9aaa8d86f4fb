package com.prirelio.android.resources.models;

/**
 * A spinner entry: the text shown to the user and the string the server understands.
 */
public class Item implements java.io.Serializable {
	private String displayString;
	private String serverString;

	/**
	 * Leaves both strings null until the setters fill them.
	 */
	public Item() {
	}

	/**
	 * displayString is what the user sees; serverString is what requests send.
	 */
	public Item(String displayString, String serverString) {
		this.displayString = displayString;
		this.serverString = serverString;
	}

	public String getDisplayRepresentation() {
		return displayString;
	}

	public String getServerRepresentation() {
		return serverString;
	}

	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	public void setServerString(String serverString) {
		this.serverString = serverString;
	}

	/**
	 * ArrayAdapter shows toString, so this is the display text.
	 */
	@Override
	public String toString() {
		return displayString;
	}
}
