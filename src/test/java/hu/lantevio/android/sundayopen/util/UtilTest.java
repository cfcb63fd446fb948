/*
 * Runs under Robolectric so that formatDistance gets a real application Context for its resources,
 * and calls TestSupport.resetApp after every test. The grouping test goes through the grouped
 * helper, which turns each aggregated entry into "days from-to" text, so the expected results read
 * like what the app displays. The other tests call Util directly and pin both its normal results
 * and the exceptions it throws on input of the wrong shape.
 */
package hu.lantevio.android.sundayopen.util;

import android.content.Context;

import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** Util's splitting, opening-hour grouping, distance text and time parsing. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Monday comes first: week index i is labelled DAYS[i], so indexes 0 to 4 become "Mon-Fri".
     */
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void fastSplitKeepsEmptyFieldsAndNeedsTheExactCount() {
        // Empty fields between or after separators are kept, and a null input gives null.
        assertArrayEquals(new String[] {"a", "", "b"}, Util.fastSplit("a,,b", ',', 3));
        assertArrayEquals(new String[] {"a", "b", ""}, Util.fastSplit("a,b,", ',', 3));
        // An empty string gives one empty field even though 14 fields were asked for, so the
        // exact-count rule does not apply here.
        assertArrayEquals(new String[] {""}, Util.fastSplit("", ',', 14));
        assertNull(Util.fastSplit(null, ',', 3));
        assertArrayEquals(new String[] {"x", "y", "z"}, Util.fastSplit("x;y;z", ';'));
        // Both too many fields (three for a count of 2) and too few (two for a count of 3) throw
        // instead of returning a truncated or padded array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Util.fastSplit("a,b,c", ',', 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Util.fastSplit("a,b", ',', 3));
    }

    /**
     * Each entry is rendered as its day label, a space and from-to, with formatOpenHour turning
     * minutes into HH:MM (480 becomes 08:00).
     */
    private static List<String> grouped(OpeningHour... week) {
        List<String> out = new ArrayList<>();
        for (Util.AggregatedOpeningHour a : Util.hoursToString(week, DAYS)) {
            out.add(a.days + " " + Util.formatOpenHour(a.opening.getFrom()) + "-" + Util.formatOpenHour(a.opening.getTo()));
        }
        return out;
    }

    @Test
    public void hoursToStringJoinsRunsAndRepeatedHours() {
        // Times are minutes since midnight: 480 is 8*60 (08:00), 1200 is 20*60 (20:00) and 840 is
        // 14*60 (14:00).
        OpeningHour x = new OpeningHour(480, 1200), y = new OpeningHour(480, 840);
        // The five equal days collapse to Mon-Fri, Saturday stands alone, and the null Sunday
        // produces no entry; entries come in the order their hours first appear.
        assertEquals(Arrays.asList("Mon-Fri 08:00-20:00", "Sat 08:00-14:00"),
                grouped(x, x, x, x, x, y, null));
        // a run broken by other hours goes on after a comma
        assertEquals(Arrays.asList("Mon-Tue,Thu-Sat 08:00-20:00", "Wed 08:00-14:00"),
                grouped(x, x, y, x, x, x, null));
        // a day without data breaks a run too
        assertEquals(Arrays.asList("Mon,Wed-Thu,Sun 08:00-20:00", "Fri 08:00-14:00"),
                grouped(x, null, x, x, y, null, x));
    }

    @Test
    public void formatDistanceSwitchesFromMetresToTenthsToWholeKilometres() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("999 m", Util.formatDistance(context, 999));
        // The expected text is built with String.format, so the decimal separator follows the
        // default locale, as the result from Util does.
        assertEquals(String.format("%.1f km", 1.0), Util.formatDistance(context, 1000));
        // 2340 m is 2.34 km, shown with one decimal as 2.3.
        assertEquals(String.format("%.1f km", 2.3), Util.formatDistance(context, 2340));
        // From 10 km on no decimals are shown, and 10999 m gives 10, not 11.
        assertEquals("10 km", Util.formatDistance(context, 10999));
    }

    @Test
    public void textTimeToIntReadsHoursAndMinutes() {
        // 9*60 + 30 = 570.
        assertEquals(570, Util.textTimeToInt("09:30"));
        assertEquals(0, Util.textTimeToInt("0:00"));
        // 24:00 is accepted and gives 1440, so the hour is not range-checked.
        assertEquals(1440, Util.textTimeToInt("24:00"));
        // Without a colon there is no minute part, and the call fails with an index error rather
        // than a parse error.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Util.textTimeToInt("0930"));
        assertThrows(NumberFormatException.class, () -> Util.textTimeToInt("9:3a"));
    }
}
