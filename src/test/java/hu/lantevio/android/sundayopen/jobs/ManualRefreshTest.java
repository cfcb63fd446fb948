/*
 * Tests the drawer's manual refresh in three cases. Offline, it only toasts. With a failing stub
 * it spins the refresh icon and toasts a failure. With a working stub it brings a removed shop's
 * deletion and resets the last-refresh label. A running animation on the icon stands for a refresh
 * in progress.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.queries.ShopListRefreshQuery;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The drawer's manual refresh brings the server's changes, and tells when it can't. */
@RunWith(RobolectricTestRunner.class)
public class ManualRefreshTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void refreshBringsChangesAndToastsFailures() throws Exception {
        RestServer server = TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView counter = activity.findViewById(R.id.filter_counter);
        TextView lastRefresh = activity.findViewById(R.id.manual_refresh_text);
        View icon = activity.findViewById(R.id.manual_refresh_icon);
        View refresh = activity.findViewById(R.id.manual_refresh);
        // The refresh query's state in StateProvider must be back to IDLE, so the automatic
        // refresh after start cannot overlap the manual ones.
        TestSupport.idleUntil("the shops and the automatic refresh", () -> counter.getText().toString().equals("15 shops")
                && StateProvider.getState(ShopListRefreshQuery.QUERY_ID) == Task.TaskState.IDLE);
        // 3 * 24 * 3600 * 1000 ms is 259,200,000 ms, three days; pausing and resuming makes the
        // activity redraw the label, which then reads 3 days ago.
        Util.setLastRefresh(activity, new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        controller.pause().resume();
        assertEquals("Last refresh: 3 days ago", lastRefresh.getText().toString());

        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, false);
        // Offline, the click toasts without starting the icon's animation.
        refresh.performClick();
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(icon.getAnimation());

        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, true);
        server.setFailing(true);
        // The idle after the network comes back lets the connectivity change be handled before the
        // click.
        TestSupport.idleFor(100);
        refresh.performClick();
        assertNotNull(icon.getAnimation());
        TestSupport.idleUntil("the failure toast", () -> activity.getString(R.string.refresh_failed).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idleUntil("the icon to stop", () -> icon.getAnimation() == null);
        // A failed refresh leaves the last-refresh time as it was.
        assertEquals("Last refresh: 3 days ago", lastRefresh.getText().toString());

        server.setFailing(false);
        // Removing shop 6 on the stub lowers the in-range count from 15 to 14 and the stored shops
        // from 19 to 18.
        server.removeShop(6);
        TestSupport.idleFor(100);
        refresh.performClick();
        assertNotNull(icon.getAnimation());
        TestSupport.idleUntil("the refresh toast", () -> activity.getString(R.string.shops_refreshed).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idleUntil("the removed shop gone", () -> counter.getText().toString().equals("14 shops"));
        assertNull(icon.getAnimation());
        assertEquals("Last refresh: just now", lastRefresh.getText().toString());
        assertEquals(18, ShopsDAO.getInstance(activity).getShopsCount());
    }
}
