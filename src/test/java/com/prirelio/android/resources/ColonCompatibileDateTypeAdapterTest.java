/*
 * Checks the Gson date adapter. It parses one instant written with a colon offset, a Z suffix and
 * fractional seconds. It formats a date in a fixed default zone and reads it back, and it expects
 * a JsonParseException for text that is no date.
 */
package com.prirelio.android.resources;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class ColonCompatibileDateTypeAdapterTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new ColonCompatibileDateTypeAdapter()).create();

    @Test
    public void readsColonOffsetsUtcAndFractions() {
        Date date = gson.fromJson("\"2013-07-01T18:30:00+02:00\"", Date.class);
        // The +02:00 offset is subtracted, so 18:30 local becomes 16:30 UTC, the instant that the
        // next two strings must also give.
        assertEquals(1372696200000L, date.getTime());
        assertEquals(date, gson.fromJson("\"2013-07-01T16:30:00Z\"", Date.class));
        assertEquals(date, gson.fromJson("\"2013-07-01T16:30:00.250+00:00\"", Date.class));
    }

    @Test
    public void writesTheOffsetWithAColonAndReadsItBack() {
        TimeZone saved = TimeZone.getDefault();
        // Output is written in the default zone, so the zone is pinned to a two-hour offset here
        // and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Date date = new Date(1372696200000L);
            String json = gson.toJson(date);
            assertEquals("\"2013-07-01T18:30:00+02:00\"", json);
            assertEquals(date, gson.fromJson(json, Date.class));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test(expected = JsonParseException.class)
    public void rejectsTextThatIsNoDate() {
        gson.fromJson("\"yesterday\"", Date.class);
    }
}
