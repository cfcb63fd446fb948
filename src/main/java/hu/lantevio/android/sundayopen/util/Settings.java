/*
 * Holds the app's fixed values for the map view, distance formatting, and list and input limits,
 * and turns a numeric shop category id into a drawable resource. The two private maps are filled
 * once in static initializers with the same twenty keys, 0 through 19, and only the two lookup
 * methods read them afterwards. Each lookup falls back to a shared "new" image for any id without
 * an entry. Util reads DISTANCE_THRESHOLD and NUM_OF_DAYS from here.
 */
package hu.lantevio.android.sundayopen.util;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;

import java.util.HashMap;

public class Settings {

    public static final double MIN_DIST_TO_RESORT = 15.0;

    /**
     * Distance in meters at or above which Util.formatDistance shows whole kilometers with integer
     * division, so 10000 m prints as 10. 9999 m still takes the one-decimal branch and rounds to
     * 10.0.
     */
    public static final double DISTANCE_THRESHOLD = 10000;

    /**
     * Starting camera target, given as latitude and longitude in degrees.
     */
    public static final LatLng INITIAL_POSITION = new LatLng(47.509317, 19.041939);

    public static final float ZOOM_LEVEL_CLOSE = 15.f;
    public static final float ZOOM_LEVEL_VERY_CLOSE = 18.f;
    public static final float ZOOM_LEVEL_FAR = 13.f;

    /**
     * Default last-update timestamp kept as text, in year-month-day hour:minute:second.fraction
     * layout.
     */
    public static final String DEFAULT_LATEST_UPDATE_TIME = "2000-01-01 00:00:00.0";

    public static final int MAX_LIST_ITEM_SHOPS = 250;

    /**
     * Util.getDaysArray throws unless the days string array has exactly this many entries.
     */
    public static final int NUM_OF_DAYS = 7;

    public static final int MAX_SHOPNAME_LENGTH = 100;
    public static final int MAX_SHOPADDRESS_LENGTH = 100;

    public static final int PAN_MAP_SPEED_NORMAL = 1500;
    public static final int PAN_MAP_SPEED_FASTEST = 150;
    public static final int PAN_MAP_SPEED_TURBO = 150;
    public static final int PAN_MAP_SPEED_SLOWEST = 2500;

    /**
     * Category id to map-marker mipmap. Its keys 0 to 19 are the same as those of
     * CATEGORY_ICON_MAP, so an id has either both specific images or both fallbacks.
     */
    private final static HashMap<Integer, Integer> CATEGORY_MARKER_ICON_MAP = new HashMap<Integer, Integer>();
    static {
        CATEGORY_MARKER_ICON_MAP.put(0, R.mipmap.ic_marker_tools);
        CATEGORY_MARKER_ICON_MAP.put(1, R.mipmap.ic_marker_fashion);
        CATEGORY_MARKER_ICON_MAP.put(2, R.mipmap.ic_marker_smoking);
        CATEGORY_MARKER_ICON_MAP.put(3, R.mipmap.ic_marker_drogery);
        CATEGORY_MARKER_ICON_MAP.put(4, R.mipmap.ic_marker_others);

        CATEGORY_MARKER_ICON_MAP.put(5, R.mipmap.ic_marker_food);
        CATEGORY_MARKER_ICON_MAP.put(6, R.mipmap.ic_marker_restaurant);
        CATEGORY_MARKER_ICON_MAP.put(7, R.mipmap.ic_marker_household);
        CATEGORY_MARKER_ICON_MAP.put(8, R.mipmap.ic_marker_hobby);
        CATEGORY_MARKER_ICON_MAP.put(9, R.mipmap.ic_marker_drink);

        CATEGORY_MARKER_ICON_MAP.put(10, R.mipmap.ic_marker_coffee);
        CATEGORY_MARKER_ICON_MAP.put(11, R.mipmap.ic_marker_electronics);
        CATEGORY_MARKER_ICON_MAP.put(12, R.mipmap.ic_marker_bakery);
        CATEGORY_MARKER_ICON_MAP.put(13, R.mipmap.ic_marker_misc);
        CATEGORY_MARKER_ICON_MAP.put(14, R.mipmap.ic_marker_pharmacy);

        CATEGORY_MARKER_ICON_MAP.put(15, R.mipmap.ic_marker_sport);
        CATEGORY_MARKER_ICON_MAP.put(16, R.mipmap.ic_marker_burger);
        CATEGORY_MARKER_ICON_MAP.put(17, R.mipmap.ic_marker_atm);
        CATEGORY_MARKER_ICON_MAP.put(18, R.mipmap.ic_marker_gas);
        CATEGORY_MARKER_ICON_MAP.put(19, R.mipmap.ic_marker_post);
    }

