/*
 * Presses the my location button twice. With GPS enabled, a fix is fed through Robolectric's
 * location manager shadow, and the camera and own marker must move there at zoom 18. With location
 * turned off, the click must show a toast and leave the marker where it was.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "my location" button takes a fix from the device and moves marker and camera there. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void fixMovesMarkerAndCameraToastWhenLocationOff() throws Exception {
        TestSupport.startServer();
        MainActivity activity = MapScreen.start();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        GoogleMap map = MapScreen.map(activity);
        LatLng target = new LatLng(47.4871, 19.0752);
        // The target must differ from the start camera, or the later wait would pass without any
        // move.
        assertFalse(MapScreen.near(target, map.getCameraPosition().target));

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.my_location).performClick();
        // The searching toast appears at once on the click, before any fix arrives.
        assertEquals(activity.getString(R.string.searching_for_location), ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(target.latitude);
        fix.setLongitude(target.longitude);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow location
        // manager.
        locations.simulateLocation(fix);
        TestSupport.idleUntil("the camera on the fix", () -> MapScreen.near(target, map.getCameraPosition().target));
        // Besides moving, the camera zooms to 18 after a fix.
        assertEquals(18f, map.getCameraPosition().zoom, 0.01f);
        assertTrue(MapScreen.near(target, MapScreen.ownMarker(activity).getPosition()));
        TestSupport.idleFor(100);

        // location turned off: only a toast, the marker stays
        locations.setLocationEnabled(false);
        activity.findViewById(R.id.my_location).performClick();
        // With location off, the click produces the not-available toast instead of a search.
        assertEquals(activity.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
        // Half a second gives any late move time to happen before checking that the marker kept
        // the earlier fix.
        TestSupport.idleFor(500);
        assertTrue(MapScreen.near(target, MapScreen.ownMarker(activity).getPosition()));
    }
}
