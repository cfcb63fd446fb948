/*
 * Progress value carried as a state payload. GlobalProgbarHandler puts percent on the progress bar
 * and treats 0 from a running filter task as indeterminate.
 */
package hu.lantevio.android.sundayopen.stateprovider.payloads;

public class PercentPayload {
    public final int percent;
    public final boolean percentChange;

    public PercentPayload( int percent, boolean percentChange ) {
        this.percent = percent;
        this.percentChange = percentChange;
    }
    
    @Override
    public String toString() {
        return "PercentPayload{" +
                "percent=" + percent +
                ", percentChange=" + percentChange +
                '}';
    }
}
