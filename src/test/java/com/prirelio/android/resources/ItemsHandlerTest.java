/*
 * Exercises the resource handlers under Robolectric with the application context. It checks how
 * the optional header entry of DisciplinesHandler shifts positions and indexes, and how server
 * names map to display names. It also checks how TimesResolver and DateTimeStringResolver turn an
 * activity's time and date ranges into text.
 */
package com.prirelio.android.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemsHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theHeaderShiftsPositionsOnlyWhenIncluded() {
        DisciplinesHandler disciplines = new DisciplinesHandler(context);
        // The header is the "any" entry; with the flag true it takes position 0 and moves every
        // other item down by one, so "running" goes from 0 to 1.
        assertEquals("any", disciplines.getHeader().getServerRepresentation());
        assertEquals("any", disciplines.getItemAtPosition(0, true).getServerRepresentation());
        assertEquals("running", disciplines.getItemAtPosition(1, true).getServerRepresentation());
        assertEquals("running", disciplines.getItemAtPosition(0, false).getServerRepresentation());
        assertEquals(2, disciplines.getIndex("cycling", true));
        assertEquals(1, disciplines.getIndex("cycling", false));
        // An unknown name falls back to index 0, the same index the header itself has.
        assertEquals(0, disciplines.getIndex("unknown", true));
        assertEquals(0, disciplines.getIndex("any", true));
    }

    @Test
    public void displayNamesComeFromTheServerNames() {
        DisciplinesHandler disciplines = new DisciplinesHandler(context);
        assertEquals("Nordic walking", disciplines.getDisplayNameForServerName("nordic-walking"));
        assertEquals("Any sport", disciplines.getDisplayNameForServerName("any"));
        // A server name with no display name comes back as given.
        assertEquals("kayak", disciplines.getDisplayNameForServerName("kayak"));
        assertEquals("Today", new DatesHandler(context).getDisplayNameForServerName("today"));
    }

    @Test
    public void timesAndDatesOfAnActivityReadAsText() {
        ActivityModel activity = new ActivityModel();
        TimeModel time = new TimeModel();
        TimeRange range = new TimeRange();
        range.setType("range");
        range.setFrom("18:30");
        range.setTo("20:00");
        time.setTime(range);
        TimeRange date = new TimeRange();
        date.setType("today");
        time.setDate(date);
        activity.setTime(time);
        TimesResolver resolver = new TimesResolver(context);
        assertEquals("18:30 - 20:00", resolver.resolveString(activity));
        assertEquals("Today", DateTimeStringResolver.getFormatedDate(activity, context));

        // The range, date and activity are changed in place, so each resolver call reads the
        // current values without rebuilding the activity.
        range.setType("evening");
        assertEquals("Evening", resolver.resolveString(activity));
        // Once from and to are set, the text comes from them, not from the "today" type; equal
        // ends give one date instead of a range.
        date.setFrom("2013-07-01");
        date.setTo("2013-07-07");
        assertEquals("Jul 1, 2013 - Jul 7, 2013", DateTimeStringResolver.getFormatedDate(activity, context));
        date.setTo("2013-07-01");
        assertEquals("Jul 1, 2013", DateTimeStringResolver.getFormatedDate(activity, context));
    }
}
