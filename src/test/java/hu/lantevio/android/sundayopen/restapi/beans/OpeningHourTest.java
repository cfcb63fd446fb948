/*
 * Tests the two static rules of OpeningHour. getOpenStatus answers OPENED, CLOSED or NO_DATA for a
 * week array, a day index and a minute, where a null day means no data. createFromZipped reads
 * fourteen comma-separated values, a from and a to for each day, into a seven-day array. The
 * parsing tests fix the format's tokens: _ for unknown, -1 for closed, 1440 for the end of the
 * day, and minutes rounded down to quarter hours.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import org.junit.Test;

import static hu.lantevio.android.sundayopen.restapi.beans.OpeningHour.State.CLOSED;
import static hu.lantevio.android.sundayopen.restapi.beans.OpeningHour.State.NO_DATA;
import static hu.lantevio.android.sundayopen.restapi.beans.OpeningHour.State.OPENED;
import static hu.lantevio.android.sundayopen.restapi.beans.OpeningHour.getOpenStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Open state of a week (day 0 is Monday, minutes since midnight) and the zipped week format. */
public class OpeningHourTest {

    @Test
    public void sameDaySpanIncludesItsEndsAndClosedOrUnknownDaysDiffer() {
        OpeningHour[] week = new OpeningHour[7];
        week[2] = new OpeningHour(480, 1200);
        week[3] = OpeningHour.createClosed();

        // Minutes 480 and 1200 are open while 479 and 1201 are not, so the span includes both its
        // start and its end.
        assertEquals(OPENED, getOpenStatus(week, 2, 480));
        assertEquals(OPENED, getOpenStatus(week, 2, 1200));
        assertEquals(CLOSED, getOpenStatus(week, 2, 479));
        assertEquals(CLOSED, getOpenStatus(week, 2, 1201));
        assertEquals(CLOSED, getOpenStatus(week, 3, 600));
        // Day 4 has no entry and index 7 lies past the array; both give NO_DATA, as does a null
        // week, instead of an exception.
        assertEquals(NO_DATA, getOpenStatus(week, 4, 600));
        assertEquals(NO_DATA, getOpenStatus(week, 7, 600));
        assertEquals(NO_DATA, getOpenStatus(null, 0, 600));
    }

    @Test
    public void spanPastMidnightSpillsIntoTheNextDayAndTheWeekWraps() {
        OpeningHour[] week = new OpeningHour[7];
        week[5] = new OpeningHour(22 * 60, 2 * 60);   // Saturday 22:00 - 02:00
        week[6] = OpeningHour.createClosed();          // Sunday closed

        assertEquals(OPENED, getOpenStatus(week, 5, 23 * 60));
        // Saturday 01:00: Friday spills nothing, Saturday's own span starts only at 22:00
        assertEquals(CLOSED, getOpenStatus(week, 5, 60));
        // Sunday night is still Saturday's span, though Sunday itself is closed
        assertEquals(OPENED, getOpenStatus(week, 6, 60));
        // Minute 120 is Saturday's closing time, 02:00, counted on Sunday and still open by the
        // inclusive end; minute 121 is past it.
        assertEquals(OPENED, getOpenStatus(week, 6, 120));
        assertEquals(CLOSED, getOpenStatus(week, 6, 121));

        // Spills from Sunday, index 6, into Monday, index 0, so the week wraps; after the spill
        // ends, Monday has no entry and gives NO_DATA, not CLOSED.
        week[6] = new OpeningHour(23 * 60, 60);        // Sunday 23:00 - 01:00, Monday unknown
        assertEquals(OPENED, getOpenStatus(week, 0, 30));
        assertEquals(NO_DATA, getOpenStatus(week, 0, 90));
    }

    @Test
    public void zippedWeekReadsMinutesUnknownAndClosedDays() {
        // Day by day: Monday 480 to 1200, Tuesday unknown, Wednesday closed, Thursday the whole
        // day, Friday 487 to 1439, Saturday half unknown, Sunday 420 to 1320.
        OpeningHour[] week = OpeningHour.createFromZipped(
                "480,1200,_,_,-1,-1,0,1440,487,1439,_,600,420,1320");

        assertEquals(7, week.length);
        assertEquals(new OpeningHour(480, 1200), week[0]);
        assertNull(week[1]);
        assertTrue(week[2].isClosed());
        assertEquals(1440, week[3].getTo());
        // stored in quarter hours
        assertEquals(480, week[4].getFrom());
        // Rounding is downward: 487 becomes 480 and 1439 becomes 1425.
        assertEquals(1425, week[4].getTo());
        // Saturday has one unknown value, _ beside 600, and the whole day is then read as unknown.
        assertNull(week[5]);
        assertEquals(new OpeningHour(420, 1320), week[6]);
    }

    @Test
    public void malformedZippedWeekKeepsOnlyTheDaysReadBeforeTheFault() {
        OpeningHour[] none = new OpeningHour[7];
        // Null, empty, 13 values and 15 values all give seven nulls, so a wrong count loses every
        // day instead of shifting them.
        assertArrayEquals(none, OpeningHour.createFromZipped(null));
        assertArrayEquals(none, OpeningHour.createFromZipped(""));
        assertArrayEquals(none, OpeningHour.createFromZipped("1,2,3,4,5,6,7,8,9,10,11,12,13"));
        assertArrayEquals(none, OpeningHour.createFromZipped("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15"));

        // The fifth value, x, breaks Wednesday; Monday and Tuesday, read before it, stay, and
        // every later day is null even though its values are valid.
        OpeningHour[] week = OpeningHour.createFromZipped("480,1200,540,1020,x,1200,0,60,0,60,0,60,0,60");
        assertEquals(new OpeningHour(480, 1200), week[0]);
        assertEquals(new OpeningHour(540, 1020), week[1]);
        for (int i = 2; i < 7; i++) {
            assertNull(week[i]);
        }
    }
}
