/*
 * Callback interface with one argument-free method, onInsert, for insert notifications.
 */
package hu.lantevio.android.sundayopen.restapi;

public interface IDaoInsertListener {
    void onInsert();
}
