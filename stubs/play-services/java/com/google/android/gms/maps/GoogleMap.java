// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The map model behind a MapView: camera, markers, circles and listeners.
 *
 * Camera moves are applied at once, also by animateCamera. Every move posts one
 * OnCameraChangeListener call on the main looper; moves made before it runs are merged into that
 * one call, which gets the camera as it is when the call runs. A view size change posts one too.
 * animateCamera's callback gets onFinish posted on the main looper after the camera-change call;
 * a camera move made before that runs cancels it instead and calls onCancel at once.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Used while the view has no size yet (before layout). */
    private static final int FALLBACK_WIDTH = 480;
    private static final int FALLBACK_HEIGHT = 800;
    private static final AtomicInteger sNextMarkerId = new AtomicInteger();

    final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
    final List<Circle> mCircles = new CopyOnWriteArrayList<Circle>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            MapView view = mView;
            if (view != null) {
                view.postInvalidate();
            }
        }
    };
    private final Runnable mCameraChange = new Runnable() {
        @Override
        public void run() {
            mCameraChangePending = false;
            if (mOnCameraChangeListener != null) {
                mOnCameraChangeListener.onCameraChange(mCamera);
            }
        }
    };

    private volatile MapView mView;
    private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean mCameraChangePending = false;
    private CancelableCallback mPendingCallback;
    private Runnable mPendingFinish;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Return true to consume the click; false lets the map centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to try getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents inside a default frame, or null for the default window. */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, width(), height());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        return new Marker("m" + sNextMarkerId.getAndIncrement(), options, mMarkers, mRedraw);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, mCircles, mRedraw);
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelPendingAnimation();
        applyCamera(update);
        if (callback != null) {
            mPendingCallback = callback;
            mPendingFinish = new Runnable() {
                @Override
                public void run() {
                    if (mPendingFinish == this) {
                        CancelableCallback cb = mPendingCallback;
                        mPendingFinish = null;
                        mPendingCallback = null;
                        cb.onFinish();
                    }
                }
            };
            mHandler.post(mPendingFinish);
        }
    }

    /** The duration is ignored: the camera moves at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
        mRedraw.run();
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    void setView(MapView view) {
        mView = view;
    }

    int width() {
        MapView view = mView;
        return view != null && view.getWidth() > 0 ? view.getWidth() : FALLBACK_WIDTH;
    }

    int height() {
        MapView view = mView;
        return view != null && view.getHeight() > 0 ? view.getHeight() : FALLBACK_HEIGHT;
    }

    void onViewSizeChanged() {
        postCameraChange();
    }

    /**
     * A tap at view pixel (x, y): the topmost marker whose icon contains it gets the marker-click
     * listener, else open info windows close and the map-click listener gets the LatLng there.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        List<Marker> markers = new ArrayList<Marker>(mMarkers);
        Marker hit = null;
        for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
            Marker m = markers.get(i);
            Point p = projection.toScreenLocation(m.getPosition());
            RectF bounds = m.getIconBounds(p, mView.getContext());
            if (bounds.contains(x, y)) {
                hit = m;
            }
        }
        if (hit != null) {
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(hit)) {
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
                if (hit.getTitle() != null) {
                    hit.showInfoWindow();
                }
            }
        } else {
            for (Marker m : markers) {
                if (m.isInfoWindowShown()) {
                    m.hideInfoWindow();
                }
            }
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onMapClick(projection.fromScreen(x, y));
            }
        }
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.apply(mCamera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        double lat = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, next.target.latitude));
        mCamera = new CameraPosition(new LatLng(lat, next.target.longitude), zoom);
        mRedraw.run();
        postCameraChange();
    }

    private void postCameraChange() {
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(mCameraChange);
        }
    }

    private void cancelPendingAnimation() {
        if (mPendingFinish != null) {
            mHandler.removeCallbacks(mPendingFinish);
            CancelableCallback cb = mPendingCallback;
            mPendingFinish = null;
            mPendingCallback = null;
            cb.onCancel();
        }
    }
}
