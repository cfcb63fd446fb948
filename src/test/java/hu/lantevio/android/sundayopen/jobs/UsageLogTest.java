/*
 * Checks, under Robolectric, that usage events from the main screen are kept in the local log and
 * reach the test REST server only once the device is on Wi-Fi, after which the local log is empty.
 * The test drives a started MainActivity, reads the log through ClientLogsDAO and compares it with
 * what RestServer recorded. The order of steps matters: the first upload attempt runs without
 * Wi-Fi, the second after switching to Wi-Fi, and the third right after a successful upload, to
 * show that a fresh event then stays local.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.net.ConnectivityManager;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.sql.ClientLogsDAO;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Usage events are stored locally and uploaded on Wi-Fi when due, then cleared. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    @After
    public void tearDown() {
        // JUnit runs this after each test, also when it fails, so a server left running does not
        // reach the next test.
        TestSupport.stopServer();
    }

    @Test
    public void logsUploadOnWifiWhenDueThenClear() throws Exception {
        RestServer server = TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView counter = activity.findViewById(R.id.filter_counter);
        // Waits for the counter to read 15 shops, which shows the shop load has finished before
        // any event is checked or clicked.
        TestSupport.idleUntil("the shops in range", () -> counter.getText().toString().equals("15 shops"));
        ClientLogsDAO logs = ClientLogsDAO.getInstance(activity);
        activity.findViewById(R.id.now_wrap).performClick();
        TestSupport.idleUntil("the event stored", () -> events(logs.getLocalLogs()).contains("NOW_OPENED_ENABLED"));
        // The resume event must already be in the log from the activity setup, beside the event
        // the click just added.
        assertTrue(events(logs.getLocalLogs()).contains("MAIN_ACTIVITY_RESUMED"));

        // on mobile data only, nothing goes up
        Logging.INSTANCE.uploadIfNecessary(activity);
        // A fixed wait rather than idleUntil, because the expected outcome is that nothing
        // happens, so there is no condition to wait for.
        TestSupport.idleFor(500);
        assertTrue(server.getUploadedLogs().isEmpty());
        assertTrue(logs.hasDataToUpload());

        TestSupport.setConnected(ConnectivityManager.TYPE_WIFI, true);
        // Snapshot taken before the upload, since a successful upload clears the local log and the
        // comparison below needs the events that were due to go up.
        List<String> stored = events(logs.getLocalLogs());
        Logging.INSTANCE.uploadIfNecessary(activity);
        // Waiting for hasDataToUpload to turn false ties the end of the upload to the local log
        // being cleared.
        TestSupport.idleUntil("the upload", () -> !logs.hasDataToUpload());
        List<RestServer.UploadedLog> uploaded = server.getUploadedLogs();
        // containsAll rather than equals, so the server may hold events beyond the snapshot
        // without failing the test.
        assertTrue(uploaded.stream().map(l -> l.event).collect(Collectors.toList()).containsAll(stored));
        RestServer.UploadedLog item = uploaded.stream().filter(l -> l.event.equals("NOW_OPENED_ENABLED")).findFirst().get();
        // Each uploaded item carries the device id from Util.getUUID; the open-now event also
        // records the category ids, and the extra parameters are passed as the failure message so
        // a miss shows their text.
        assertEquals(Util.getUUID(activity), item.uuid);
        assertTrue(item.extraParams, item.extraParams.contains("category_ids"));

        // the next upload is not due for a day
        activity.findViewById(R.id.now_wrap).performClick();
        TestSupport.idleUntil("the new event stored", () -> logs.hasDataToUpload());
        Logging.INSTANCE.uploadIfNecessary(activity);
        TestSupport.idleFor(500);
        // The server count staying at its earlier size shows the third call sent nothing, and the
        // non-empty local log shows the new event is kept for a later upload.
        assertEquals(uploaded.size(), server.getUploadedLogs().size());
        assertFalse(events(logs.getLocalLogs()).isEmpty());
    }

    /**
     * Reduces log items to their event names so they can be compared as plain strings.
     */
    private static List<String> events(List<Logging.LogItem> items) {
        return items.stream().map(i -> i.event).collect(Collectors.toList());
    }
}
