/*
 * Holds the RUNNING and IDLE states that queries record in StateProvider.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import hu.lantevio.android.sundayopen.stateprovider.StateProvider;

public interface Task {
    public static enum TaskState implements StateProvider.State {
        RUNNING,
        IDLE
    }
}
