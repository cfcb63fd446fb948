package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Keeps the items in an algorithm and has a renderer show the clusters of the current camera.
 * Clustering runs synchronously on the calling thread, which must be the main thread.
 */
public class ClusterManager<T extends ClusterItem> {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap mMap;
    private final MarkerManager mMarkerManager = new MarkerManager();
    private Algorithm<T> mAlgorithm;
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        mAlgorithm = algorithm;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    /** Adds an item; call {@link #cluster()} afterwards to update the map. */
    public void addItem(T item) {
        mAlgorithm.addItem(item);
    }

    /** Removes an item; call {@link #cluster()} afterwards to update the map. */
    public void removeItem(T item) {
        mAlgorithm.removeItem(item);
    }

    /**
     * Computes the clusters for the current zoom and visible region and hands them to the
     * renderer. Does nothing until both an algorithm and a renderer are set.
     */
    public void cluster() {
        if (mAlgorithm == null || mRenderer == null) {
            return;
        }
        float zoom = mMap.getCameraPosition().zoom;
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        mRenderer.onClustersChanged(mAlgorithm.getClusters(zoom, bounds));
    }

    /** The clusters depend on the visible region as well as the zoom, so every change reclusters. */
    public void onCameraChange(CameraPosition cameraPosition) {
        cluster();
    }

    /**
     * Sends a click on a cluster marker to the cluster listener and a click on an item marker to
     * the item listener. Returns false for markers this manager did not place, or when no listener
     * is set.
     */
    public boolean onMarkerClick(Marker marker) {
        if (mRenderer == null) {
            return false;
        }
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        if (item != null) {
            return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }
}
