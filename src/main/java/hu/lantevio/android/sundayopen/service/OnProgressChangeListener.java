/*
 * Callback interface that receives a single int progress value.
 */
package hu.lantevio.android.sundayopen.service;

public interface OnProgressChangeListener {
    void onProgress(int progress);
}
