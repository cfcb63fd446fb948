package hu.lantevio.android.sundayopen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.squareup.otto.Bus;

import hu.lantevio.android.sundayopen.util.Ottobus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import restserver.RestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the Robolectric tests: the REST server stub on the app's endpoint, running the
 * paused main looper while background tasks work, and a clean app between test methods (the app
 * keeps its state in static singletons, which outlive a test in the same JVM).
 */
public final class TestSupport {

    private static RestServer sServer;

    private TestSupport() { }

    /** A fresh REST server stub with the seed data, on the address the app's endpoint names. */
    public static RestServer startServer() throws java.io.IOException {
        stopServer();
        sServer = RestServer.start(RestServer.DEFAULT_PORT);
        return sServer;
    }

    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; background
     * tasks run on real threads and hand their results back through the looper.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Runs the main looper for the given time, in real time too. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    public static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    /** Connects or disconnects the device's network of the given type (ConnectivityManager.TYPE_*). */
    public static void setConnected(int networkType, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(networkType, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                networkType, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Starts the app again as a new process would, on the same database and settings. */
    public static void newProcess() throws Exception {
        resetApp();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Drops the app's singletons, states and bus registrations, so that the next test's TheApp
     * starts as a new process would.
     */
    public static void resetApp() throws Exception {
        clearMap(Bus.class, Ottobus.getBus(), "handlersByType");
        clearMap(Bus.class, Ottobus.getBus(), "producersByType");
        clearMap(hu.lantevio.android.sundayopen.stateprovider.StateProvider.class, null, "RESOURCE_STATES");
        for (String name : new String[] {"sql.SQLHelper", "sql.ShopsDAO", "sql.CategoryDAO", "sql.ClientLogsDAO"}) {
            setStatic("hu.lantevio.android.sundayopen." + name, "instance");
        }
        for (String name : new String[] {"service.ShopProvider", "service.ShopFilter", "service.LocationService", "service.FilterProvider"}) {
            setStatic("hu.lantevio.android.sundayopen." + name, "INSTANCE");
        }
    }

    private static void clearMap(Class<?> owner, Object target, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(target)).clear();
    }

    private static void setStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
