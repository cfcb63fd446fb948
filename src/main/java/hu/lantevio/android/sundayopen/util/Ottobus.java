package hu.lantevio.android.sundayopen.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Every post and registration happens on the main thread (bus
 * posts come from AsyncTask callbacks, location callbacks and UI code), and subscribers touch
 * views, so the bus enforces the main thread.
 */
public final class Ottobus {

    private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

    private Ottobus() { }

    public static Bus getBus() {
        return BUS;
    }
}
