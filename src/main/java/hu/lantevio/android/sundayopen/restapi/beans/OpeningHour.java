/*
 * Holds one day's opening interval as two bytes counting 15-minute steps, with -1/-1 meaning
 * closed. getOpenStatus combines today's interval with yesterday's to decide whether a shop is
 * open at a given minute. An interval whose from is not before its to runs past midnight, and
 * getOverlap returns its closing minute on the next day. createFromZipped turns a comma-separated
 * string of from/to pairs into one entry per day, using null for days without data.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;

public class OpeningHour {

    // to save memory, multiply this by 15 to get the minute
    private byte from;
    /**
     * 24*60/15 = 96 fits in a byte. Minutes that are not a multiple of 15 are truncated: 605 is
     * stored as 40 and read back as 600.
     */
    private byte to;

    public static OpeningHour createClosed() {
        return new OpeningHour(-1, -1);
    }

    public OpeningHour(@IntRange(from = -1, to = 24 * 60) int from,
                       @IntRange(from = -1, to = 24 * 60) int to) {
        // If either argument is -1, both fields become -1, so isClosed stays consistent.
        if (from == -1 || to == -1) {
            this.from = -1;
            this.to = -1;
        } else {
            this.from = (byte) (from / 15);
            this.to = (byte) (to / 15);
        }
    }

    public OpeningHour(OpeningHour openingHour) {
        from = openingHour.from;
        to = openingHour.to;
    }

    public void setFrom(@IntRange(from = 0, to = 24 * 60) int from) {
        // Truncates to the quarter hour below, as the constructor does.
        this.from = (byte) (from / 15);
    }

    public void setTo(@IntRange(from = 0, to = 24 * 60) int to) {
        this.to = (byte) (to / 15);
    }

    public void setClosed() {
        to = -1;
        from = -1;
    }

    public boolean isClosed() {
        return from == -1 && to == -1;
    }

    /**
     * On a closed instance this returns -15, and getTo does the same.
     */
    public int getFrom() {
        return from * 15;
    }

    public int getTo() {
        return to * 15;
    }

    @NonNull
    public static State getOpenStatus(OpeningHour[] openings, int currentDay, int currentMin) {

        if (openings == null || currentDay >= openings.length || currentDay < 0) {
            return State.NO_DATA;
        }
        final OpeningHour openingHour = openings[currentDay];

        // start overlap
        final Integer overlap = getOverlap(openingHour);
        if (overlap == null && openingHour != null
                && !openingHour.isClosed()
                && openingHour.getFrom() <= currentMin
                && currentMin <= openingHour.getTo()) {
            return State.OPENED;
        }
        // next day overlap
        if (overlap != null
                && !openingHour.isClosed()
                && openingHour.getFrom() <= currentMin) {
            return State.OPENED;
        }
        // previous day overlap
        final OpeningHour prevDay = openings[(currentDay + Settings.NUM_OF_DAYS - 1) % Settings.NUM_OF_DAYS];
        final Integer prevOverlap = getOverlap(prevDay);
        if (prevOverlap != null
                && currentMin <= prevOverlap) {
            return State.OPENED;
        }

        // Reached only when neither today's own range nor yesterday's overlap covers the current
        // minute.
        if (openingHour == null) {
            return State.NO_DATA;
        }
        if (openingHour.isClosed()) {
            return State.CLOSED;
        }
        // Also covers an overnight interval before its opening minute, such as minute 600 on a day
        // that opens at 1320.
        if (!openingHour.isClosed()
                && (currentMin < openingHour.getFrom()
                || openingHour.getTo() < currentMin)) {
            return State.CLOSED;
        }
        Log.d("lantevio", "I DONT WANT TO SEE THIS LINE IN LOGCAT!");
        return State.NO_DATA;
    }

    /**
     * Gets the overlap time in minutes if there is any.
     *
     * @param from opening time from
     * @param to   opening time to
     * @return overlap time or null
     */
    public static Integer getOverlap(int from, int to) {
        // Equal from and to count as an overlap too: 600 to 600 means open from 600 until 600 the
        // next day.
        return from >= to ? to : null;
    }

    public static Integer getOverlap(@Nullable OpeningHour opening) {
        return opening == null ? null : getOverlap(opening.getFrom(), opening.getTo());
    }


    @NonNull
    public static OpeningHour[] createFromZipped(@Nullable String zipped) {
        final OpeningHour[] result = new OpeningHour[Settings.NUM_OF_DAYS];
        if (zipped == null) {
            return result;
        }
        final String[] fields;
        try {
            fields = Util.fastSplit(zipped, ',', 14);
        } catch (ArrayIndexOutOfBoundsException e) {
            // this means zipped data is invalid
            return result;
        }
        if (fields == null || fields.length != 14) {
            return result;
        }
        for (int i = 0; i < Settings.NUM_OF_DAYS; i++) {
            try {
                OpeningHour oh = null;
                try {
                    if (!(fields[i * 2].charAt(0) == '_' || fields[(i * 2) + 1].charAt(0) == '_')) {
                        final int from = Integer.parseInt(fields[i * 2]);
                        final int to = Integer.parseInt(fields[(i * 2) + 1]);
                        oh = new OpeningHour(from, to);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // this is ok, add null to elem
                }
                result[i] = oh;
            } catch (NumberFormatException ex) {
                // this means zipped data is invalid
                return result;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints minutes rather than quarter steps, so a closed interval prints -15 for both ends.
        return "OpeningHour{" +
                "from=" + from * 15 +
                ", to=" + to * 15 +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OpeningHour that = (OpeningHour) o;

        // Compares the stored quarter steps, so 600 and 605 minutes are equal.
        if (from != that.from) return false;
        return to == that.to;

    }

    /**
     * NO_DATA covers a missing array, a day index outside it and a null entry for the day.
     */
    public enum State {
        OPENED,
        CLOSED,
        NO_DATA
    }
}
