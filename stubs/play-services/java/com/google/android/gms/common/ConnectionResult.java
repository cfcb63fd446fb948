// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.common;

/** Why GoogleApiClient.connect failed. */
public final class ConnectionResult {

    /** The device has no location service. */
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
