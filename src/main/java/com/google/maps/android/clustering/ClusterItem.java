package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * An item that can be put into a cluster.
 */
public interface ClusterItem {
    LatLng getPosition();
}
