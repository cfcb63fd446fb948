// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.common.api;

/** Names an API for GoogleApiClient.Builder.addApi; the stand-in's client ignores it. */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
