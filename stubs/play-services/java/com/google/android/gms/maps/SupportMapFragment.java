// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a MapView. Works from code (newInstance) and as a {@code <fragment>} in
 * a layout. Its GoogleMap lives as long as the fragment and is handed out only while the view
 * exists.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();
    private MapView mMapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext(), mMap);
        mMap.setView(mMapView);
        if (!mPending.isEmpty()) {
            postPending();
        }
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
        mMap.setView(null);
    }

    /** The map while the view exists, else null. */
    public GoogleMap getMap() {
        return mMapView != null ? mMap : null;
    }

    /** Calls back, posted on the main looper, once the view exists (or soon if it already does). */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (mMapView != null) {
            postPending();
        }
    }

    private void postPending() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMapView == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mPending);
                mPending.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
