/*
 * Payload telling whether shop data is already stored in the database.
 */
package hu.lantevio.android.sundayopen.stateprovider.payloads;

public class ShopResPayload {
    public final boolean hasDataInDb;

    public ShopResPayload( boolean hasDataInDb ) {
        this.hasDataInDb = hasDataInDb;
    }
}
