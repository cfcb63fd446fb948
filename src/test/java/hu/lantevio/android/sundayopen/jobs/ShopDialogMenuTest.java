/*
 * Drives the shop dialog's overflow menu against the test's RestServer. The test opens the main
 * screen, switches to the list and opens one shop's dialog. It first reports the shop as a
 * duplicate and checks that the report reaches the server with that shop's id. It then picks the
 * edit item twice: offline, where it is refused with a snackbar and no activity starts, and
 * online, where ShopFormActivity starts with the shop as JSON in an extra.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.net.ConnectivityManager;
import android.content.Intent;
import android.view.View;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.ShopFormActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The shop dialog's menu reports a duplicate through the server and opens the shop in the form. */
@RunWith(RobolectricTestRunner.class)
public class ShopDialogMenuTest {

    /**
     * JUnit runs this after each test, failing or not, so the server started inside the test is
     * stopped every time.
     */
    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void reportsDuplicateAndOpensEditForm() throws Exception {
        RestServer server = TestSupport.startServer();
        MainActivity activity = ShopSteps.startMain().get();
        // The toggle item switches from the map to the list, which is where listRow searches for
        // the shop's row.
        shadowOf(activity).clickMenuItem(R.id.toggle);
        ShopSteps.listRow(activity, "Napsugár Pékség").performClick();
        View dialog = ShopSteps.dialog(activity).getView();

        dialog.findViewById(R.id.more_menu).performClick();
        ShopSteps.clickPopupItem(activity.getString(R.string.menu_report_duplicate));
        // The report is sent in the background, so the test waits until the server holds exactly
        // one report before it reads the report.
        TestSupport.idleUntil("the report on the server", () -> server.getDuplicateReports().size() == 1);
        // 2 is this shop's server id in the server's data, so the report names the right shop.
        assertEquals(2, server.getDuplicateReports().get(0).shopId);
        ShopSteps.awaitSnackbar(dialog, activity.getString(R.string.duplicate_report_sent));

        // offline the form does not open
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, false);
        // A short idle lets the app see the connectivity change before the menu is used.
        TestSupport.idleFor(100);
        dialog.findViewById(R.id.more_menu).performClick();
        ShopSteps.clickPopupItem(activity.getString(R.string.menu_edit_shop));
        ShopSteps.awaitSnackbar(dialog, activity.getString(R.string.not_connected));
        // Null means the refused edit started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, true);

        // The same short idle after reconnecting, so the app sees it is online again.
        TestSupport.idleFor(100);
        dialog.findViewById(R.id.more_menu).performClick();
        ShopSteps.clickPopupItem(activity.getString(R.string.menu_edit_shop));
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopFormActivity.class.getName(), form.getComponent().getClassName());
        // The form receives the shop as JSON in EXTRA_MAP; parsing it with the app's Gson instance
        // checks that the server id came through.
        Shop shop = GsonInstance.get().fromJson(form.getStringExtra(ShopFormActivity.EXTRA_MAP), Shop.class);
        assertEquals(2, shop.getServerId());
    }
}
