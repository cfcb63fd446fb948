// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.location;

import android.location.Location;

/** Receives fixes requested through FusedLocationProviderApi.requestLocationUpdates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
