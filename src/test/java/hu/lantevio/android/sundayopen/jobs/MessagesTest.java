/*
 * Checks across three app starts which message windows show on the map: the first-run hints, the
 * server's message, and the hints brought back from the drawer. start() builds each activity into
 * the controller field. restart() takes that activity down and calls TestSupport.newProcess before
 * starting again, so each later start sees only what the app kept in its database and settings.
 * The server stub decides for each language whether there is a message to show.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The server's message and the first-run hints on the map, and "show info" in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * This holds the current activity's controller so restart can take it through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void messageAndHintsCloseAndShowInfoBringsHintsBack() throws Exception {
        RestServer server = TestSupport.startServer();
        // Neither language has a message at first, so only the hints can show on the first run.
        server.setInfo("en", null);
        server.setInfo("hu", null);
        MainActivity activity = start();
        TestSupport.idleUntil("the hints", () -> shown(activity, R.id.map_info_window) && shown(activity, R.id.long_press_info));
        activity.findViewById(R.id.info_close_btn).performClick();
        // The long-press hint is closed by clicking the hint itself, not a close button.
        activity.findViewById(R.id.long_press_info).performClick();
        TestSupport.idleUntil("the hints closed", () -> gone(activity, R.id.map_info_window) && gone(activity, R.id.long_press_info));

        // next start: the server has no message to show, and the closed hints stay closed
        MainActivity second = restart();
        // At least two message requests, one for each start so far, show that the second start has
        // asked the server before its windows are checked.
        TestSupport.idleUntil("the message asked for", () -> server.getRequests().stream().filter(r -> r.contains("infomsg")).count() >= 2);
        // The extra idle gives a late answer time to show a window before the negative checks.
        TestSupport.idleFor(1500);
        assertFalse(shown(second, R.id.map_server_msg_window));
        assertFalse(shown(second, R.id.map_info_window));
        assertFalse(shown(second, R.id.long_press_info));

        // The message is stored with a literal backslash and n, and the check below expects it to
        // show as a real line break.
        server.setInfo("en", "Open on Sunday\\nfrom 8");
        MainActivity third = restart();
        TestSupport.idleUntil("the server message", () -> shown(third, R.id.map_server_msg_window));
        assertEquals("Open on Sunday\nfrom 8", ((TextView) third.findViewById(R.id.srvr_info_text)).getText().toString());
        third.findViewById(R.id.srvr_info_close_btn).performClick();
        TestSupport.idleUntil("the message closed", () -> gone(third, R.id.map_server_msg_window));

        ((DrawerLayout) third.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TestSupport.idleFor(100);
        // Show info must reopen both hints, which were closed two starts earlier.
        third.findViewById(R.id.show_info).performClick();
        TestSupport.idleUntil("the hints again", () -> shown(third, R.id.map_info_window) && shown(third, R.id.long_press_info));
        assertFalse(third.isFinishing());
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.idleUntil("the map", () -> shown(activity, R.id.map));
        return activity;
    }

    /** Leaves the app and starts it again as a new process, on the same database and settings. */
    private MainActivity restart() throws Exception {
        // The old activity is taken down fully before newProcess, so the new start does not run
        // beside it.
        controller.pause().stop().destroy();
        TestSupport.newProcess();
        return start();
    }

    private static boolean shown(MainActivity activity, int id) {
        return TestSupport.isShown(activity.findViewById(id));
    }

    private static boolean gone(MainActivity activity, int id) {
        // Gone is checked directly, so a window that is only hidden another way does not pass.
        return activity.findViewById(id).getVisibility() == View.GONE;
    }
}
