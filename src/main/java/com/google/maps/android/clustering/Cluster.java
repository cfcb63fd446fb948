package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * A group of items shown together on the map.
 */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    /** The items of the cluster; may be null or empty when only the size is known. */
    Collection<T> getItems();

    int getSize();
}
