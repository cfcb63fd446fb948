/*
 * Checks a start that already has shops in the database. The first run downloads the shops. The
 * test then changes one shop on the server and starts two fresh processes, one offline and one
 * online. A Recorder on the bus logs each shop list as "SOURCE:size" along with every progress
 * text. Offline, the log must show a partial frame load, then all 19 shops, and no server request.
 * Online, the same two local loads must be followed by a refresh that brings exactly the changed
 * shop.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.TheApp;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.view.AMainHolderFragment;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A start with shops in the database loads the visible map frame, then all shops, then
 * refreshes from the server; the progress bar tells loading and filtering. Offline, no refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWithDataTest {

    /** Shop lists posted on the bus and the progress texts shown, in order. */
    public static class Recorder implements TextWatcher {
        /**
         * Each entry is the source and the list size, such as "LOCAL:19" or "REMOTE:1".
         */
        final List<String> loads = new ArrayList<>();
        final List<String> progressTexts = new ArrayList<>();

        @Subscribe
        public void onShops(ShopsResult result) {
            // Results without a list are not logged, so only real loads count.
            if (result.getShopsList() != null) {
                loads.add(result.getSource() + ":" + result.getShopsList().size());
            }
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        /**
         * Every change to the progress text is kept, so the first and last texts tell where the
         * load started and where it ended.
         */
        @Override public void afterTextChanged(Editable s) {
            progressTexts.add(s.toString());
        }
    }

    /**
     * This is replaced on each newProcessStart, so its logs cover one start only.
     */
    private Recorder rec;

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void loadsFrameThenAllFromDatabaseThenRefreshes() throws Exception {
        RestServer server = TestSupport.startServer();
        // The first run downloads the shops into the database. It is then destroyed, so the later
        // starts read that database.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil("the first download", () -> first.get().getSupportFragmentManager()
                .findFragmentByTag(AMainHolderFragment.class.getName()) != null);
        first.pause().stop().destroy();
        // Raising the version and lastMod makes this one shop the change the online refresh
        // brings, seen below as "REMOTE:1".
        synchronized (server) {
            RestServer.Shop shop = server.getShops().get(1);
            shop.name = "Sarok Közért Plusz";
            shop.version++;
            shop.lastMod = "2025-01-01 00:00:00.000";
        }

        // offline: the shops come from the database only, the visible frame first
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, false);
        // This is the request count before the offline start; it must not grow while offline.
        int requests = server.getRequests().size();
        ActivityController<MainActivity> offline = newProcessStart();
        MainActivity activity = offline.get();
        TestSupport.idleUntil("all shops filtered", () -> ShopProvider.getInstance().getMemoryState()
                == ShopProvider.MemoryState.LOADED && ShopFilter.getInstance().isCollected());
        // Exactly two loads: the visible map frame, which holds some but not all shops, then all
        // 19.
        assertEquals(2, rec.loads.size());
        int frame = Integer.parseInt(rec.loads.get(0).substring("LOCAL:".length()));
        assertTrue(frame > 0 && frame < 19);
        assertEquals("LOCAL:19", rec.loads.get(1));
        // The progress text opens with loading and ends with filtering.
        assertEquals(activity.getString(R.string.loading_shops), rec.progressTexts.get(0));
        assertEquals(activity.getString(R.string.filtering), rec.progressTexts.get(rec.progressTexts.size() - 1));
        TestSupport.idleUntil("the progress bar hidden", () -> !activity.findViewById(R.id.progbar_wrap).isShown());
        // a reload of memory that ends with no filter run hides the bar again
        StateProvider.putState(ShopProvider.MEMORY_STATE_KEY, ShopProvider.MemoryState.LOADING_FULL, null);
        TestSupport.idleUntil("the progress bar shown", () -> activity.findViewById(R.id.progbar_wrap).isShown());
        StateProvider.putState(ShopProvider.MEMORY_STATE_KEY, ShopProvider.MemoryState.LOADED, null);
        TestSupport.idleUntil("the progress bar hidden again", () -> !activity.findViewById(R.id.progbar_wrap).isShown());
        // Half a second of idling gives any refresh time to show up. None must reach the server,
        // and the database keeps the old name.
        TestSupport.idleFor(500);
        assertEquals(requests, server.getRequests().size());
        assertEquals("Sarok Közért", ShopsDAO.getInstance(activity).getShopName(1));
        offline.pause().stop().destroy();

        // online: after the database load the automatic refresh brings the server's change
        TestSupport.setConnected(ConnectivityManager.TYPE_MOBILE, true);
        MainActivity online = newProcessStart().get();
        // The test waits for the remote load of the one changed shop, which follows the two
        // database loads.
        TestSupport.idleUntil("the automatic refresh", () -> rec.loads.contains("REMOTE:1"));
        assertEquals("Sarok Közért Plusz", ShopsDAO.getInstance(online).getShopName(1));
        assertEquals(Arrays.asList(rec.loads.get(0), "LOCAL:19", "REMOTE:1"), rec.loads);
    }

    /** A new process: the app's singletons dropped, TheApp created again, MainActivity started. */
    private ActivityController<MainActivity> newProcessStart() throws Exception {
        // Starts the new process with the app's singletons dropped and TheApp created again.
        TestSupport.newProcess();
        rec = new Recorder();
        // The recorder is registered before the activity is created, so the first load is logged.
        Ottobus.getBus().register(rec);
        // Only create runs here. The fragment callbacks are registered before the rest of the
        // lifecycle, so views made from then on get the text watcher.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        TextView progress = v.findViewById(R.id.progbar_text);
                        // Not every fragment's view holds the progress text, so views without it
                        // are skipped.
                        if (progress != null) {
                            progress.addTextChangedListener(rec);
                        }
                    }
                }, false);
        // Runs the rest of the lifecycle until the activity is visible.
        return controller.start().postCreate(null).resume().visible();
    }
}
