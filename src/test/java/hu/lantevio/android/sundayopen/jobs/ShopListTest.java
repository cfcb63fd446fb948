/*
 * Checks the shop list with the range at its largest step, against the test's RestServer. Two
 * shops' opening hours are fixed beforehand so the results don't depend on the time of day. The
 * expected order is rebuilt here from the server's good shops, sorted by their distance from the
 * app's starting position. The test checks the last row, then the first three rows and their icon
 * messages, then one row's stars. It ends with a row tap, which opens the dialog, and a long
 * press, which pans the map with no dialog.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.FilterProvider;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of shops in range, sorted by distance, with icon tap, row tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class ShopListTest {

    /**
     * The fragment tag under which the shop dialog is added.
     */
    private static final String DIALOG_TAG = "shop_dialog_key";

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void listsAllShopsInRangeByDistance() throws Exception {
        RestServer server = TestSupport.startServer();
        // The server's shop data is changed while holding the server's monitor.
        synchronized (server) {
            // "Kávé Pont" closed and "Sarok Közért" of unknown hours on every day, so the icon taps
            // do not depend on the time the test runs
            server.getShops().get(8).openingHoursZipped = "-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1";
            server.getShops().get(1).openingHoursZipped = "_,_,_,_,_,_,_,_,_,_,_,_,_,_";
        }
        // range at its last ("infinity") step, no filter on
        int[] ranges = Util.getRangeValues(RuntimeEnvironment.getApplication());
        // The last index is the largest range, so every shop in the database falls inside it.
        FilterProvider.getInstance().setRangeIndex(RuntimeEnvironment.getApplication(), ranges.length - 1);
        MainActivity activity = MapScreen.start();
        shadowOf(activity).clickMenuItem(R.id.toggle);
        TestSupport.idleFor(300);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 1 of the pager is the list and page 0 is the map.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView list = MapScreen.list(activity);

        // every shop is in range: none left out, the farthest last
        int count = ShopsDAO.getInstance(activity).getShopsCount();
        // The database holds 19 shops after the first download, and the adapter must show all of
        // them.
        assertEquals(19, count);
        assertEquals(count, list.getAdapter().getItemCount());
        List<RestServer.Shop> expected = shopsByDistance(server);
        // Only the rows on screen have view holders, so the test scrolls before it reads the last
        // row.
        list.scrollToPosition(count - 1);
        TestSupport.idleFor(300);
        View last = list.findViewHolderForAdapterPosition(count - 1).itemView;
        assertEquals("Piac Sarki Kisbolt", expected.get(count - 1).name);
        assertEquals(expected.get(count - 1).name, MapScreen.rowText(last, R.id.shop_name));
        assertEquals(distanceText(activity, expected.get(count - 1)), MapScreen.rowDistance(last));
        list.scrollToPosition(0);
        TestSupport.idleFor(300);

        // Columns: address, category, today's hours, vote count, and the message shown after an
        // icon tap. The rows are the three nearest shops: one open all day, Kávé Pont (closed) and
        // Sarok Közért (no data).
        String[][] rows = {
            {"Budapest, Gyógyír utca 2.", "Pharmacy", "Today: 00:00 - 24:00", "15", "The shop is open now."},
            {"Budapest, Budai lejtő 4.", "Coffee", "Today: Closed", "32", "The shop is closed now."},
            {"Budapest, Kitalált utca 1.", "Food", "Today: no data", "13", "It is not known whether the shop is open now."}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected.get(i).name, MapScreen.rowText(row, R.id.shop_name));
            assertEquals(rows[i][0], MapScreen.rowText(row, R.id.shop_address));
            assertEquals(rows[i][1], MapScreen.rowText(row, R.id.category));
            assertEquals(rows[i][2], MapScreen.rowText(row, R.id.today_opening));
            assertEquals(rows[i][3], MapScreen.rowText(row, R.id.vote_count_text));
            assertEquals(distanceText(activity, expected.get(i)), MapScreen.rowDistance(row));
            row.findViewById(R.id.shop_icon).performClick();
            String message = rows[i][4];
            // The message is searched for in the whole window's view tree, since the snackbar sits
            // outside the list.
            TestSupport.idleUntil("the snackbar " + message, () -> snackbarTexts(activity.getWindow().getDecorView()).contains(message));
        }
        // 30 up, 2 down: four and a half stars
        ViewGroup stars = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.star_rating);
        // Four full stars followed by one half star.
        int[] starIcons = {R.mipmap.ic_star, R.mipmap.ic_star, R.mipmap.ic_star, R.mipmap.ic_star, R.mipmap.ic_half_star};
        assertEquals(starIcons.length, stars.getChildCount());
        for (int i = 0; i < starIcons.length; i++) {
            assertEquals(starIcons[i], shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }

        // row tap: the dialog, offering the pan to the shop
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idleUntil("the shop dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertEquals("Zöldkereszt Patika", ((TextView) dialog.getDialog().findViewById(R.id.shop_name)).getText().toString());
        assertTrue(dialog.getDialog().findViewById(R.id.pan_to_shop).isShown());
        // The dialog is closed before the long press, so the final check only sees a dialog opened
        // by that press.
        dialog.dismiss();
        TestSupport.idleFor(300);

        // long press: no dialog, the map page panned to the shop
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        GoogleMap map = MapScreen.map(activity);
        // The coordinates are cast to float, as in distance, so the target compares with the same
        // precision.
        LatLng shop = new LatLng((float) expected.get(1).lat, (float) expected.get(1).lng);
        TestSupport.idleUntil("the map on the shop", () -> MapScreen.near(shop, map.getCameraPosition().target));
        assertEquals(18f, map.getCameraPosition().zoom, 0.01f);
        // The long press switches the pager back to the map page.
        assertEquals(0, pager.getCurrentItem());
        // The test idles before checking, so a late dialog opened by the long press would be
        // caught.
        TestSupport.idleFor(300);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
    }

    /** The good shops of the server, nearest to the starting position first. */
    private static List<RestServer.Shop> shopsByDistance(RestServer server) {
        // Only shops flagged good are kept. The list sort is stable, so shops at the same
        // whole-meter distance keep the map's iteration order.
        List<RestServer.Shop> shops = new ArrayList<>();
        for (RestServer.Shop s : server.getShops().values()) {
            if (s.isGood) {
                shops.add(s);
            }
        }
        shops.sort((a, b) -> Integer.compare(distance(a), distance(b)));
        return shops;
    }

    /**
     * distanceBetween writes the result in meters into d[0]. The cast drops the fraction, so for
     * example 812.9 m counts as 812.
     */
    private static int distance(RestServer.Shop shop) {
        float[] d = new float[1];
        Location.distanceBetween((float) Settings.INITIAL_POSITION.latitude, (float) Settings.INITIAL_POSITION.longitude,
                (float) shop.lat, (float) shop.lng, d);
        return (int) d[0];
    }

    private static String distanceText(MainActivity activity, RestServer.Shop shop) {
        // The app's own formatter is used, so the expected text matches the row's units and
        // rounding.
        return Util.formatDistance(activity, distance(shop));
    }

    /**
     * Depth-first, this collects the text of every snackbar text view under the given view, in
     * tree order.
     */
    private static List<String> snackbarTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(snackbarTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
