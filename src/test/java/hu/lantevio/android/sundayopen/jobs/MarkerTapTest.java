/*
 * Taps three kinds of map markers at zoom 12 and checks the camera and the shop dialog after each.
 * The own-position marker opens only its info window. A shop marker centres the camera on the shop
 * and opens the dialog. A cluster is first centred and then zoomed into. Every tap goes through
 * MapScreen.tapMarker, which projects the marker's position to a pixel and taps the centre of its
 * icon bounds. markerAt finds a marker by position within MapScreen.near's tolerance.
 * clusterMarkers counts a marker as a cluster when it is neither the own marker nor at any server
 * shop's coordinates.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.ShopDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A cluster tap zooms in or centres; a shop marker tap pans, then opens the shop dialog. */
@RunWith(RobolectricTestRunner.class)
public class MarkerTapTest {

    /**
     * The shop dialog is looked up in the fragment manager under this tag; finding it means the
     * dialog was opened.
     */
    private static final String DIALOG_TAG = "shop_dialog_key";

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void clusterZoomsOrCentresShopMarkerOpensDialog() throws Exception {
        RestServer server = TestSupport.startServer();
        MainActivity activity = MapScreen.start();
        GoogleMap map = MapScreen.map(activity);
        activity.findViewById(R.id.zoom_out).performClick();
        TestSupport.idleFor(300);
        // This camera position is kept to prove that a tap on the own marker leaves the camera
        // where it was.
        CameraPosition before = map.getCameraPosition();
        assertEquals(12f, before.zoom, 0.01f);

        // the own-position marker is no shop: its info window opens, no dialog, no camera move
        Marker own = MapScreen.ownMarker(activity);
        MapScreen.tapMarker(activity, own);
        TestSupport.idleFor(500);
        assertTrue(own.isInfoWindowShown());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
        assertTrue(MapScreen.near(before.target, map.getCameraPosition().target));

        // The shop position is built from floats and matched by markerAt within tolerance, not
        // exactly.
        LatLng shop10 = new LatLng((float) 47.54, (float) 19.045);
        MapScreen.tapMarker(activity, markerAt(activity, shop10));
        TestSupport.idleUntil("the shop dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) != null);
        // The shop tap pans the camera onto the shop and keeps zoom 12.
        assertTrue(MapScreen.near(shop10, map.getCameraPosition().target));
        assertEquals(12f, map.getCameraPosition().zoom, 0.01f);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertTrue(dialog instanceof ShopDialogFragment && dialog.getDialog().isShowing());
        assertEquals("Barkácsház Óbuda", ((TextView) dialog.getDialog().findViewById(R.id.shop_name)).getText().toString());
        dialog.dismiss();
        // The idle after dismiss lets the dialog go away before the next taps.
        TestSupport.idleFor(300);

        List<Marker> clusters = clusterMarkers(activity, server);
        // The first cluster found is used; the next step expects it to lie away from the camera
        // centre, so the first tap only centres.
        Marker cluster = clusters.get(0);
        LatLng clusterPos = cluster.getPosition();
        // far from the centre: the camera only centres on it
        MapScreen.tapMarker(activity, cluster);
        TestSupport.idleUntil("the centred cluster", () -> MapScreen.near(clusterPos, map.getCameraPosition().target));
        assertEquals(12f, map.getCameraPosition().zoom, 0.01f);
        // at the centre: one zoom level closer
        cluster = markerAt(activity, clusterPos);
        MapScreen.tapMarker(activity, cluster);
        // Any zoom step in from 12 passes 12.5, and the assertion that follows then requires
        // exactly 13.
        TestSupport.idleUntil("the zoom into the cluster", () -> map.getCameraPosition().zoom > 12.5f);
        assertEquals(13f, map.getCameraPosition().zoom, 0.01f);
        assertTrue(MapScreen.near(clusterPos, map.getCameraPosition().target));
    }

    private static Marker markerAt(MainActivity activity, LatLng pos) throws Exception {
        for (Marker m : MapScreen.markers(MapScreen.map(activity))) {
            if (MapScreen.near(pos, m.getPosition())) {
                return m;
            }
        }
        // The test fails here instead of returning null when no marker lies within tolerance.
        throw new AssertionError("no marker at " + pos);
    }

    /** Markers that are neither the own position nor at a shop. */
    private static List<Marker> clusterMarkers(MainActivity activity, RestServer server) throws Exception {
        List<Marker> result = new ArrayList<>();
        Marker own = MapScreen.ownMarker(activity);
        for (Marker m : MapScreen.markers(MapScreen.map(activity))) {
            boolean atShop = false;
            for (RestServer.Shop s : server.getShops().values()) {
                // The |= keeps the flag set once any shop matches, while the loop still visits
                // every shop.
                atShop |= MapScreen.near(m.getPosition(), new LatLng((float) s.lat, (float) s.lng));
            }
            // Comparing by identity works because ownMarker returns an element of the same marker
            // list that this loop walks.
            if (m != own && !atShop) {
                result.add(m);
            }
        }
        return result;
    }
}
