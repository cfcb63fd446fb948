/*
 * Holds one item's current state and optional payload. The fields are package-private so that
 * StateProvider.updateState can change the state in place, while the payload keeps the value it
 * was built with.
 */
package hu.lantevio.android.sundayopen.stateprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StateObject {
    /**
     * Changed in place by updateState, so every StateChange already holding this object also sees
     * the new state.
     */
    @NonNull StateProvider.State state;
    @Nullable Object payload;

    public StateObject(@NonNull StateProvider.State state, @Nullable Object payload) {
        this.state = state;
        this.payload = payload;
    }

    @NonNull
    public StateProvider.State getState() {
        return state;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "StateObject{" +
                "state=" + state +
                ", payload=" + payload +
                '}';
    }
}
