/*
 * Walks one shop's dialog from top to bottom against the test's RestServer. The test checks the
 * dialog's fields and the week's opening rows, with today's row marked. It votes down and then up,
 * checking the server's counts and the stars after each vote. It then pans from the list dialog to
 * the shop on the map, taps the shop's marker to get the map dialog, and tries navigation without
 * and then with a navigation app installed.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.net.ConnectivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.view.MainActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The shop dialog with the week's hours, votes through the server, navigation and pan to shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopDialogTest {

    /**
     * The shop under test; it is open around the clock on every day.
     */
    private static final String NAME = "Zöldkereszt Patika";

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void showsShopVotesNavigatesAndPans() throws Exception {
        RestServer server = TestSupport.startServer();
        MainActivity activity = ShopSteps.startMain().get();
        shadowOf(activity).clickMenuItem(R.id.toggle);
        ShopSteps.listRow(activity, NAME).performClick();
        View view = ShopSteps.dialog(activity).getView();

        assertEquals(NAME, ShopSteps.text(view, R.id.shop_name));
        assertEquals("Budapest, Gyógyír utca 2.", ShopSteps.text(view, R.id.shop_address));
        assertEquals("Pharmacy", ShopSteps.text(view, R.id.category_name));
        // open all day every day: today's row carries the "open" circle
        ViewGroup openings = view.findViewById(R.id.openings);
        // Calendar counts Sunday as 1 and Saturday as 7, while the rows start on Monday. For
        // example, Monday gives (2+5)%7 = 0 and Sunday gives (1+5)%7 = 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(7, openings.getChildCount());
        for (int i = 0; i < 7; i++) {
            View row = openings.getChildAt(i);
            assertEquals("00:00 - 24:00", ShopSteps.text(row, R.id.opening));
            // The circle is visible on today's row only.
            assertEquals(i == today, row.findViewById(R.id.active_circle).getVisibility() == View.VISIBLE);
        }
        // Today's circle must use the "opened" icon, since the shop is open at every hour.
        assertEquals(R.mipmap.ic_active_day_opened, shadowOf(((ImageView) openings.getChildAt(today)
                .findViewById(R.id.active_circle)).getDrawable()).getCreatedFromResId());
        // Before any vote the shop has five full stars, no half star and 15 votes.
        assertStars(view, 5, 0, "15");

        // offline: the vote is refused
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, false);
        // While offline the vote is refused with the not-connected message before any request is
        // made.
        view.findViewById(R.id.rate_up).performClick();
        ShopSteps.awaitSnackbar(view, activity.getString(R.string.not_connected));
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, true);

        view.findViewById(R.id.rate_down).performClick();
        // The shop is key 6 in the server's map. The test waits for the server to record the down
        // vote, then for the dialog to redraw.
        TestSupport.idleUntil("the down vote", () -> server.getShops().get(6).voteDown == 1);
        TestSupport.idleUntil("the new stars", () -> countStars(view, R.mipmap.ic_half_star) == 1);
        // With one down vote on top of the 15 up votes, the count is 16 and the rating drops to
        // four and a half stars.
        assertStars(view, 4, 1, "16");
        view.findViewById(R.id.rate_up).performClick();
        TestSupport.idleUntil("the up vote", () -> countStars(view, R.mipmap.ic_star) == 5);
        // The up vote replaces the down vote rather than adding a new one. The server goes from 15
        // up and 1 down to 16 up and 0 down, so the count stays 16 and the stars return to five.
        assertEquals(16, server.getShops().get(6).voteUp);
        assertEquals(0, server.getShops().get(6).voteDown);
        assertStars(view, 5, 0, "16");

        // from the list the dialog offers the pan to the shop
        assertEquals(View.GONE, view.findViewById(R.id.navi).getVisibility());
        // The pan closes the dialog and shows the map. The test waits until both have happened
        // before it reads the camera.
        view.findViewById(R.id.pan_to_shop).performClick();
        SupportMapFragment map = ShopSteps.mapFragment(activity.getSupportFragmentManager());
        LatLng shop = new LatLng(47.5105, 19.048);
        TestSupport.idleUntil("the map on the shop", () -> map.getView().isShown()
                && activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_key") == null);
        // The pan zooms to level 18, centred on the shop's coordinates.
        assertEquals(18f, map.getMap().getCameraPosition().zoom, 0.01f);
        assertEquals(shop.latitude, map.getMap().getCameraPosition().target.latitude, 1e-5);
        assertEquals(shop.longitude, map.getMap().getCameraPosition().target.longitude, 1e-5);

        // from the map marker the dialog offers navigation
        ShopSteps.tapMarker(map, shop);
        View mapDialog = ShopSteps.dialog(activity).getView();
        assertEquals(NAME, ShopSteps.text(mapDialog, R.id.shop_name));
        // The map dialog shows navigation instead of the pan button, the reverse of the list
        // dialog.
        assertEquals(View.GONE, mapDialog.findViewById(R.id.pan_to_shop).getVisibility());
        // With activity checks on, Robolectric fails a start that no activity can handle, as a
        // device would. With no navigation app installed, the dialog shows the not-found message
        // and nothing starts.
        shadowOf(activity.getApplication()).checkActivities(true);
        mapDialog.findViewById(R.id.navi).performClick();
        ShopSteps.awaitSnackbar(mapDialog, activity.getString(R.string.navi_app_not_found));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity in the maps package that takes VIEW intents with the
        // google.navigation scheme. The DEFAULT category lets implicit intents resolve to it.
        ComponentName navi = new ComponentName("com.google.android.apps.maps", "Navigation");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(navi);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("google.navigation");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(navi, filter);
        TestSupport.idleFor(100);
        mapDialog.findViewById(R.id.navi).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The data has the form google.navigation:q=lat,lng, so the prefix is removed and the rest
        // is split at the comma.
        String[] target = started.getDataString().replace("google.navigation:q=", "").split(",");
        assertEquals(shop.latitude, Double.parseDouble(target[0]), 1e-5);
        assertEquals(shop.longitude, Double.parseDouble(target[1]), 1e-5);
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    /**
     * Checks the dialog's full and half star icons and its vote count text together.
     */
    private static void assertStars(View dialog, int full, int half, String count) {
        assertEquals(full, countStars(dialog, R.mipmap.ic_star));
        assertEquals(half, countStars(dialog, R.mipmap.ic_half_star));
        assertEquals(count, ShopSteps.text(dialog, R.id.vote_count_text));
    }

    /**
     * Counts the star holder's image children whose drawable was built from the given resource.
     * Children that are not images are skipped.
     */
    private static int countStars(View dialog, int res) {
        ViewGroup stars = dialog.findViewById(R.id.stars_holder);
        int n = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            View star = stars.getChildAt(i);
            if (star instanceof ImageView && shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId() == res) {
                n++;
            }
        }
        return n;
    }
}
