/*
 * Exposes the quadtree as a clustering Algorithm and guards every call on the tree with the tree's
 * own monitor. The tree covers the box given to the constructor and has leaves of up to four
 * items. Below the maximum zoom it hands out the tree's node snapshots, and at the maximum zoom it
 * gives each visible item a cluster of its own.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class QuadTreeAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private final HierarchicalQuadTreeCluster<T> cluster;
    private final double maxZoomLevel; // max zoom level (one cluster for one POI)

    public QuadTreeAlgorithm(double west, double north, double east, double south, double maxZoomLevel) {
        // Latitude is the tree's X axis and longitude its Y, so south..north and west..east become
        // minX..maxX and minY..maxY.
        this.cluster = new HierarchicalQuadTreeCluster<>(south, north, west, east, 4);
        this.maxZoomLevel = maxZoomLevel;
    }

  @Override
  public void addItem(T item) {
      synchronized (cluster) {
          cluster.add(item);
      }
  }

  @Override
  public void addItems(Collection<T> items) {
      synchronized (cluster) {
          for (T item: items) {
              // addItem takes the same monitor again; Java monitors are reentrant, so the whole
              // batch runs under one hold.
              addItem(item);
          }
      }
  }

  @Override
  public void clearItems() {
      synchronized (cluster) {
          cluster.clear();
      }
  }

  @Override
  public void removeItem(T item) {
      synchronized (cluster) {
          cluster.remove(item);
      }
  }

  @Override
  public Set<? extends Cluster<T>> getClusters(double zoom, LatLngBounds bound) {
      Set<Cluster<T>> result = new HashSet<>();
      synchronized (cluster) {
          HierarchicalQuadTreeCluster.Bound searchBound = new HierarchicalQuadTreeCluster.Bound(bound.southwest.latitude,
                  bound.northeast.latitude, bound.southwest.longitude, bound.northeast.longitude);
          // Exact comparison: only a zoom equal to maxZoomLevel lists items one by one, and every
          // other zoom, higher ones included, uses the tree's grouping.
          if (zoom == maxZoomLevel) {
              for (T item: cluster.search(searchBound)) {
                  StaticCluster<T> sc = new StaticCluster<>(item.getPosition());
                  sc.add(item);
                  result.add(sc);
              }
          }
          else {
              for (HierarchicalQuadTreeCluster<T> quadCluster: cluster.getClusters(searchBound))
                  result.add(quadCluster);
          }
      }
      return result;
  }

  @Override
  public Collection<T> getItems() {
      synchronized (cluster) {
          return cluster.getItems();
      }
  }
}
