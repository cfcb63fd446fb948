/*
 * Static helpers used across the app: snackbar-or-toast messages, string splitting and counting,
 * text for distances, ranges, clock times and elapsed time, screen and layout measuring, keyboard
 * control, network checks, and grouping of weekly opening hours into day ranges. One
 * SharedPreferences file, named after this class, holds the device id, the last refresh time and
 * two "closed" flags. Each getter returns its default (null, 0 or false) until the matching setter
 * has run. getUUID fills the id on its first call and later only reads it back. hoursToString
 * pairs hours[i] with days[i], the names that getDaysArray supplies.
 */
package hu.lantevio.android.sundayopen.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class Util {
    /**
     * Keys inside the shared preferences file. Renaming a key leaves values stored under the old
     * name unread.
     */
    private final static String DEVICE_ID_KEY = "device_id_key2";
    private final static String LAST_MOD_KEY = "last_mod_key";
    private final static String INFO_WINDOW_CLOSED_KEY = "info_window_closed_key";
    private final static String LONG_PRESSED_INFO_CLOSED_KEY = "long_pressed_info_closed_key";

    /**
     * When a view is given, it anchors a Snackbar; without one, a Toast is shown instead. Both use
     * the long duration.
     */
    public static void toastLong(@NonNull Context context, @StringRes int res, @Nullable View v) {
        if (v == null) {
            Toast.makeText(context, res, Toast.LENGTH_LONG).show();
        } else {
            Snackbar.make(v, res, Snackbar.LENGTH_LONG).show();
        }
    }

    public static void toastShort(@NonNull Context context, @StringRes int res, @Nullable View v) {
        if (v == null) {
            Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
        } else {
            Snackbar.make(v, res, Snackbar.LENGTH_SHORT).show();
        }
    }

    /* custom split without any Pattern and Matcher objects */
    public static String[] fastSplit(String string, char separator, int splitNum) {
        // The result has exactly splitNum slots, filled by scanning with indexOf. For example,
        // "5,6" with splitNum 2 gives ["5","6"], "a,,b" with 3 gives ["a","","b"], and a trailing
        // separator yields a final empty string. A null string returns null and an empty string
        // returns [""] whatever splitNum is. A separator count other than splitNum - 1 throws
        // ArrayIndexOutOfBoundsException.
        String splits[] = null;

        if (string == null) {
            // nothing can be done
        } else if (string.length() == 0) {
            splits = new String[]{""};
        } else {
            int len = string.length();
            splits = new String[splitNum];
            int idx = 0;
            int prevPos = 0;

            int i=-1;
            while ((i = string.indexOf(separator, i + 1)) != -1) {
                // copying to new String starting from prevPost to i at idx index
                if (idx >= splitNum) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                splits[idx] = string.substring(prevPos, i);
                prevPos = i + 1;
                ++idx;
            }

            // splitNum is one more than the separator count, because e.g. "5,6" should be split into 2 parts (one before, and one after separator)
            if (idx + 1 != splitNum) {
                throw new ArrayIndexOutOfBoundsException();
            }

            // last iteration
            splits[idx] = string.substring(prevPos, len);
        }

        return splits;
    }

    /**
     * Counts the separators first so the size always fits. This form therefore returns null for a
     * null string and otherwise a filled array without throwing; for example, "a:b:c" with ':' has
     * 2 occurrences and gets 3 slots.
     */
    public static String[] fastSplit(String string, char separator) {
        int occurences = getOccurrences(string, separator);
        return fastSplit(string, separator, occurences + 1);
    }

    public static int[] getRangeValues(Context context){
        return context.getResources().getIntArray(R.array.shop_range_values);
    }

    /**
     * Reverses in place by swapping mirrored pairs up to the middle, so [1,2,3] becomes [3,2,1]
     * and the center stays put. Null and one-element arrays are skipped, and an empty array runs
     * no iterations.
     */
    public static void reverseArray(float input[]) {
        if ((input != null) && (input.length != 1)){
            for (int i = 0; i < input.length / 2; i++) {
                final float temp = input[i];
                input[i] = input[input.length - i - 1];
                input[input.length - i - 1] = temp;
            }
        }
    }

    /**
     * Counts each position where repeated indexOf finds the character. A null or empty string
     * gives 0, and "a,,b" with ',' gives 2.
     */
    public static int getOccurrences(final String string, char character){
        int ret = 0;
        if (!(string == null)&&!(string.length() == 0)) {
            int idx = -1;
            while( (idx = string.indexOf(character, idx + 1)) != -1) {
                ++ret;
            }
        }
        return ret;
    }

    /**
     * method converting the given distance to proper textual representation
     *
     * @param context context is needed to obtain string representation
     * @param distance distance in meters
     * @return string representation
     */
    public static String formatDistance(final Context context, int distance){
        // Uses three bands. At or above DISTANCE_THRESHOLD the value is whole km by integer
        // division, so 12345 m gives "12". From 1000 up to the threshold it keeps one decimal, so
        // 2500 gives "2.5". Below 1000 the meters are shown as they are, so 800 gives 800 m.
        final Resources res = context.getResources();
        if (distance >= Settings.DISTANCE_THRESHOLD) {
            int km = distance / 1000;
            return res.getQuantityString(R.plurals.x_km, km, String.format("%d", km));
        }

        if (distance >= 1000) {
            double km = distance / 1000.0;
            // The plural quantity uses the truncated integer km while the text keeps one decimal.
            // So 1500 m picks the plural form for 1 but displays "1.5".
            return res.getQuantityString(R.plurals.x_km, distance / 1000, String.format("%.1f", km));
        }

        return res.getQuantityString(R.plurals.x_m, distance, distance);
    }

    /**
     * get the width of AlertDialog to set
     */
    public static int getDialogWidth(Activity activity) {
        // Stays 0 when activity is null. For example, a 1080 px wide screen gives 972, which is
        // then capped at dialog_suggested_width.
        int width = 0;

        if (activity != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            // 90% of screen size, at most the suggested width
            int suggestedWidth = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_suggested_width);
            width = (int) (metrics.widthPixels * 0.90f);
            if (width > suggestedWidth) {
                width = suggestedWidth;
            }
        }

        return width;
    }

    /**
     * method converting the given range to proper textual representation
     *
     * @param context context is needed to obtain string representation
     * @param km range in kilometers
     * @return string representation
     */
    public static String formatRange(final Context context, int km){
        final Resources res = context.getResources();
        // The plural form is chosen by km itself, and the number is inserted as a plain integer
        // string.
        return res.getQuantityString(R.plurals.x_km, km, String.format("%d", km));
    }

    /**
     * Cached west, north, east and south values at indexes 0 to 3.
     */
    private static final float HUN_BOUNDS[] = new float[4];
    public static float[] getHungaryBounds(final Context context)
    {
        // The four fraction resources are read only while slot 0 still holds 0.0f, so later calls
        // skip them. One TypedValue is reused, since each getValue overwrites it. Callers get the
        // shared cached array itself, so writing into it changes what later callers see.
        if (HUN_BOUNDS[0] == 0.0f) {
            final TypedValue outVal = new TypedValue();
            context.getResources().getValue(R.fraction.most_west_point, outVal, true);
            HUN_BOUNDS[0] = outVal.getFloat();

            context.getResources().getValue((R.fraction.most_north_point), outVal, true);
            HUN_BOUNDS[1] = outVal.getFloat();

            context.getResources().getValue(R.fraction.most_east_point, outVal, true);
            HUN_BOUNDS[2] = outVal.getFloat();

            context.getResources().getValue(R.fraction.most_south_point, outVal, true);
            HUN_BOUNDS[3] = outVal.getFloat();
        }

        return HUN_BOUNDS;
    }

    public static String normalizeString(String str)
    {
        return MyNormalizer.normalize(str);
    }

    /**
     * Measures the view against the full display width and height given as EXACTLY specs, then
     * returns its measured (width, height). The view must not be null.
     */
    public static Pair<Integer, Integer> measureViewSize(final Activity activity, final View myView)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY);
        int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY);

        myView.measure(wMeasureSpec, hMeasureSpec);

        return new Pair<Integer, Integer>(myView.getMeasuredWidth(), myView.getMeasuredHeight());
    }

    /**
     * Returns the SHA-256 digest of the first account name that matches the e-mail pattern, Base64
     * encoded, or null when no account matches. getBytes uses the platform default charset. If the
     * digest algorithm is unavailable, the loop moves on to the next matching account.
     */
    private static String getHashedUserEmail(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        Account accounts[] = accountManager.getAccounts();
        for (Account account : accounts)
        {
            if (emailPattern.matcher(account.name).matches())
            {
                // hash email
                try {
                    MessageDigest digester = MessageDigest.getInstance("SHA-256");
                    digester.update(account.name.getBytes());
                    byte hashedResult[] = digester.digest();

                    // Base64.DEFAULT ends the output with a newline; trim removes
                    // it. 32 digest bytes become 44 characters.
                    return Base64.encodeToString(hashedResult, Base64.DEFAULT).trim();
                } catch (NoSuchAlgorithmException e) {
                    // ignore
                }
            }
        }

        return null;
    }

    public static String getUUID(Context context) {
        // Once a value is stored, later calls return it here and skip both generators. storeUUID
        // uses apply, which updates the in-memory preferences at once and writes to disk in the
        // background.
        String uuid = getStoredUUID(context);

        if (uuid == null)
        {
            // save the new uuid
            // first try to find an email
            uuid = getHashedUserEmail(context);
            if (uuid != null) {
                storeUUID(context, uuid);
                return uuid;
            }

            uuid = generatePseudoStuff();

            storeUUID(context, uuid);
        }

        return uuid;
    }

    /**
     * Builds 10 random lowercase letters followed by seven digits, each the length of a Build
     * field modulo 10, for 17 characters in all. For example, a BRAND of "generic" (7 characters)
     * adds the digit 7.
     */
    private static String generatePseudoStuff() {
        StringBuilder uuid = new StringBuilder();
        uuid.append(genRandString(10));
        uuid.append(Build.BOARD.length() % 10);
        uuid.append(Build.BRAND.length() % 10);
        uuid.append(Build.CPU_ABI.length() % 10);
        uuid.append(Build.DEVICE.length() % 10);
        uuid.append(Build.MANUFACTURER.length() % 10);
        uuid.append(Build.MODEL.length() % 10);
        uuid.append(Build.PRODUCT.length() % 10);
        return uuid.toString().trim();
    }

    public static String genRandString(int nchars) {
        StringBuilder str = new StringBuilder();
        // Seeded from the current time in milliseconds. nextDouble lies in [0,1), so scaling by 26
        // and adding 'a' truncates to 'a' through 'z'.
        final Random r = new Random(System.currentTimeMillis());

        for (int i=0;i<nchars;++i){
            str.append((char) (r.nextDouble()*26+'a'));
        }

        return str.toString();
    }

    public static Bitmap getBitmap(Context context, int drawableRes, int sideLen) {
        final Drawable d = context.getResources().getDrawable(drawableRes);
        if (d != null) {
            // The cast requires the resource to be a bitmap image; any other drawable kind throws
            // ClassCastException. The result is a filtered square of sideLen by sideLen, whatever
            // the source aspect ratio.
            final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            return Bitmap.createScaledBitmap(bitmap, sideLen, sideLen, true);
        }

        return null;
    }

    private static String getStoredUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);

        String uuid = sp.getString(DEVICE_ID_KEY, null);

        return uuid;
    }

    private static void storeUUID(Context context, String uuid) {
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(DEVICE_ID_KEY, uuid);
        editor.apply();
    }

    public static boolean isInfoWindowClosed(Context context){
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);
        // Defaults to false until infoWindowClosed sets it; no shown method sets it back.
        return sp.getBoolean(INFO_WINDOW_CLOSED_KEY, false);
    }

    public static void infoWindowClosed(Context context){
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(INFO_WINDOW_CLOSED_KEY, true);
        editor.apply();
    }

    public static boolean isLongPressedInfoClosed(Context context){
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);
        // Defaults to false until longPressedInfoClosed sets it; no shown method sets it back.
        return sp.getBoolean(LONG_PRESSED_INFO_CLOSED_KEY, false);
    }

    public static void longPressedInfoClosed(Context context){
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LONG_PRESSED_INFO_CLOSED_KEY, true);
        editor.apply();
    }

    public static void setError(TextView view, String msg){
        // A null message clears the error indicator. From Honeycomb on, the plain string is used;
        // on older versions the message is wrapped in a gray ForegroundColorSpan covering its full
        // length.
        if (msg == null){
            view.setError(null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                view.setError(msg);
            } else {
                int ecolor = Color.GRAY;
                ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(msg);
                ssbuilder.setSpan(fgcspan, 0, msg.length(), 0);
                view.setError(ssbuilder);
            }
        }
    }

    public static float pxToDp(Context context, final float px) {
        // Divides by the display density: 300 px at density 2.0 gives 150 dp.
        return px / getScreenDensity(context);
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static int getWidthInDp(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final float density = getScreenDensity(activity);
        int widthInDp;
        // Uses getSize on newer API levels and getWidth on older ones. For example, 1080 px at
        // density 3.0 gives 360 dp, truncated to int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point outSize = new Point();

            display.getSize(outSize);

            widthInDp = (int) (outSize.x / density);
        }
        else {
            widthInDp = (int) (display.getWidth() / density);
        }

        return widthInDp;
    }

    public static boolean isSplitLayout(Activity activity) {
        final int widthInDp = Util.getWidthInDp(activity);
        final int minSplitLayout = activity.getResources().getInteger(R.integer.min_split_size);
        // Needs both landscape orientation and a width of at least min_split_size dp, so a wide
        // portrait screen returns false.
        final boolean splitLayout = (widthInDp >= minSplitLayout) && Util.isLandscape(activity);
        return splitLayout;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * One output row of hoursToString: a comma and dash list of day names that share one from/to
     * pair. equals compares both fields by value.
     */
    public static class AggregatedOpeningHour {
        public String days;
        public OpeningHour opening;

        @Override
        public String toString() {
            return "AggregatedOpeningHour{" +
                    "days='" + days + '\'' +
                    ", opening=" + opening +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AggregatedOpeningHour that = (AggregatedOpeningHour) o;

            if (days != null ? !days.equals(that.days) : that.days != null) return false;
            if (opening != null ? !opening.equals(that.opening) : that.opening != null)
                return false;

            return true;
        }
    }

    public static String formatOpenHour(int openTimeInMins){
        final StringBuilder result = new StringBuilder();
        // Splits minutes since midnight, so 510 gives hour 8 and minute 30, shown as "08:30".
        // Values of 1440 or more give hours past 24; for example, 1500 gives "25:00".
        final int hour = openTimeInMins / 60;
        final int mins = openTimeInMins % 60;

        result.append(add0(hour)).append(":").append(add0(mins));

        return result.toString();
    }

    public static String formatOpenHourPair(final Context context, final OpeningHour hours){
        final String ret;

        // A null entry gives the unknown text and a closed entry gives the closed text. Otherwise
        // both times are formatted and placed into the open_close string.
        if (hours == null){
            ret = context.getResources().getString(R.string.unknown);
        } else {
            if (hours.isClosed()){
                ret = context.getResources().getString(R.string.closed);
            } else {
                final String openTime = formatOpenHour(hours.getFrom());
                final String closeTime = formatOpenHour(hours.getTo());
                ret = String.format(context.getString(R.string.open_close), openTime, closeTime);
            }
        }

        return ret;
    }

    private static String add0(int value) {
        // Left-pads values below 10, so 7 gives "07" while 12 stays "12".
        return (value >= 10) ? String.valueOf(value) :  ("0" + String.valueOf(value));
    }

    public static int dpToPx(final Context context, float dp) {
        // 16 dp at density 2.5 gives 40 px; the cast truncates any fraction.
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    public static void setLastRefresh(Context context, Date date) {
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as epoch milliseconds; getLastRefresh treats 0 as never set.
        editor.putLong(LAST_MOD_KEY, date.getTime());
        editor.apply();
    }

    public static String getLastRefresh(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Util.class.getName(), Context.MODE_PRIVATE);
        long lastModLong = sp.getLong(LAST_MOD_KEY, 0);
        if (lastModLong == 0) {
            return context.getString(R.string.never);
        }

        Date lastMod = new Date(lastModLong);

        return formatDateString(context, lastMod);
    }

    private static String formatDateString(Context context, final Date date) {
        final Resources res = context.getResources();
        final DateTime now = new DateTime();
        final DateTime then = new DateTime(date);

        // Joda counts whole units between the two instants, and the first band that fits wins.
        // Under one minute gives the now text, 45 minutes gives the minutes plural, 90 minutes
        // gives 1 hour, and 30 hours gives 1 day.
        final int mins = Minutes.minutesBetween(then, now).getMinutes();
        final int hours = Hours.hoursBetween(then, now).getHours();
        final int days = Days.daysBetween(then, now).getDays();


        if (mins == 0) {
            return context.getString(R.string.now);
        }

        // less than 1 hour
        if (mins < 60) {
            return res.getQuantityString(R.plurals.x_mins, mins, mins);
        }

        if (hours < 24) {
            return res.getQuantityString(R.plurals.x_hours, hours, hours);
        }

        return res.getQuantityString(R.plurals.x_days, days, days);
    }

    public static int textTimeToInt(String textTime) {
        // "08:30" gives 8 * 60 + 30 = 510. Input without a colon, or with non-numeric parts,
        // throws ArrayIndexOutOfBoundsException or NumberFormatException.
        String split[] = textTime.split(":");
        int hour = Integer.parseInt(split[0]);
        int min = Integer.parseInt(split[1]);

        return (hour * 60) + min;
    }

    @SuppressLint("DefaultLocale")
    public static String intTimeToText(int time) {
        int hour = time / 60;
        int min = time % 60;


        // Produces the same text as formatOpenHour, zero-padded with %02d.
        return String.format("%02d:%02d", hour , min);
    }

    public static String[] getDaysArray(Context context) {
        String days[] = context.getResources().getStringArray(R.array.days);

        // Failing here when the count is not NUM_OF_DAYS means callers can index the result by day
        // 0 through 6.
        if (days.length != Settings.NUM_OF_DAYS)
            throw new RuntimeException("Number of days should be " + Settings.NUM_OF_DAYS + ", now its " + days.length);

        return days;
    }

    public static void hideSoftKeyboard(Activity activity, EditText editText){
        if ((activity == null) || (editText == null))
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's content root, not of editText; editText is only
        // checked for null.
        imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Context context, View editText){
        if (context == null) {
            return;
        }

        InputMethodManager imgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the keyboard with SHOW_IMPLICIT; a null context makes this a no-op.
        imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static List<AggregatedOpeningHour> hoursToString(OpeningHour hours[], String days[]) {
        final List<AggregatedOpeningHour> result = new LinkedList<>();

        // last is the group the previous open day joined, and lastIsNull records that a closed day
        // came in between. For example, with Mon–Fri 480–1200, Sat 480–720 and Sun null, Mon opens
        // "Mon", Tue makes "Mon-Tue", and Wed through Fri move the end to "Mon-Fri". Sat starts a
        // new "Sat" group and Sun is skipped. days must be at least as long as hours.
        boolean lastIsNull = false;
        AggregatedOpeningHour last = null;

        for(int i = 0; i < hours.length; i++) {
            if (hours[i] == null) { // the shop is closed on this day
                lastIsNull = true;
                continue;
            }

            // we havent added anything yet
            if (last == null) {
                lastIsNull = false;
                last = new AggregatedOpeningHour();
                last.days = days[i];
                last.opening = new OpeningHour(hours[i].getFrom(), hours[i].getTo());
                result.add(last);
            } else {
                // the last open times doesnt match
                if ((last.opening.getFrom() != hours[i].getFrom()) || (last.opening.getTo() != hours[i].getTo())) {
                    // need to check if opening times has been previously added
                    last = null;
                    // A different from/to pair ends the current run. An earlier group with the
                    // same pair gets ",DAY" appended and becomes last; otherwise a new group is
                    // added. For example, Mon 8–20, Tue 8–12, Wed 8–20 gives "Mon,Wed" and "Tue".
                    lastIsNull = false;

                    // loop through the added ones
                    for(int j = 0; j < result.size(); j++) {
                        if ((result.get(j).opening.getFrom() == hours[i].getFrom()) && (result.get(j).opening.getTo() == hours[i].getTo())) {
                            last = result.get(j);
                            // yes it has been added, just append the day
                            last.days += "," + days[i];
                            break;
                        }
                    }

                    // it has not been found
                    // need to add another time
                    if (last == null) {
                        last = new AggregatedOpeningHour();
                        last.days = days[i];
                        last.opening = new OpeningHour(hours[i].getFrom(), hours[i].getTo());
                        result.add(last);
                    }
                    continue;
                }

                // from each "day" it will append one ",DAY"
                // it will add "-DAY" only if DAY is the next element

                // begin range, add only ","
                if (lastIsNull) {
                    // After a closed day, matching hours resume with a comma: Mon open, Tue closed
                    // and Wed with the same hours gives "Mon,Wed".
                    last.days += "," + days[i];
                    lastIsNull = false;
                    continue;
                }

                // check if we have 3 elements in one range
                int last_dash = last.days.lastIndexOf('-');
                if ((last_dash != -1) && (last.days.lastIndexOf(',') < last_dash)) {
                    last.days = last.days.substring(0, last_dash);
                }

                // this is the best case, append -DAY
                last.days += "-" + days[i];
            }
        }

        return result;
    }

    public static boolean isConnected(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true if either mobile or Wi-Fi reports connected. getNetworkInfo gives null for
        // a network type the device lacks, hence the null check on the mobile entry.
        NetworkInfo networkInfo3g = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean network3gConnected = (networkInfo3g != null)
                && networkInfo3g.isConnected();
        NetworkInfo networkInfoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean networkWifiConnected = networkInfoWifi.isConnected();

        return network3gConnected || networkWifiConnected;
    }

    public static boolean isWifiConnected(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean networkWifiConnected = networkInfoWifi.isConnected();

        return networkWifiConnected;
    }

    public static boolean is3gConnected(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo3g = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean network3gConnected = (networkInfo3g != null)
                && networkInfo3g.isConnected();

        return network3gConnected;
    }

}
