/*
 * Shows every adapter item as a child of this LinearLayout, with no recycling, and reports taps
 * and long presses with the item and its position.
 */
package hu.lantevio.android.sundayopen.view.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.LinkedList;
import java.util.List;

public class LinearListView extends LinearLayout {

    private OnItemClickListener mListener = null;
    private ListAdapter mAdapter;
    /**
     * Views created by setAdapter, in position order; notifyAdapterChanged rebinds these rather
     * than creating new ones.
     */
    private List<View> mSavedViews = new LinkedList<>();

    public LinearListView(Context context) {
        super(context);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passes each saved view back to getView as the convert view for its index; the returned view
     * is not used, so changes in count show only after setAdapter.
     */
    public void notifyAdapterChanged() {
        if (mAdapter != null) {
            int i = 0;
            for (View v : mSavedViews) {
                mAdapter.getView(i++, v, this);
            }
        }
    }

    public void setAdapter(final ListAdapter adapter) {
        this.mAdapter = adapter;
        // Children and saved views are rebuilt from scratch on every call.
        removeAllViews();
        mSavedViews.clear();
        for (int i = 0; i < adapter.getCount(); i ++) {
            final int position = i;
            View v = adapter.getView(i, null, this);
            addView(v);
            mSavedViews.add(v);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set before or after the
                    // adapter.
                    if (mListener != null) {
                        mListener.onItemClick(adapter.getItem(position), position);
                    }
                }
            });
            v.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no listener, the long press is not consumed.
                    return mListener != null ? mListener.onItemLongClick(adapter.getItem(position), position) : false;
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public static interface OnItemClickListener {
        void onItemClick(Object item, int position);

        boolean onItemLongClick(Object item, int position);
    }
}
