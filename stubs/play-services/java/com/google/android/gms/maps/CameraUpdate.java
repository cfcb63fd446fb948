// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera. */
public final class CameraUpdate {

    /** New target, or null to keep the current one. */
    private final LatLng mTarget;
    /** New zoom, or NaN to keep the current one. */
    private final float mZoom;
    /** Added to the zoom after mZoom is applied. */
    private final float mZoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    /** The camera after this update; GoogleMap clamps the result. */
    CameraPosition apply(CameraPosition current) {
        LatLng target = mTarget != null ? mTarget : current.target;
        float zoom = Float.isNaN(mZoom) ? current.zoom : mZoom;
        return new CameraPosition(target, zoom + mZoomBy);
    }
}
