/*
 * Pairs a key with an arbitrary payload object; both fields are set once in the constructor.
 */
package hu.lantevio.android.sundayopen.stateprovider;

public class StatePayloadChange {
    public final String key;
    public final Object payload;

    public StatePayloadChange( String key, Object payload ) {
        this.key = key;
        this.payload = payload;
    }
    
}
