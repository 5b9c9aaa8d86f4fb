package com.prirelio.android.resources;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson adapter for ISO 8601 dates whose offset has a colon, e.g. 2013-07-01T18:30:00+02:00, which
 * SimpleDateFormat's "Z" cannot read or write by itself. "Z" for UTC is read too.
 */
public class ColonCompatibileDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		// A new SimpleDateFormat on each call, since one instance is not safe to share between
		// threads. It formats in the default time zone.
		String text = new SimpleDateFormat(FORMAT, Locale.US).format(date);
		// +0200 becomes +02:00
		return new JsonPrimitive(text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2));
	}

	@Override
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		String text = json.getAsString();
		// A trailing Z becomes +00:00 first, so it goes through the same colon step below.
		if (text.endsWith("Z")) {
			text = text.substring(0, text.length() - 1) + "+00:00";
		}
		// Fractions of a second are dropped: 18:30:00.123+02:00 reads as 18:30:00+02:00.
		text = text.replaceAll("\\.\\d+", "");
		// The offset's colon is the third character from the end: in ...18:30:00+02:00 it is
		// removed to give +0200, which "Z" in FORMAT reads. colon > 0 guards very short strings.
		int colon = text.length() - 3;
		if (colon > 0 && text.charAt(colon) == ':') {
			text = text.substring(0, colon) + text.substring(colon + 1);
		}
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			// Wrapped so that Gson reports a bad date as a parse failure.
			throw new JsonParseException(e);
		}
	}
}
