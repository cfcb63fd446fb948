/*
 * Event that pairs an item key with its StateObject. StateProvider posts one on the Ottobus bus
 * after every write, and GlobalProgbarHandler reads both fields to decide how to draw its bar.
 */
package hu.lantevio.android.sundayopen.stateprovider;

import android.support.annotation.NonNull;

public class StateChange {        
    @NonNull public final String itemName;
    @NonNull public final StateObject stateObject;

    public StateChange( 
            @NonNull String itemName, 
            @NonNull StateObject stateObject 
    ) {
        this.itemName = itemName;
        this.stateObject = stateObject;
    }
    
    @Override
    public String toString() {
        return "TaskStateChange{" +
                "itemName='" + itemName + "'" +
                ", stateObject=" + stateObject +
                '}';
    }

}
