/*
 * Value object whose four fields are set once in the constructor and stored as given, with no
 * check that processedCount stays within totalCount.
 */
package hu.lantevio.android.sundayopen.stateprovider.payloads;

/**
 * Holds the progress of loading and processing the shops.
 */
public class ShopTaskPayload {
    public final int percent;
    public final boolean downloading;
    public final int processedCount;
    public final int totalCount;
    
    public ShopTaskPayload( 
            int percent, boolean downloading, int processedCount, int totalCount 
    ) {
        this.percent = percent;
        this.downloading = downloading;
        this.processedCount = processedCount;
        this.totalCount = totalCount;
    }
}
