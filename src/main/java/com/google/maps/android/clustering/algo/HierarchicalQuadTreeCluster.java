/*
 * Keeps map items in a point quadtree over latitude (X) and longitude (Y), where each node is also
 * a Cluster giving the mean position and count of everything beneath it. add and remove go down to
 * the node whose half-open bound holds the point and update sums and sizes on the way back up. A
 * leaf splits into four quarters once it holds more than sizeTh items, and they merge back when
 * the count falls to sizeTh. getClusters picks nodes to show for a window and returns detached
 * snapshots, while search returns the single items inside a window.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class HierarchicalQuadTreeCluster<T extends ClusterItem> implements Cluster<T> {
    /**
     * Running sums of the latitudes and longitudes of all items below this node; getPosition
     * divides them by size to get the centroid.
     */
    private double sumX, sumY;
    private final int sizeTh; // threshold of size
    private int size;
    private Bound bound;
    /**
     * Non-null exactly when size <= sizeTh: a leaf keeps its items here, while a split node sets
     * it to null and its four children hold the items.
     */
    private Set<T> items;
    private HierarchicalQuadTreeCluster<T> nw, ne, se, sw;


    public HierarchicalQuadTreeCluster(double minX, double maxX, double minY, double maxY, int sizeTh) {
        this.sumX = this.sumY = 0.0;
        this.sizeTh = sizeTh;
        this.bound = new Bound(minX, maxX, minY, maxY);
        this.size = 0;
        this.items = new HashSet<>();
    }

    /**
     * Snapshot used for display. It copies the bound, size and sums, shares a leaf's items set or
     * gathers an interior node's items from its children, and leaves the children null.
     */
    public HierarchicalQuadTreeCluster(HierarchicalQuadTreeCluster<T> other) {
        this.sizeTh = other.sizeTh;
        this.bound = new Bound(other.bound.minX, other.bound.maxX, other.bound.minY, other.bound.maxY);
        this.size = other.size;
        this.items = (other.items != null) ? other.items : other.search(other.bound);
        this.sumX = other.sumX;
        this.sumY = other.sumY;
    }

    // add an item and return true if successful
    public boolean add(T item) {
        boolean result = false;
        if (bound.isInBound(item.getPosition().latitude, item.getPosition().longitude)) {
            // Already split: the children's bounds tile this one, so at most one of the
            // short-circuited add calls accepts the item.
            if (size > sizeTh) {
                if (nw.add(item) || ne.add(item) || se.add(item) || sw.add(item))
                    result = true;
            }
            else
                result = items.add(item);
        }

        // Sums and size change only on success, so an item outside the bound leaves every node on
        // its path as it was.
        if (result) {
            sumX += item.getPosition().latitude;
            sumY += item.getPosition().longitude;
            size++;
            // items != null means this node is still a leaf that the item just pushed past the
            // threshold; with sizeTh 4 the fifth add splits it.
            if (size > sizeTh && items != null) {
                split();
            }
        }

        return result;
    }

    // remove an item and return true if successful
    public boolean remove(T item) {
        boolean result = false;
        if (bound.isInBound(item.getPosition().latitude, item.getPosition().longitude)) {
            if (size <= sizeTh)
                result = items.remove(item);
            else if (nw.remove(item) || ne.remove(item) || se.remove(item) || sw.remove(item))
                result = true;
        }

        if (result) {
            sumX -= item.getPosition().latitude;
            sumY -= item.getPosition().longitude;
            size--;
            // A split node that has just dropped to sizeTh merges its children; each then holds at
            // most sizeTh items, so each is a leaf with a non-null items set.
            if (size <= sizeTh && items == null)
                unite();
        }

        return result;
    }

    // clear cluster
    public void clear() {
        this.sumX = this.sumY = 0.0;
        this.items = new HashSet<>();
        this.nw = this.ne = this.se = this.sw = null;
        this.size = 0;
    }

    // divide into four sub-clusters
    private void split() {
        double midX = (bound.minX + bound.maxX) / 2;
        double midY = (bound.minY + bound.maxY) / 2;
        nw = new HierarchicalQuadTreeCluster<>(bound.minX, midX, bound.minY, midY, sizeTh);
        ne = new HierarchicalQuadTreeCluster<>(midX, bound.maxX, bound.minY, midY, sizeTh);
        se = new HierarchicalQuadTreeCluster<>(midX, bound.maxX, midY, bound.maxY, sizeTh);
        sw = new HierarchicalQuadTreeCluster<>(bound.minX, midX, midY, bound.maxY, sizeTh);

        // Each item is offered to all four children, and only the one whose half-open bound holds
        // it accepts it and updates its own sums and size.
        for (T item: items) {
            nw.add(item);
            ne.add(item);
            se.add(item);
            sw.add(item);
        }

        items = null;
    }

    private void unite() {
        // sumX, sumY and size already cover these items, so only the set is rebuilt before the
        // children are dropped.
        items = new HashSet<>();
        for (T item: nw.items)
            items.add(item);
        for (T item: ne.items)
            items.add(item);
        for (T item: se.items)
            items.add(item);
        for (T item: sw.items)
            items.add(item);
        nw = ne = se = sw = null;
    }

    // return the clusters to show for this bound; empty clusters give nothing
    public Set<HierarchicalQuadTreeCluster<T>> getClusters(Bound bound) {
        Set<HierarchicalQuadTreeCluster<T>> result = new HashSet<>();
        if (size != 0) {
            double width = bound.maxX - bound.minX;
            double height = bound.maxY - bound.minY;
            double myWidth = this.bound.maxX - this.bound.minX;
            double myHeight = this.bound.maxY - this.bound.minY;
            // Only the window's size is compared, not its position. For a window 100 wide and a
            // root 180 wide, 100 > 360 fails, and 100 > 180 fails for the 90-wide children. The
            // 45-wide grandchildren pass with 100 > 90, given heights that pass alike.
            if (size <= sizeTh || (width > 2 * myWidth && height > 2 * myHeight)) {
                result.add(clone());
            }
            else {
                result.addAll(nw.getClusters(bound));
                result.addAll(ne.getClusters(bound));
                result.addAll(se.getClusters(bound));
                result.addAll(sw.getClusters(bound));
            }
        }
        return result;
    }

    public Set<T> search(Bound bound) {
        Set<T> result = new HashSet<>();
        // Nodes that only touch the window are still visited, and the leaf loop then applies the
        // window's half-open test to each point.
        if (this.bound.isIntersect(bound)) {
            if (size <= sizeTh) {
                for (T item: items) {
                    if (bound.isInBound(item.getPosition().latitude, item.getPosition().longitude))
                        result.add(item);
                }
            }
            else {
                result.addAll(nw.search(bound));
                result.addAll(ne.search(bound));
                result.addAll(se.search(bound));
                result.addAll(sw.search(bound));
            }
        }
        return result;
    }

    @Override
    public LatLng getPosition() {
        // An empty node reports the centre of its bound.
        return (size == 0) ? new LatLng((bound.minX + bound.maxX) / 2, (bound.minY + bound.maxY) / 2)
                : new LatLng(sumX / size, sumY / size);
    }

    @Override
    public Collection<T> getItems() {
        // An interior node holds no items set of its own; its children hold the items.
        return (items != null) ? items : search(bound);
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        HierarchicalQuadTreeCluster<T> other = (HierarchicalQuadTreeCluster) o;
        // Only the bound and size count, so two snapshots of one node with the same count are
        // equal and collapse in a HashSet.
        return bound.minX == other.bound.minX && bound.maxX == other.bound.maxX && bound.minY == other.bound.minY && bound.maxY == other.bound.maxY && size == other.size;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(new double[] {bound.minX, bound.maxX, bound.minY, bound.maxY}) + size;
    }

    @Override
    public String toString() {
        return getPosition() + " size: " + size;
    }

    // return a clone of this
    @Override
    public HierarchicalQuadTreeCluster<T> clone() {
        return new HierarchicalQuadTreeCluster<T>(this);
    }

    static class Bound {
        double minX;
        double maxX;
        double minY;
        double maxY;

        public Bound(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        public boolean isInBound(double x, double y) {
            // Half-open: a point on a max edge belongs to the next node over, and one on the
            // root's max edge is refused by add.
            return minX <= x && x < maxX
                    && minY <= y && y < maxY;
        }

        public boolean isIntersect(Bound other) {
            // Inclusive edges: rectangles that only share an edge count as intersecting.
            return !(maxX < other.minX || other.maxX < minX ||
                    maxY < other.minY || other.maxY < minY);
        }

        public boolean contains(Bound other) {
            return minX <= other.minX && minY <= other.minY
                    && maxX >= other.maxX && maxY >= other.maxY;
        }

        @Override
        public String toString() {
            return minX + " " + minY + " " + maxX + " " +  maxY;
        }
    }
}
