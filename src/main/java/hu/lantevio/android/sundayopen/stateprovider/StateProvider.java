/*
 * Process-wide registry of item states keyed by name, with a post to the Ottobus bus after every
 * write. putState replaces the whole StateObject, while updateState keeps any existing payload and
 * changes only the state. All methods use one static map. The writers and getStateObject lock on
 * the class; getState and getStatePayload take that lock only through getStateObject.
 */
package hu.lantevio.android.sundayopen.stateprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hu.lantevio.android.sundayopen.util.Ottobus;

import java.util.HashMap;

public class StateProvider {
    
    /**
     * Marker interface: callers cast what getState returns to their own type, as
     * GlobalProgbarHandler does with Task.TaskState.
     */
    public interface State { }
    
    private static final HashMap<String, StateObject> RESOURCE_STATES = 
            new HashMap<String, StateObject>();   

    private StateProvider() { }

    public static synchronized void putState( 
            @NonNull String taskName, 
            @NonNull State state, 
            @Nullable Object payload 
    ) {
        StateObject currentState = new StateObject( state, payload );
        RESOURCE_STATES.put( taskName, currentState );
        Ottobus.getBus().post( new StateChange( taskName, currentState ) );
    }
    
    public static synchronized void updateState( @NonNull String taskName, @NonNull State state ) {        
        StateObject current = getStateObject( taskName );
        if( current != null ) {
            // Mutated in place: the payload is kept, and StateChange events posted earlier now
            // show this state too.
            current.state = state;            
        } else {
            // No entry yet, so the state starts with a null payload.
            current = new StateObject( state, null );
            RESOURCE_STATES.put( taskName, current );
        }
        
        Ottobus.getBus().post( new StateChange( taskName, current ) );
    }
    
    @Nullable
    public static State getState( @NonNull String taskName ) {
        StateObject stateObject = getStateObject( taskName );
        return (stateObject != null) ? stateObject.state : null; 
    }
    
    @Nullable
    public static synchronized StateObject getStateObject( @NonNull String taskName ) {
        return RESOURCE_STATES.get( taskName );
    }
    
    @Nullable
    public static Object getStatePayload( @NonNull String taskName ) {
        StateObject stateObject = getStateObject( taskName );
        return (stateObject != null) ? stateObject.payload : null;
    }
}
