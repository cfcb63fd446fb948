/*
 * Shows one text field of a shop, looked up by field type and server id. The text comes from a
 * process-wide LRU cache, or else from a background Shop.ShopTextGetter whose reported result is
 * stored back into that cache. Each view keeps its last getter so that a new request can cancel
 * one that is still running.
 */
package hu.lantevio.android.sundayopen.view.extension;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.restapi.beans.Shop;

public class ShopTextView extends TextView {

    /**
     * Static, so all instances share up to 64 entries; clearCache empties it for all of them.
     */
    private static LruCache<String, String> cache = new LruCache<>(64);
    private Shop.ShopTextGetter currentAsyncTask = null;

    public ShopTextView(Context context) {
        super(context);
    }

    public ShopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShopTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static void clearCache() {
        cache.evictAll();
    }

    public void setData(Shop.FieldType fieldType, int shopServerId) {
        setData(fieldType, shopServerId, null);
    }

    public void setData(final Shop.FieldType fieldType, int shopServerId, SetTextListener listener) {
        // For example, a field type whose toString is X with server id 42 gives the key X_42.
        final String key = fieldType.toString() + "_" + shopServerId;
        String cachedText = cache.get(key);
        if (cachedText != null) {
            setText(cachedText);
            if (listener != null) {
                listener.onSetText(this);
            }
        } else {
            // Old text is cleared at once so a reused view does not show a previous shop's text
            // while loading.
            setText("");
            // Only a task that is still running is cancelled.
            if (currentAsyncTask != null && currentAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                currentAsyncTask.cancel(true);
            }
            currentAsyncTask = new Shop.ShopTextGetter(getContext(), fieldType, shopServerId, this, new Shop.ShopTextGetListener() {
                @Override
                public void onText(String data) {
                    // Stores each text the getter reports, under this call's key.
                    cache.put(key, data);
                }
            }, listener);
            currentAsyncTask.exec();
        }
    }

    public static interface SetTextListener {
        void onSetText(TextView textView);
    }
}
