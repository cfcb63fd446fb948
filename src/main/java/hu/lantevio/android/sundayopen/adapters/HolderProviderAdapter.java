/*
 * Keeps a two-way map between bound positions and their view holders, so subclasses can find the
 * holder currently showing a position. onBindViewHolder is final: it updates both maps under a
 * lock, then passes the bind on to onViewHolderBind.
 */
package hu.lantevio.android.sundayopen.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.HashMap;

public abstract class HolderProviderAdapter <VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Object lock = new Object();
    private final HashMap<RecyclerView.ViewHolder, Integer> mHolderIndexMap = new HashMap<>();
    private final HashMap<Integer, RecyclerView.ViewHolder> mIndexHolderMap = new HashMap<>();

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        synchronized (lock) {
            // Rebinding holder A from position 3 to 5 removes the stale 3 to A entry, and any
            // holder formerly at 5 loses its entry, keeping both maps one-to-one.
            RecyclerView.ViewHolder oldHolder = mIndexHolderMap.get(position);
            Integer oldPosition = mHolderIndexMap.get(holder);
            if (oldHolder != null) {
                mHolderIndexMap.remove(oldHolder);
            }
            if (oldPosition != null) {
                mIndexHolderMap.remove(oldPosition);
            }
            mHolderIndexMap.put(holder, position);
            mIndexHolderMap.put(position, holder);
        }
        onViewHolderBind(holder, position);
    }

    public abstract void onViewHolderBind(VH holder, int position);

    /**
     * Returns null for a position never bound or whose holder was rebound elsewhere.
     */
    protected final RecyclerView.ViewHolder getViewHolderAt(int position) {
        return mIndexHolderMap.get(position);
    }

}
