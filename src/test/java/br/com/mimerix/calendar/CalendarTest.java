/*
 * Calls MimerixCalendar's insert through the bridge and reads back, in order, the activities it
 * starts. Each is an ACTION_INSERT on the calendar events URI carrying the title, the location and
 * the begin and end times in milliseconds.
 */
package br.com.mimerix.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;

import br.com.sollario.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void insertOpensTheCalendarWithTheEvent() throws Exception {
        Page page = new Page();
        assertEquals("S OK", page.call("MimerixCalendar", "insert",
                "[{\"title\":\"Aula\",\"location\":\"Sala 2\",\"start\":1000000,\"end\":5000000}]"));
        // getNextStartedActivity takes the oldest started intent off Robolectric's list, so each
        // insert is read once.
        Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Aula", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Sala 2", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(5000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // An end before the start gives a 30-minute event.
        page.call("MimerixCalendar", "insert", "[{\"start\":1000000,\"end\":10}]");
        insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // 1000000 plus 30 × 60 × 1000 = 1800000 gives 2800000 as the end.
        assertEquals(2800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // An empty argument list carries no event object, so the call fails.
        assertEquals("F missing_event", page.call("MimerixCalendar", "insert", "[]"));
    }
}
