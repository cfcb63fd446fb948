/*
 * Runs the first download of shops three times: against a failing stub, then with the network off,
 * then with both fixed. Each later attempt is started by the retry button that the failure shows.
 * Progress is awaited on the main looper through TestSupport until the main holder fragment is
 * added.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.net.ConnectivityManager;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.view.AMainHolderFragment;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first start downloads the shops, with retry after a failure and when offline. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void downloadsShopsAfterFailureAndOfflineRetry() throws Exception {
        RestServer server = TestSupport.startServer();
        // The stub fails from the start, so the first automatic download ends with the retry
        // button and the push-to-download text.
        server.setFailing(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.info_text);
        TestSupport.idleUntil("the failed download", () -> activity.findViewById(R.id.retry).isShown());
        assertEquals(activity.getString(R.string.push_to_download), info.getText().toString());

        // With mobile off, retry only toasts not connected; the short idle lets whatever it posted
        // run before the network returns.
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, false);
        activity.findViewById(R.id.retry).performClick();
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        TestSupport.idleFor(100);

        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, true);
        server.setFailing(false);
        activity.findViewById(R.id.retry).performClick();
        // The holder fragment, tagged with its class name, is the sign that the main screen has
        // replaced the first-start screen.
        TestSupport.idleUntil("the main screen", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(AMainHolderFragment.class.getName()) != null);
        // 20 seed shops on two pages, one of them removed
        assertEquals(19, ShopsDAO.getInstance(activity).getShopsCount());
        assertTrue(activity.findViewById(R.id.map).isShown());
    }
}