    private final static HashMap<Integer, Integer> CATEGORY_ICON_MAP = new HashMap<Integer, Integer>();
    static {
        CATEGORY_ICON_MAP.put(0, R.mipmap.ic_tools);
        CATEGORY_ICON_MAP.put(1, R.mipmap.ic_fashion);
        CATEGORY_ICON_MAP.put(2, R.mipmap.ic_smoking);
        CATEGORY_ICON_MAP.put(3, R.mipmap.ic_drogery);
        CATEGORY_ICON_MAP.put(4, R.mipmap.ic_others);

        CATEGORY_ICON_MAP.put(5, R.mipmap.ic_food);
        CATEGORY_ICON_MAP.put(6, R.mipmap.ic_restaurant);
        CATEGORY_ICON_MAP.put(7, R.mipmap.ic_household);
        CATEGORY_ICON_MAP.put(8, R.mipmap.ic_hobby);
        CATEGORY_ICON_MAP.put(9, R.mipmap.ic_drink);

        CATEGORY_ICON_MAP.put(10, R.mipmap.ic_coffee);
        CATEGORY_ICON_MAP.put(11, R.mipmap.ic_electronics);
        CATEGORY_ICON_MAP.put(12, R.mipmap.ic_bakery);
        CATEGORY_ICON_MAP.put(13, R.mipmap.ic_misc);
        CATEGORY_ICON_MAP.put(14, R.mipmap.ic_pharmacy);
        CATEGORY_ICON_MAP.put(15, R.mipmap.ic_sport);
        CATEGORY_ICON_MAP.put(16, R.mipmap.ic_burger);
        CATEGORY_ICON_MAP.put(17, R.mipmap.ic_atm);
        CATEGORY_ICON_MAP.put(18, R.mipmap.ic_gas);
        CATEGORY_ICON_MAP.put(19, R.mipmap.ic_post);
    }

    /**
     * Fallback images returned for ids missing from the two maps.
     */
    private static final int NEW_CATEGORY_MARKER_IMG_RESOURCE = R.mipmap.ic_marker_new;
    private static final int NEW_CATEGORY_IMG_RESOURCE = R.mipmap.ic_new;

    // unknown categories fall back to the "new" marker icon
    public static int getMarkerResourceToCategoryId(int categoryId)
    {
        // HashMap.get returns null for an absent key such as 20 or -1, and that null selects the
        // fallback. Unboxing the null directly into the int return would throw
        // NullPointerException, which is why the check comes first.
        Integer imgRes = CATEGORY_MARKER_ICON_MAP.get(categoryId);
        return (imgRes == null) ? NEW_CATEGORY_MARKER_IMG_RESOURCE : imgRes;
    }

    // unknown categories fall back to the "new" icon
    public static int getResourceToCategoryId(int categoryId)
    {
        // Same lookup for the plain, non-marker icon: id 7 gives R.mipmap.ic_household and id 25
        // gives ic_new.
        Integer imgRes = CATEGORY_ICON_MAP.get(categoryId);
        return (imgRes == null) ? NEW_CATEGORY_IMG_RESOURCE : imgRes;
    }
}
