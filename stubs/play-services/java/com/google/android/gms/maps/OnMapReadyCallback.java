// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps;

/** Called on the main thread by SupportMapFragment.getMapAsync once the map view exists. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
