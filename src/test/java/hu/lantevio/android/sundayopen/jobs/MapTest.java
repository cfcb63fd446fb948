/*
 * Starts the app on the server stub and follows one map session. It checks the own-position marker
 * with its range circle and which shops get their own category marker at zoom 13. It then checks
 * that those shops merge into a cluster at zoom 12 and split again, and that the last range step
 * removes the circle. The expected markers are rebuilt from the server's shop list and the visible
 * bounds, then compared with the map's markers, which are read through MapScreen's reflection
 * helpers.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Category markers of the shops in view, clustered; own position with range; zoom. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void showsShopsOwnPositionAndZooms() throws Exception {
        RestServer server = TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("the map", () -> MapScreen.map(activity) != null);
        GoogleMap map = MapScreen.map(activity);
        // More than one marker means at least one marker besides the own one, once the filter has
        // collected its shops.
        TestSupport.idleUntil("shops on the map", () -> ShopFilter.getInstance().isCollected() && MapScreen.markers(map).size() > 1);

        // own position at the start point with the 10 km range circle
        LatLng own = map.getCameraPosition().target;
        Marker ownMarker = MapScreen.ownMarker(activity);
        assertEquals(activity.getString(R.string.my_position), ownMarker.getTitle());
        // The camera target at start is taken as the own position, so the marker must sit exactly
        // on it.
        assertEquals(own, ownMarker.getPosition());
        assertEquals(1, MapScreen.circles(map).size());
        assertEquals(own, MapScreen.circles(map).get(0).getCenter());
        // The radius is in metres and is compared to within 0.1.
        assertEquals(10000, MapScreen.circles(map).get(0).getRadius(), 0.1);

        // at zoom 13 each shop in view has its own marker with its category's icon
        assertEquals(13f, map.getCameraPosition().zoom, 0.01);
        Map<LatLng, Integer> expected = new HashMap<>();
        // The expected map is cleared and rebuilt on each poll, because markers arrive later and
        // the visible region can still shift. Only shops flagged isGood that lie inside the bounds
        // count.
        TestSupport.idleUntil("the shops in view", () -> {
            expected.clear();
            LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
            for (RestServer.Shop s : server.getShops().values()) {
                if (s.isGood && view.contains(new LatLng(s.lat, s.lng))) {
                    // The coordinates go through float so the keys can equal the marker positions;
                    // map equality on LatLng has no tolerance.
                    expected.put(new LatLng((float) s.lat, (float) s.lng), Settings.getMarkerResourceToCategoryId(s.category.id));
                }
            }
            return expected.equals(shopMarkers(map));
        });
        // The bounds on the count make sure several shops are in view, so the zoom-out step below
        // has something to merge.
        assertTrue(expected.size() > 4 && expected.size() < 19);

        // one level out those shops are drawn as one cluster marker, one level in as shops again
        activity.findViewById(R.id.zoom_out).performClick();
        TestSupport.idleUntil("zoom 12", () -> map.getCameraPosition().zoom == 12f);
        // An icon resource of 0 marks a drawn bitmap, which is what shopMarkers reports for a
        // cluster.
        TestSupport.idleUntil("the cluster", () -> shopMarkers(map).containsValue(0));
        for (LatLng shop : expected.keySet()) {
            // None of the shop positions may keep its own marker while clustered.
            assertFalse(shopMarkers(map).containsKey(shop));
        }
        // A short idle lets the zoom-out work settle before zooming in again.
        TestSupport.idleFor(100);
        activity.findViewById(R.id.zoom_in).performClick();
        TestSupport.idleUntil("zoom 13", () -> map.getCameraPosition().zoom == 13f);
        TestSupport.idleUntil("the shops again", () -> expected.equals(shopMarkers(map)));

        // the last range step means no limit: no circle
        SeekBar range = activity.findViewById(R.id.range);
        range.setProgress(range.getMax());
        // The app is told through the listener's onStopTrackingTouch, called here through the
        // shadow as if the user had let go of the thumb.
        shadowOf(range).getOnSeekBarChangeListener().onStopTrackingTouch(range);
        TestSupport.idleUntil("no range circle", () -> MapScreen.circles(map).isEmpty());
    }

    /** Position to icon resource of the markers other than the own one; 0 for a cluster. */
    private static Map<LatLng, Integer> shopMarkers(GoogleMap map) {
        Map<LatLng, Integer> result = new HashMap<>();
        for (Marker m : MapScreen.markers(map)) {
            // Only untitled markers are kept, because the own marker carries the my_position
            // title.
            if (m.getTitle() == null) {
                result.put(m.getPosition(), MapScreen.iconRes(m));
            }
        }
        return result;
    }
}
