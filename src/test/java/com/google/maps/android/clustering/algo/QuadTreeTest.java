package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The quad tree cluster splits past its threshold and unites back; the algorithm picks clusters by zoom and view. */
public class QuadTreeTest {

    private static final class Item implements ClusterItem {
        private final LatLng position;

        Item(double lat, double lng) {
            position = new LatLng(lat, lng);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }
    }

    private static List<Integer> sizes(Collection<? extends Cluster<Item>> clusters) {
        List<Integer> sizes = new ArrayList<>();
        for (Cluster<Item> c : clusters) {
            sizes.add(c.getSize());
        }
        Collections.sort(sizes);
        return sizes;
    }

    @Test
    public void nodeSplitsPastThresholdAndUnitesBack() {
        HierarchicalQuadTreeCluster<Item> tree = new HierarchicalQuadTreeCluster<>(0, 8, 0, 8, 4);
        HierarchicalQuadTreeCluster.Bound view = new HierarchicalQuadTreeCluster.Bound(0, 1, 0, 1);
        Item[] items = {new Item(1, 1), new Item(1, 5), new Item(5, 1), new Item(5, 5), new Item(6, 6)};
        for (int i = 0; i < 4; i++) {
            assertTrue(tree.add(items[i]));
        }
        assertEquals(Arrays.asList(4), sizes(tree.getClusters(view)));

        assertTrue(tree.add(items[4]));
        assertEquals(Arrays.asList(1, 1, 1, 2), sizes(tree.getClusters(view)));
        assertEquals(new LatLng(3.6, 3.6), tree.getPosition());
        // a view more than twice as wide shows the split node whole, with all its items
        Collection<HierarchicalQuadTreeCluster<Item>> whole = tree.getClusters(
                new HierarchicalQuadTreeCluster.Bound(-10, 20, -10, 20));
        assertEquals(new HashSet<>(Arrays.asList(items)), new HashSet<>(whole.iterator().next().getItems()));
        // the max edge is outside the half-open bound; an item already held is not added twice
        assertFalse(tree.add(new Item(8, 1)));
        assertFalse(tree.add(items[3]));
        assertEquals(5, tree.getSize());
        assertEquals(new HashSet<>(Arrays.asList(items[3], items[4])),
                tree.search(new HierarchicalQuadTreeCluster.Bound(4.5, 7, 4.5, 7)));

        assertTrue(tree.remove(items[0]));
        assertFalse(tree.remove(items[0]));
        Collection<HierarchicalQuadTreeCluster<Item>> united = tree.getClusters(view);
        assertEquals(Arrays.asList(4), sizes(united));
        assertEquals(new HashSet<>(Arrays.asList(items[1], items[2], items[3], items[4])),
                new HashSet<>(united.iterator().next().getItems()));
    }

    @Test
    public void algorithmClustersByZoomAndView() {
        // west, north, east, south of Hungary, as MapsFragment passes them
        QuadTreeAlgorithm<Item> algorithm = new QuadTreeAlgorithm<>(16.113, 48.585, 22.897, 45.737, 21);
        List<Item> south = Arrays.asList(new Item(47.45, 19.05), new Item(47.46, 19.06), new Item(47.47, 19.07));
        algorithm.addItems(south);
        algorithm.addItems(Arrays.asList(new Item(47.55, 19.05), new Item(47.56, 19.06), new Item(47.57, 19.07)));
        algorithm.addItem(new Item(47.53, 21.63));
        LatLngBounds southBudapest = new LatLngBounds(new LatLng(47.44, 19.0), new LatLng(47.48, 19.1));

        // at the maximum zoom every item in view is its own cluster, items out of view are left out
        Collection<? extends Cluster<Item>> single = algorithm.getClusters(21, southBudapest);
        assertEquals(Arrays.asList(1, 1, 1), sizes(single));
        List<Item> shown = new ArrayList<>();
        for (Cluster<Item> c : single) {
            shown.addAll(c.getItems());
        }
        assertEquals(new HashSet<>(south), new HashSet<>(shown));

        // below it, the smaller the view the finer the clusters
        assertEquals(Arrays.asList(1, 3, 3), sizes(algorithm.getClusters(14, southBudapest)));
        assertEquals(Arrays.asList(1, 6), sizes(algorithm.getClusters(8,
                new LatLngBounds(new LatLng(46.5, 17), new LatLng(49, 21)))));
        Collection<? extends Cluster<Item>> country = algorithm.getClusters(5,
                new LatLngBounds(new LatLng(35, 5), new LatLng(60, 35)));
        assertEquals(Arrays.asList(7), sizes(country));
        assertEquals(7, algorithm.getItems().size());
        // clusters of two renders of the same view match in hash sets
        assertEquals(algorithm.getClusters(14, southBudapest), algorithm.getClusters(14, southBudapest));

        algorithm.clearItems();
        assertTrue(algorithm.getClusters(14, southBudapest).isEmpty());
    }
}
