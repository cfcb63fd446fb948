/*
 * Drives the main screen through two taps on the map and checks what each tap sets: the
 * own-position marker, the location service's best location, the list order with its first row's
 * distance, and the toolbar's place name. The place name comes from the geocoder shadow, whose
 * answer is set before each tap. MapScreen.start waits until the list is filled, so the first
 * order seen is the one before any tap. The server started at the top of the test is stopped in
 * tearDown.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.graphics.Point;
import android.location.Location;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.LocationService;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A tap on the map sets the own position, re-sorts the shops and names the place in the toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopSteps.FixedGeocoder.class)
public class MapTapTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void tapMovesOwnPositionAndResortsList() throws Exception {
        TestSupport.startServer();
        MainActivity activity = MapScreen.start();
        RecyclerView list = MapScreen.list(activity);
        // This is the baseline order before any tap, so a later change of the first row can only
        // come from the new position.
        TestSupport.idleUntil("the nearest shop first", () -> "Zöldkereszt Patika".equals(MapScreen.rowName(list, 0)));

        ShopSteps.FixedGeocoder.answer("Budapest", "Holdfény utca", "9");
        // 30 px below the bar "Éjjeli Bár Büfé" (its icon stands above its point)
        LatLng shop = new LatLng((float) 47.496, (float) 19.061);
        Point p = MapScreen.toScreen(activity, shop);
        p.offset(0, 30);
        // The tapped position is read back through the same projection before the tap, so the
        // assertions compare against the exact pixel's coordinates rather than the shop's.
        LatLng tapped = MapScreen.map(activity).getProjection().fromScreenLocation(p);
        MapScreen.tap(activity, p);

        ActionBar toolbar = activity.getSupportActionBar();
        TestSupport.idleUntil("the place name", () -> "Budapest".equals(String.valueOf(toolbar.getTitle())));
        assertEquals("Holdfény utca 9", String.valueOf(toolbar.getSubtitle()));
        // MapScreen.near allows 1e-5 degrees on each axis instead of demanding exact equality.
        assertTrue(MapScreen.near(tapped, MapScreen.ownMarker(activity).getPosition()));
        assertTrue(MapScreen.near(tapped, LocationService.getInstance().getCurrentBestLocation()));
        TestSupport.idleUntil("the re-sorted list", () -> "Éjjeli Bár Büfé".equals(MapScreen.rowName(list, 0)));
        float[] dist = new float[1];
        Location.distanceBetween(tapped.latitude, tapped.longitude, shop.latitude, shop.longitude, dist);
        // The expected text is recomputed from the tapped point with the platform's
        // distanceBetween, cut to whole metres and put through the app's own formatter, so it
        // holds for whatever point the projection returned.
        assertEquals(Util.formatDistance(activity, (int) dist[0]), MapScreen.rowDistance(list.findViewHolderForAdapterPosition(0).itemView));

        // a place the geocoder knows nothing about: the old street must not stay in the toolbar
        ShopSteps.FixedGeocoder.sAddresses = new ArrayList<>();
        // The next tap lands 40 px lower, while the geocoder now answers with an empty address
        // list.
        MapScreen.tap(activity, new Point(p.x, p.y + 40));
        // A title that is null or empty text both count as cleared.
        TestSupport.idleUntil("the cleared place name", () -> toolbar.getTitle() == null || toolbar.getTitle().length() == 0);
        assertNull(toolbar.getSubtitle());
    }
}
