/*
 * Builds up state that recreation could lose: a camera moved to a fixed position and zoom, search
 * text typed, and the list page shown. It then recreates the activity twice, first with landscape
 * and then with portrait qualifiers. After each recreation it fetches the new activity and map
 * from the same controller. It waits until the camera, search text, pager page and list count all
 * match the state set before.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.extension.NonSwipeViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Rotation keeps the map camera, the search text and the pager page. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void rotationKeepsCameraSearchAndPage() throws Exception {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first collection must be finished before the camera is moved and the search runs.
        TestSupport.idleUntil("the map", () -> MapScreen.map(controller.get()) != null && ShopFilter.getInstance().isCollected());

        // the user pans and zooms the map, searches (which shows the list page)
        CameraPosition camera = new CameraPosition(new LatLng(47.5, 19.06), 14f);
        MapScreen.map(controller.get()).moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        // The brief idle lets the camera move apply before the menu click.
        TestSupport.idleFor(100);
        // This is clicked as a menu item through the activity shadow, not as a view.
        shadowOf(controller.get()).clickMenuItem(R.id.list_search_toggle);
        ((EditText) controller.get().findViewById(R.id.search_field)).setText("kave");
        // The query must match exactly one shop, and that count is checked again after each
        // rotation.
        TestSupport.idleUntil("the search result", () -> ShopFilter.getInstance().isCollected()
                && listSize(controller.get()) == 1);
        assertEquals(1, ((NonSwipeViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());

        // to landscape and back
        for (String qualifiers : new String[] {"land", "port"}) {
            // The plus prefix adds the orientation to the current qualifiers instead of replacing
            // them.
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
            // recreate builds a new activity instance, so the activity and map are fetched again
            // below.
            controller.recreate();
            MainActivity activity = controller.get();
            TestSupport.idleUntil("the map after rotation", () -> MapScreen.map(activity) != null);
            GoogleMap map = MapScreen.map(activity);
            // Exact equality is required, not near: the camera must come back unchanged.
            TestSupport.idleUntil("the camera", () -> camera.target.equals(map.getCameraPosition().target)
                    && camera.zoom == map.getCameraPosition().zoom);
            TestSupport.idleUntil("the search text", () -> "kave".equals(
                    ((EditText) activity.findViewById(R.id.search_field)).getText().toString()));
            assertEquals(1, ((NonSwipeViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
            TestSupport.idleUntil("the search result", () -> listSize(activity) == 1);
        }
    }

    private static int listSize(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.shops_list);
        // This returns -1 while the list or its adapter is missing, so a wait for 1 keeps polling
        // instead of failing.
        return list != null && list.getAdapter() != null ? list.getAdapter().getItemCount() : -1;
    }
}
