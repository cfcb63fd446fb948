package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows clusters as markers on the map. A cluster of at most four items shows one marker per
 * item; a larger cluster shows a single round marker with its size. Markers of clusters and items
 * that are still shown are kept; only those that are gone are removed. Must be used on the main
 * thread.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    /** Clusters with more items than this are drawn as one marker. */
    private static final int MAX_ITEMS_SHOWN_SINGLY = 4;
    private static final int CLUSTER_COLOR = 0xFF0099CC;

    private final GoogleMap mMap;
    private final float mDensity;

    private final Map<T, Marker> mItemMarkers = new LinkedHashMap<>();
    private final Map<String, T> mItemsByMarkerId = new LinkedHashMap<>();
    private final Map<String, Marker> mClusterMarkers = new LinkedHashMap<>();
    private final Map<String, Cluster<T>> mClustersByMarkerId = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** Called before an item's marker is added; fill the options (icon, title...) here. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called after an item's marker has been added to the map. */
    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /** Brings the markers on the map in line with the given clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Items to show one by one, each mapped to itself so the stored instance can be found.
        Map<T, T> items = new LinkedHashMap<>();
        List<Cluster<T>> bigClusters = new ArrayList<>();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() > MAX_ITEMS_SHOWN_SINGLY) {
                // A large cluster is drawn as one marker; only its size and position are used.
                bigClusters.add(cluster);
            } else if (cluster.getItems() != null) {
                for (T item : cluster.getItems()) {
                    items.put(item, item);
                }
            }
        }
        updateItemMarkers(items);
        updateClusterMarkers(bigClusters);
    }

    /** The cluster whose marker this is, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return mClustersByMarkerId.get(marker.getId());
    }

    /** The item whose marker this is, or null. */
    public T getClusterItem(Marker marker) {
        return mItemsByMarkerId.get(marker.getId());
    }

    private void updateItemMarkers(Map<T, T> items) {
        // An item keeps its marker only while the very same instance is shown; an equal but new
        // instance (for example a re-added item) gets a fresh marker.
        Iterator<Map.Entry<T, Marker>> it = mItemMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<T, Marker> entry = it.next();
            if (items.get(entry.getKey()) != entry.getKey()) {
                Marker marker = entry.getValue();
                mItemsByMarkerId.remove(marker.getId());
                marker.remove();
                it.remove();
            }
        }
        for (T item : items.values()) {
            if (!mItemMarkers.containsKey(item)) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = mMap.addMarker(options);
                mItemMarkers.put(item, marker);
                mItemsByMarkerId.put(marker.getId(), item);
                onClusterItemRendered(item, marker);
            }
        }
    }

    private void updateClusterMarkers(List<Cluster<T>> clusters) {
        // Clusters are matched with equals, not hash codes, so a quadtree snapshot equal to the
        // one shown before keeps its marker.
        Map<String, Cluster<T>> unmatched = new LinkedHashMap<>(mClustersByMarkerId);
        List<Cluster<T>> toAdd = new ArrayList<>();
        for (Cluster<T> cluster : clusters) {
            String matchedId = null;
            for (Map.Entry<String, Cluster<T>> entry : unmatched.entrySet()) {
                if (cluster.equals(entry.getValue())) {
                    matchedId = entry.getKey();
                    break;
                }
            }
            if (matchedId == null) {
                toAdd.add(cluster);
            } else {
                Cluster<T> old = unmatched.remove(matchedId);
                Marker marker = mClusterMarkers.get(matchedId);
                if (!cluster.getPosition().equals(marker.getPosition())) {
                    marker.setPosition(cluster.getPosition());
                }
                if (old.getSize() != cluster.getSize()) {
                    marker.setIcon(makeClusterIcon(cluster.getSize()));
                }
                mClustersByMarkerId.put(matchedId, cluster);
            }
        }
        for (String id : unmatched.keySet()) {
            mClustersByMarkerId.remove(id);
            mClusterMarkers.remove(id).remove();
        }
        for (Cluster<T> cluster : toAdd) {
            MarkerOptions options = new MarkerOptions()
                    .position(cluster.getPosition())
                    .icon(makeClusterIcon(cluster.getSize()))
                    .anchor(0.5f, 0.5f);
            Marker marker = mMap.addMarker(options);
            mClusterMarkers.put(marker.getId(), marker);
            mClustersByMarkerId.put(marker.getId(), cluster);
        }
    }

    /** A filled circle with a white rim and the size written in its middle. */
    private BitmapDescriptor makeClusterIcon(int size) {
        int diameter = Math.round(40 * mDensity);
        float center = diameter / 2f;
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(CLUSTER_COLOR);
        canvas.drawCircle(center, center, center - 3 * mDensity, paint);

        String text = String.valueOf(size);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize((text.length() > 3 ? 11 : 14) * mDensity);
        // Shift the baseline so the text is centred vertically.
        float baseline = center - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, center, baseline, paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
