/*
 * Shows shops on a map held in a child map fragment, grouping nearby shop markers into clusters
 * and keeping a separate marker and range circle for the user's position. Map setup polls until
 * the map object exists, and several map-touching methods also re-post themselves on a Handler
 * while mMap is still null. On resume and whenever the shop filter finishes collecting, the
 * filtered shops are clipped to the visible region and diffed against the previous set, so only
 * added, changed or removed shops touch the cluster manager. Location, geocode, info-message and
 * filter events arrive through an Otto bus listener and a local broadcast receiver, both
 * registered only between onResume and onPause.
 */
package hu.lantevio.android.sundayopen.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.QuadTreeAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.IToolbarActivity;
import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.beans.InfoMsgResult;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.service.FilterProvider;
import hu.lantevio.android.sundayopen.service.LocationService;
import hu.lantevio.android.sundayopen.service.Position;
import hu.lantevio.android.sundayopen.service.ReverseGeocoder;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopFilterResource;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.stateprovider.StateObject;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.util.VerticalAnimation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Must be attached to an activity implementing IToolbarActivity, since onAttach casts to it;
 * geocode results are written to that toolbar's title and subtitle.
 */
public class MapsFragment extends Fragment
{

    /**
     * Takes no arguments; saved camera settings and the parent are supplied afterwards through
     * setSavedMapSettings and setParentFragment.
     */
    public static MapsFragment newInstance() {
        return new MapsFragment();
    }

    private IToolbarActivity mToolbarActivity;
    private LocalListener mLocalListener;
    private OttoListener mOttoListener;


    /**
     * The user's own marker, kept outside the cluster manager; putMyMarker removes and re-adds it
     * each time, and the marker click listener recognises it by id.
     */
    private Marker mMyPositionMarker = null;
    /**
     * Circle showing the selected search range around the user's marker; null while the last range
     * option is selected or before any marker has been placed.
     */
    private Circle mMyPositionRange = null;
    /**
     * Null until setUpMapIfNeeded obtains it from mMapFragment; callers check it and either skip
     * the work or retry later through a Handler.
     */
    private GoogleMap mMap;
    private View mInfoBlock;
    private View mSrvrInfoWindow;
    private TextView mSrvrInfoText;
    private ImageView mMyLocationButton;
    private SupportMapFragment mMapFragment;
    /**
     * Created once the map is ready and owns every shop marker, so shops are added and removed
     * only through it.
     */
    private ClusterManager<ShopClusterItem> mClusterManager;
    /**
     * Whether the position marker's info window is open, so repeated taps on that marker toggle
     * it.
     */
    private boolean mIsMyMarkerShown = false;
    private boolean firstResume = true;
    /**
     * Set when onCreateView receives saved state, so the immediate jump to the best known location
     * is skipped during setup.
     */
    private boolean mFromRotation = false;
    /**
     * Both parent fields are assigned from the same object in setParentFragment.
     */
    private MapsParentFragment mParent;
    private MasterFragment mMasterFragment;

    //shops
    private LinkedHashMap<Integer, Shop> mFilteredShops = null;
    /**
     * mFilteredShops holds the current filtered shops inside the visible region, keyed by server
     * id; mPrevFilteredShops holds the set drawn last time so drawShops can diff the two.
     */
    private LinkedHashMap<Integer, Shop> mPrevFilteredShops = null;
    /**
     * Camera state to restore; setUpMapIfNeeded uses it only when both the zoom and the target are
     * non-null.
     */
    private Float mSavedZoomLevel = null;
    private LatLng mSavedTarget = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement IToolbarActivity.
        mToolbarActivity = (IToolbarActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance so onPause unregisters the same objects that onResume
        // registered.
        mLocalListener = new LocalListener();
        mOttoListener = new OttoListener();
    }

    /**
     * Takes effect only if called before the map is first obtained, because setUpMapIfNeeded reads
     * these values just once, at that moment.
     */
    void setSavedMapSettings(Float savedZoomLevel, LatLng savedPos) {
        mSavedZoomLevel = savedZoomLevel;
        mSavedTarget = savedPos;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        mInfoBlock = view.findViewById(R.id.map_info_window);
        mSrvrInfoWindow = view.findViewById(R.id.map_server_msg_window);
        mSrvrInfoText = view.findViewById(R.id.srvr_info_text);
        mMyLocationButton = view.findViewById(R.id.my_location);
        View zoomInButton = view.findViewById(R.id.zoom_in);
        View zoomOutButton = view.findViewById(R.id.zoom_out);

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom(true);
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom(false);
            }
        });
        // Only asks the location service for a fresh fix; the marker and camera are updated if a
        // resulting Position event reaches getOttoPosition.
        mMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.INSTANCE.log(getActivity(), Logging.Type.MY_LOCATION_PRESSED, null);
                LocationService.getInstance().requestLocation(getActivity());
            }
        });

        // Closing the how-to panel is recorded through Util.infoWindowClosed, and setUpMapIfNeeded
        // reopens it only while Util.isInfoWindowClosed returns false.
        view.findViewById(R.id.info_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInfoWindowPanel(false);
                Util.infoWindowClosed(getActivity());
            }
        });
        view.findViewById(R.id.srvr_info_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateSrvrInfoWindowToHide();
            }
        });

        spanInfoWindowText(view);
        // Any saved state counts as a recreation, such as after a rotation, even though the map
        // itself is set up again.
        if (savedInstanceState != null) {
            mFromRotation = true;
        }
        // Called from onCreateView so a map fragment restored by the child fragment manager is
        // reused by its tag.
        loadMapFragment();
        return view;
    }

    /**
     * Replaces the four-character placeholders :pin and :loc in the pin_info string with inline
     * icons; each span covers exactly those four characters, and the found index is used directly
     * as the span start.
     */
    private void spanInfoWindowText(View parent) {
        //span icons to text
        SpannableStringBuilder build = new SpannableStringBuilder(getString(R.string.pin_info));

        int pinIndex = indexOfSpannable(build, ":pin");
        // The location icon is 4 px larger than the pin; for example if 14 dp gives 42 px, the pin
        // is 42 px square and the location icon 46 px.
        int px = Util.dpToPx(getActivity(), 14);
        build.setSpan(new ImageSpan(resizeIcon(getActivity(), R.mipmap.ic_pin, px)), pinIndex, pinIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int locIndex = indexOfSpannable(build, ":loc");
        build.setSpan(new ImageSpan(resizeIcon(getActivity(), R.mipmap.ic_action_location_found, px + 4)), locIndex, locIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)parent.findViewById(R.id.info_loc_text)).setText(build);
    }

    /**
     * Linear search returning the first start index of toFind or -1. Substrings are compared only
     * where the first character matches, and a first-character match that would run past the end
     * returns -1 at once: in "ab:pi" searching ":pin", the ':' at index 2 needs indices 2 to 5 but
     * the length is 5, so -1.
     */
    private static int indexOfSpannable(SpannableStringBuilder span, String toFind) {
        if (span == null || toFind == null || span.length() == 0 || toFind.length() == 0) {
            return -1;
        }
        int len = toFind.length();
        for (int i = 0; i < span.length(); i ++) {
            if (span.charAt(i) == toFind.charAt(0)) {
                if (i + len > span.length()) {
                    return -1;
                }
                if (span.subSequence(i, i + len).toString().equals(toFind)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Scales the resource to a dim-by-dim bitmap and sets matching bounds, which ImageSpan uses to
     * size the drawable inside the text.
     */
    private static Drawable resizeIcon(Context context, int res, int dim) {
        Bitmap scaledBitmap = Util.getBitmap(context, res, dim);
        Drawable drawable = new BitmapDrawable(context.getResources(), scaledBitmap);
        drawable.setBounds(0, 0, dim, dim);
        return drawable;
    }

    /**
     * Does nothing if the panel is already in the requested state (not GONE when showing, GONE
     * when hiding), if the view is not created yet, or if the fragment is detached.
     */
    void toggleInfoWindowPanel(boolean selected) {
        if (mInfoBlock != null && ((selected && mInfoBlock.getVisibility() != View.VISIBLE) || (!selected && mInfoBlock.getVisibility() != View.GONE)) && getActivity() != null) {
            if (selected) {
                animateInfoWindowToVisible();
            } else {
                animateInfoWindowToHide();
            }
        }
    }

    /**
     * Slides the panel up by its own height, from margin 0 to -height; the listener in
     * animateViewVertical sets it GONE when the slide ends.
     */
    private void animateInfoWindowToHide() {
        if (mInfoBlock.getVisibility() != View.GONE) {
            int height = getInfoWindowHeight();
            animateViewVertical(mInfoBlock, true, 0, -height);
        }
    }

    /**
     * Runs only while the panel is GONE, sliding it from a margin of -height back to 0.
     */
    private void animateInfoWindowToVisible() {
        if (mInfoBlock.getVisibility() == View.GONE) {
            int height = getInfoWindowHeight();
            animateViewVertical(mInfoBlock, false, -height, 0);
        }
    }

    /**
     * Same slide as the info panel, applied to the server message window that getOttoInfoMessage
     * shows.
     */
    private void animateSrvrInfoWindowToHide() {
        if (mSrvrInfoWindow.getVisibility() != View.GONE) {
            int height = getSrvrInfoWindowHeight();
            animateViewVertical(mSrvrInfoWindow, true, 0, -height);
        }
    }

    private void animateSrvrInfoWindowToVisible() {
        if (mSrvrInfoWindow.getVisibility() == View.GONE) {
            int height = getSrvrInfoWindowHeight();
            animateViewVertical(mSrvrInfoWindow, false, -height, 0);
        }
    }

    /**
     * Runs VerticalAnimation from startMargin to endMargin over the platform medium animation
     * time; only an upward slide hides the view when it finishes.
     */
    private void animateViewVertical(final View v, final boolean up, int startMargin, int endMargin) {
        int animSpeed = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        Animation animator = new VerticalAnimation(v, animSpeed, startMargin, endMargin);
        animator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if (up) {
                    v.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        v.startAnimation(animator);
        ((View)v.getParent()).invalidate();
    }

    /**
     * Uses the laid-out height when available; 0 means the view has not been drawn yet, for
     * example while still GONE, so it is measured through Util.measureViewSize and the second
     * value of the pair is taken as the height.
     */
    private int getInfoWindowHeight() {
        int height = mInfoBlock.getHeight();
        if (height == 0) {
            //not yet drawn
            Pair<Integer, Integer> size = Util.measureViewSize(getActivity(), mInfoBlock);
            height = size.second;
        }
        return height;
    }

    private int getSrvrInfoWindowHeight() {
        int height = mSrvrInfoWindow.getHeight();
        if (height == 0) {
            //not yet drawn
            Pair<Integer, Integer> size = Util.measureViewSize(getActivity(), mSrvrInfoWindow);
            height = size.second;
        }
        return height;
    }

    /**
     * Animates one zoom step in or out; taps before the map is ready are ignored.
     */
    private void zoom(boolean zoomIn) {
        if (mMap != null) {
            CameraUpdate update = null;
            if (zoomIn) {
                update = CameraUpdateFactory.zoomIn();
            } else {
                update = CameraUpdateFactory.zoomOut();
            }
            mMap.animateCamera(update);
        }
    }

    /**
     * Registers both listeners for the visible lifetime and, unless a quick-search filter is still
     * collecting, refreshes the drawn shops.
     */
    @Override
    public void onResume() {
        super.onResume();

        //register if filter change or gps state change
        Ottobus.getBus().register(mOttoListener);
        IntentFilter filter = new IntentFilter(LocationService.GPS_CHANGED_ACTION);
        filter.addAction(MainActivity.ACTION_FILTER_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalListener, filter);

        if (firstResume) {
            firstResume = false;
        }
        StateProvider.State state = ShopFilter.getInstance().getFilterResourceState();
        ShopFilterResource shopResource = ShopFilter.getInstance().getCurrentFilterResource();
        // Drawing is skipped only when the state is COLLECTING and the current resource is a
        // non-null quick search; getOttoStateChange draws once the state becomes COLLECTED.
        if (state == null || state != ShopFilter.FilterState.COLLECTING || shopResource == null || !shopResource.isQuickSearch) {
            // A pending single-shop request from ShopProvider takes priority: shops are drawn and
            // the camera then pans to that shop, with up to 15 retries while the map is missing.
            SingleShopNotifier shopToPan = ShopProvider.getInstance().getSingleShopNotif();
            if (shopToPan != null) {
                tryDisplayShops(shopToPan.shop, 15, shopToPan.displayDialogAfterMove);
            } else {
                tryDisplayShops();
            }
            setMyLocationButtonImg();
        }
    }

    /**
     * Unregisters the same listener instances, so bus events and broadcasts are not handled while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Ottobus.getBus().unregister(mOttoListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalListener);
    }

    /**
     * Shows the found icon when GPS is on and the searching icon otherwise; called on resume and
     * after each handled local broadcast.
     */
    private void setMyLocationButtonImg() {
        int iconRes = LocationService.getInstance().isGpsTurnedOn() ? R.mipmap.ic_action_location_found : R.mipmap.ic_action_location_searching;
        mMyLocationButton.setImageResource(iconRes);
    }

    private void tryDisplayShops() {
        tryDisplayShops(null, 15, false);
    }

    /**
     * While mMap is null, re-posts itself every 200 ms with tries decreased by one and stops once
     * a retry with zero tries finds no map; starting at 15, the last check comes about 3 seconds
     * after the first. With a map, it takes the current filter resource's shops, drops those
     * outside the visible bounds and redraws. Nothing is drawn while the filter state object is
     * null.
     */
    private void tryDisplayShops(@Nullable final Shop panToShop, final int tries, final boolean dialogAfterPan) {
        if (mMap == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tries != 0) {
                        tryDisplayShops(panToShop, tries - 1, dialogAfterPan);
                    }
                }
            }, 200);
        } else {
            StateObject filterState = ShopFilter.getInstance().getFilterResourceStateObject();
            ShopFilterResource shopResource = ShopFilter.getInstance().getCurrentFilterResource();
            if (filterState != null) {
                if (shopResource != null) {
                    // The loop below removes entries from this map, so it must be a map separate
                    // from the one the resource keeps.
                    mFilteredShops = shopResource.getShopsCollectionClone();

                    // Only shops inside the current visible region are kept, so the set changes
                    // with panning and zooming; onCameraChange calls tryDisplayShops to keep it in
                    // step.
                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                    Iterator<Shop> shopIterator = mFilteredShops.values().iterator();
                    while (shopIterator.hasNext()) {
                        Shop shop = shopIterator.next();
                        if (!bounds.contains(shop.getLatLng())) {
                            shopIterator.remove();
                        }
                    }
                }
                // Also runs when shopResource is null, in which case mFilteredShops is left as it
                // was and is drawn again.
                drawShops();
                if (panToShop != null) {
                    // With dialogAfterPan the zoom is raised to at least ZOOM_LEVEL_VERY_CLOSE and
                    // the shop dialog opens after the pan; otherwise the camera pans at the
                    // current zoom.
                    panTo(panToShop, dialogAfterPan ? Settings.ZOOM_LEVEL_VERY_CLOSE : null, dialogAfterPan);
                }
            }
        }
    }

    /**
     * Diffs mFilteredShops against mPrevFilteredShops by server id: new ids are added, ids whose
     * version or lastMod differ are replaced, ids no longer present are removed, and unchanged
     * shops keep their cluster items. The current map then becomes the previous one and clustering
     * reruns. Does nothing when mFilteredShops is null, and re-posts itself every 200 ms with no
     * limit while the map is missing.
     */
    private void drawShops() {
        if (mFilteredShops != null) {
            if (mMap != null) {
                Iterator<Shop> it = mFilteredShops.values().iterator();
                //new shops and shops with new version
                while (it.hasNext()) {
                    Shop shop = it.next();
                    Shop prevShop;
                    if (mPrevFilteredShops != null) {
                        prevShop = mPrevFilteredShops.get(shop.getServerId());
                    } else {
                        prevShop = null;
                    }
                    // Example: previous ids {1, 2} and current {2, 3} with shop 2 at a higher
                    // version: shop 3 is added, shop 2's old item is removed and its new one
                    // added, and shop 1 is removed by the loop below.
                    if (mPrevFilteredShops == null || !mPrevFilteredShops.containsKey(shop.getServerId())) {
                        //new shop
                        mClusterManager.addItem(new ShopClusterItem(shop));
                    } else if (prevShop != null && (prevShop.getVersion() != shop.getVersion() || !prevShop.getLastMod().equals(shop.getLastMod()))) {
                        //new version
                        mClusterManager.removeItem(new ShopClusterItem(prevShop));
                        // The old item is removed through a wrapper around the previous Shop, the
                        // object that item was built from.
                        mClusterManager.addItem(new ShopClusterItem(shop));
                    }
                }
                //removed shops
                if (mPrevFilteredShops != null) {
                    it = mPrevFilteredShops.values().iterator();
                    while (it.hasNext()) {
                        Shop shop = it.next();
                        if (!mFilteredShops.containsKey(shop.getServerId())) {
                            //removed shop
                            mClusterManager.removeItem(new ShopClusterItem(shop));
                        }
                    }
                }
                // Stored before clustering so the next call diffs against exactly the set just
                // handed to the cluster manager.
                mPrevFilteredShops = mFilteredShops;
                mClusterManager.cluster();
                System.gc();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawShops();
                    }
                }, 200);
            }
        }
    }

    /**
     * Looks up the child map fragment by its class-name tag so a restored one is reused instead of
     * a second map being placed into R.id.map.
     */
    private void loadMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment existing = fm.findFragmentByTag(SupportMapFragment.class.getName());
        if (existing == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mMapFragment, SupportMapFragment.class.getName()).commit();
        } else {
            mMapFragment = (SupportMapFragment) existing;
        }
        setUpMapIfNeeded();
    }

    /**
     * Polls every 50 ms with no limit until the map fragment returns a map, stopping if the
     * fragment is detached. The first time a map is obtained it builds the cluster manager and all
     * map listeners, places the user's marker and positions the camera; later calls do nothing
     * because mMap is no longer null.
     */
    private void setUpMapIfNeeded() {
        if (getActivity() != null) {
            if (mMap == null) {
                mMap = mMapFragment.getMap();
                if (mMap == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setUpMapIfNeeded();
                        }
                    }, 50);
                } else {
                    // The how-to panel slides in a second later unless the user closed it before.
                    if (!Util.isInfoWindowClosed(getActivity())) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toggleInfoWindowPanel(true);
                            }
                        }, 1000);
                    }
                    mMap.getUiSettings().setMapToolbarEnabled(false);
                    mClusterManager = new ClusterManager<ShopClusterItem>(getActivity(), mMap);
                    float[] bounds = Util.getHungaryBounds(getActivity());
                    // Quad-tree clustering uses the four values from Util.getHungaryBounds in the
                    // order the array holds them, up to the map's maximum zoom.
                    mClusterManager.setAlgorithm(new QuadTreeAlgorithm<ShopClusterItem>(bounds[0], bounds[1], bounds[2], bounds[3], mMap.getMaxZoomLevel()));
                    mClusterManager.setRenderer(new DefaultClusterRenderer<ShopClusterItem>(getActivity(), mMap, mClusterManager) {

                        @Override
                        protected void onBeforeClusterItemRendered(ShopClusterItem item, MarkerOptions markerOptions) {
                            // Each single shop marker gets the icon chosen for its category's
                            // server id, drawn at 75% opacity.
                            int imgRes = Settings.getMarkerResourceToCategoryId(item.shop.getCategory().getServerId());
                            markerOptions.alpha(0.75f).position(item.shop.getLatLng()).icon(BitmapDescriptorFactory.fromResource(imgRes));
                        }

                        @Override
                        protected void onClusterItemRendered(ShopClusterItem clusterItem, Marker marker) {
                            super.onClusterItemRendered(clusterItem, marker);
                        }

                        @Override
                        public void onClustersChanged(Set<? extends Cluster<ShopClusterItem>> clusters) {
                            super.onClustersChanged(clusters);
                        }
                    });
                    // Zooms in one level onto the cluster when it lies near the center, otherwise
                    // only pans to it. Near means the distance from map center to cluster divided
                    // by the visible diagonal is below the cluster_distance_zoom_ratio fraction;
                    // for example with a ratio of 0.25, a cluster 1 km from center on a 10 km
                    // diagonal gives 0.1 and zooms in, while one 4 km away gives 0.4 and only
                    // pans.
                    mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ShopClusterItem>() {
                        @Override
                        public boolean onClusterClick(Cluster<ShopClusterItem> cluster) {
                            Logging.INSTANCE.log(getActivity(), Logging.Type.CLICK_ON_CLUSTER, null);
                            LatLng clusterPos = cluster.getPosition();
                            LatLng mapCenter = mMap.getCameraPosition().target;

                            //compare this and the map diagonal if map current zoom would suit to better zoom
                            float[] distance = new float[3];
                            Location.distanceBetween(clusterPos.latitude, clusterPos.longitude, mapCenter.latitude, mapCenter.longitude, distance);
                            // distanceBetween writes the distance in meters into element 0; the
                            // same array is reused for the diagonal below.
                            float centerDistance = distance[0];

                            LatLngBounds mapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                            Location.distanceBetween(mapBounds.northeast.latitude, mapBounds.northeast.longitude, mapBounds.southwest.latitude, mapBounds.southwest.longitude, distance);
                            float diagonal = distance[0];

                            int animSpeed = getResources().getInteger(android.R.integer.config_mediumAnimTime);

                            TypedValue tv = new TypedValue();
                            getResources().getValue(R.fraction.cluster_distance_zoom_ratio, tv, true);
                            float distanceRatioToZoom = tv.getFloat();


                            if (centerDistance / diagonal < distanceRatioToZoom) {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(clusterPos).zoom(mMap.getCameraPosition().zoom + 1).build());
                                mMap.animateCamera(cameraUpdate, animSpeed, null);
                            } else {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(clusterPos);
                                mMap.animateCamera(cameraUpdate, animSpeed, null);
                            }
                            // Returning true consumes the click, so the default marker handling
                            // does not run.
                            return true;
                        }
                    });
                    // A tapped shop pans at the medium animation speed without changing the zoom,
                    // and its dialog opens when the pan finishes.
                    mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ShopClusterItem>() {
                        @Override
                        public boolean onClusterItemClick(ShopClusterItem shopClusterItem) {
                            //dialog pops up when the pan is finished
                            int animSpeed = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                            panTo(shopClusterItem.shop, null, true, animSpeed);
                            return true;
                        }
                    });
                    // Each camera change first loads shops for the visible bounds while
                    // ShopProvider's memory state is null or EMPTY, then redraws the visible shops
                    // and lets the cluster manager recluster for the new zoom.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            //first load
                            StateProvider.State memState = ShopProvider.getInstance().getMemoryState();
                            if (memState == null || memState == ShopProvider.MemoryState.EMPTY) {
                                ShopProvider.getInstance().loadShopsByLatLngBounds(mMap.getProjection().getVisibleRegion().latLngBounds);
                            }

                            tryDisplayShops();
                            mClusterManager.onCameraChange(cameraPosition);
                        }
                    });
                    // Point the map's listeners at the listeners implemented by the cluster
                    // manager.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            boolean result = true;
                            Logging.INSTANCE.log(getActivity(), Logging.Type.CLICK_ON_MARKER, null);
                            // The user's marker is handled here and never passed to the cluster
                            // manager: tapping it toggles its info window, while tapping any other
                            // marker closes that window and delegates to the cluster manager.
                            if (mMyPositionMarker != null && mMyPositionMarker.getId().equals(marker.getId())) {
                                //my position
                                if (mIsMyMarkerShown) {
                                    mMyPositionMarker.hideInfoWindow();
                                } else {
                                    mMyPositionMarker.showInfoWindow();
                                }
                                mIsMyMarkerShown = !mIsMyMarkerShown;
                            } else {
                                if (mMyPositionMarker != null) {
                                    mMyPositionMarker.hideInfoWindow();
                                }
                                mIsMyMarkerShown = false;
                                result = mClusterManager.onMarkerClick(marker);
                            }
                            return result;
                        }
                    });
                    // Info windows for all markers, including the user's, come from the cluster
                    // manager's marker manager.
                    mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                    // A tap anywhere on the map moves the user's marker to that point and injects
                    // it into the location service as the user's position.
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(final LatLng latLng) {
                            Logging.INSTANCE.log(getActivity(), Logging.Type.PLACE_MY_MARKER, null);
                            //indicate click with marker
                            putMyMarker(latLng);

                            //overwrite current user position
                            LocationService.getInstance().injectUserLocation(latLng);
                        }
                    });

                    //put user location
                    putMyMarker(LocationService.getInstance().getCurrentBestLocation());

                    // Saved camera settings take priority. Otherwise, unless recreated, the camera
                    // jumps without animation to the best known location at ZOOM_LEVEL_FAR, then
                    // animates to the initial location at ZOOM_LEVEL_CLOSE if the location service
                    // has one.
                    if (mSavedTarget != null && mSavedZoomLevel != null) {
                        moveMapTo(mSavedTarget, null, mSavedZoomLevel, false);
                    } else {
                        if (!mFromRotation) {
                            moveMapTo(LocationService.getInstance().getCurrentBestLocation(), null, Settings.ZOOM_LEVEL_FAR, false);
                        }
                        //move to initial location
                        LatLng latLng = LocationService.getInstance().getInitialLocation();
                        if (latLng != null) {
                            moveMapTo(latLng, null, Settings.ZOOM_LEVEL_CLOSE, true, Settings.PAN_MAP_SPEED_NORMAL, true, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The selected range option indexes the kilometre values from Util.getRangeValues; the last
     * option means no limit, so the circle is removed. Otherwise the existing circle is moved and
     * resized, or created once; for example a 5 km option gives a radius of 5000 meters.
     */
    private void putMyRadius(LatLng latLng) {
        if (mMap != null && getActivity() != null) {
            int rangeIndex = FilterProvider.getInstance().getRangeIndex(getActivity());
            int[] rangeVals = Util.getRangeValues(getActivity());
            int actRangeInKm = rangeVals[rangeIndex];
            boolean infinity =  (rangeIndex == rangeVals.length - 1);
            if (infinity) {
                if (mMyPositionRange != null) {
                    mMyPositionRange.remove();
                    mMyPositionRange = null;
                }
            } else {
                if (mMyPositionRange != null) {
                    mMyPositionRange.setCenter(latLng);
                    mMyPositionRange.setRadius(actRangeInKm * 1000f);
                } else {
                    int fillColor = getResources().getColor(R.color.accent_quarter_alpha);
                    int strokeColor = getResources().getColor(R.color.accent);
                    mMyPositionRange = mMap.addCircle(new CircleOptions().center(latLng).radius(actRangeInKm * 1000f).fillColor(fillColor).strokeColor(strokeColor).strokeWidth(2));
                }
            }
        }
    }

    /**
     * Always removes the old marker first, so a null location leaves no marker while the range
     * circle stays where it was. A new marker also updates the range circle and starts reverse
     * geocoding for that point. Re-posts itself every 200 ms with no limit while the map is
     * missing.
     */
    private void putMyMarker(final LatLng latLng) {
        if (getActivity() != null) {
            if (mMap != null) {
                if (mMyPositionMarker != null) {
                    mMyPositionMarker.remove();
                    mMyPositionMarker = null;
                }
                if (latLng != null) {
                    int pinSize = getResources().getDimensionPixelOffset(R.dimen.custom_pin_size);
                    mMyPositionMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(Util.getBitmap(getActivity(), R.mipmap.ic_pin, pinSize))).title(getString(R.string.my_position)));
                    putMyRadius(latLng);
                    startGeoCoding(latLng);
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        putMyMarker(latLng);
                    }
                }, 200);
            }
        }
    }

    private void startGeoCoding(LatLng latLng) {
        LocationService.getInstance().startGeocode(latLng, false);
    }

    /**
     * Picks the camera update in priority order: an explicit zoom always applies; otherwise
     * minimumZoom applies only if the current zoom is below it; otherwise withMove pans at the
     * current zoom. If none applies, the camera stays and the listener is not called. For example
     * at zoom 12 with minimumZoom 15 it zooms to 15, at zoom 16 it only pans. Re-posts itself
     * every 500 ms with no limit while the map is missing.
     */
    private void moveMapTo(@NonNull final LatLng latLng, @Nullable final Float minimumZoom, @Nullable final Float zoom, final boolean withAnim, final int animSpeed, final boolean withMove, @Nullable final OnMapPannedListener mapPannedListener) {
        if (mMap != null) {
            CameraUpdate cameraUpdate = null;
            if(zoom != null) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            } else if (minimumZoom != null && mMap.getCameraPosition().zoom < minimumZoom) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, minimumZoom);
            } else if (withMove) {
                cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            }
            if (cameraUpdate != null) {
                if (withAnim) {
                    // The listener runs only when the animation finishes; a cancelled animation,
                    // such as one interrupted by a gesture or another camera move, skips it.
                    mMap.animateCamera(cameraUpdate, animSpeed, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (mapPannedListener != null) {
                                mapPannedListener.done();
                            }
                        }
                        @Override
                        public void onCancel() {}
                    });
                } else {
                    mMap.moveCamera(cameraUpdate);
                    if (mapPannedListener != null) {
                        mapPannedListener.done();
                    }
                }
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveMapTo(latLng, minimumZoom, zoom, withAnim, animSpeed, withMove, mapPannedListener);
                }
            }, 500);
        }
    }
    /**
     * Short form that always pans, at PAN_MAP_SPEED_NORMAL and with no listener.
     */
    private void moveMapTo(@NonNull LatLng latLng, @Nullable Float minimumZoom, @Nullable Float zoom, boolean withAnim) {
        moveMapTo(latLng, minimumZoom, zoom, withAnim, Settings.PAN_MAP_SPEED_NORMAL, true, null);
    }
    void panTo(Shop shop, @Nullable Float minZoomLevel, boolean dialogAfterPan) {
        panTo(shop, minZoomLevel, dialogAfterPan, null);
    }
    /**
     * Reads mMap directly, so it must only run once the map exists. Without an animSpeed the
     * duration follows distance: under 50 m PAN_MAP_SPEED_FASTEST, over 5000 m
     * PAN_MAP_SPEED_SLOWEST, and in between FASTEST plus SLOWEST scaled by (distance - 50) / 4950;
     * for example 2525 m gives a factor of 0.5, so FASTEST plus half of SLOWEST.
     */
    void panTo(Shop shop, @Nullable Float minZoomLevel, boolean dialogAfterPan, @Nullable Integer animSpeed) {

        //calculate time according to distance
        LatLng currentCenter = mMap.getCameraPosition().target;
        LatLng target = shop.getLatLng();
        float[] dist = new float[3];
        Location.distanceBetween(currentCenter.latitude, currentCenter.longitude, target.latitude, target.longitude, dist);

        int high = 5000;
        int low = 50;

        if (animSpeed == null) {
            if (dist[0] < low) {
                animSpeed = Settings.PAN_MAP_SPEED_FASTEST;
            } else if (dist[0] > high) {
                animSpeed = Settings.PAN_MAP_SPEED_SLOWEST;
            } else {
                float factor = (dist[0] - low) / (high - low);
                Log.d("lantevio", "factor: " + factor);
                animSpeed = ((int)(Settings.PAN_MAP_SPEED_SLOWEST * factor)) + Settings.PAN_MAP_SPEED_FASTEST;
            }
        }

        // With zoom null the camera zooms only when minZoomLevel is above the current zoom; the
        // dialog listener is attached only when dialogAfterPan is set.
        moveMapTo(shop.getLatLng(), minZoomLevel, null, true, animSpeed, true, dialogAfterPan ? new OnMapPannedListener(shop) : null);
    }

    /**
     * The same object is cast to both parent types, so it must be both a MapsParentFragment and a
     * MasterFragment or a ClassCastException is thrown.
     */
    public void setParentFragment(Fragment parent) {
        mParent = (MapsParentFragment)parent;
        mMasterFragment = (MasterFragment)parent;
    }

    /**
     * Both getters return null before the map exists.
     */
    Float getMapZoomLevel() {
        return mMap != null ? mMap.getCameraPosition().zoom : null;
    }

    LatLng getMapPosition() {
        return mMap != null ? mMap.getCameraPosition().target : null;
    }


    /**
     * A filter change re-applies the range circle around the best known location, since the
     * selected range may have changed; both handled actions then refresh the location button icon,
     * while any other action returns before that.
     */
    private class LocalListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case MainActivity.ACTION_FILTER_CHANGED: {
                        putMyRadius(LocationService.getInstance().getCurrentBestLocation());
                        break;
                    }
                    case LocationService.GPS_CHANGED_ACTION: {
                        break;
                    }
                    default: return;
                }
                setMyLocationButtonImg();
            }
        }
    }

    /**
     * Bus subscriptions, active only between onResume and onPause.
     */
    private class OttoListener
    {
        @Subscribe
        @SuppressWarnings("unused")
        public void getOttoGeocodeResult(ReverseGeocoder.GeocodeResult geoResult) {
            // Only results with editMode false update the toolbar, using the city as title and the
            // street as subtitle.
            if (geoResult.editMode == false) {
                mToolbarActivity.setTitle(geoResult.city);
                mToolbarActivity.setSubtitle(geoResult.street);
            }
        }

        @Subscribe
        @SuppressWarnings("unused")
        public void getOttoInfoMessage(final InfoMsgResult infoMsg) {
            if (infoMsg.getInfo() != null && getActivity() != null) {
                // The regex "\\\\n" matches a literal backslash followed by n, so such sequences
                // in the server text become real line breaks before the window slides in.
                mSrvrInfoText.setText(infoMsg.getInfo().replaceAll("\\\\n", "\n"));
                animateSrvrInfoWindowToVisible();
            }
        }

        @Subscribe
        @SuppressWarnings("unused")
        public void getOttoPosition(Position position) {
            // Ignores positions without a connected API or coordinates, and user-injected ones,
            // whose marker the map click handler already placed.
            if (position.isApiConnected() && position.getPosition() != null && position.getType() != Position.Type.USER_INJECTED) {

                // ON_GPS_ON passes no zoom, so only the ZOOM_LEVEL_CLOSE minimum applies and a
                // closer zoom is kept; ON_REQUEST uses ZOOM_LEVEL_VERY_CLOSE; every other type
                // uses ZOOM_LEVEL_CLOSE.
                Float zoom = Settings.ZOOM_LEVEL_CLOSE;
                if (position.getType() == Position.Type.ON_GPS_ON) {
                    //if manual position was determined within 15 zoom - do not change zoom
                    zoom = null;
                } else if (position.getType() == Position.Type.ON_REQUEST) {
                    zoom = Settings.ZOOM_LEVEL_VERY_CLOSE;
                }
                putMyMarker(position.getPosition());
                moveMapTo(position.getPosition(), Settings.ZOOM_LEVEL_CLOSE, zoom, true);
            }
        }

        @Subscribe
        @SuppressWarnings("unused")
        public void getOttoStateChange(StateChange stateChange) {
            // Reacts only to the filter resource reaching COLLECTED; a pending single-shop pan is
            // carried out only while the parent reports the map as visible, otherwise shops are
            // just redrawn.
            if (stateChange.itemName.equals(ShopFilter.FILTER_RESOURCE)) {
                if (stateChange.stateObject.getState() != ShopFilter.FilterState.COLLECTING) {
                    if (stateChange.stateObject.getState() == ShopFilter.FilterState.COLLECTED) {
                        SingleShopNotifier shopToPan = ShopProvider.getInstance().getSingleShopNotif();
                        if (shopToPan != null && mParent != null && mParent.isMapsFragmentVisible()){
                            tryDisplayShops(shopToPan.shop, 15, shopToPan.displayDialogAfterMove);
                        } else {
                            tryDisplayShops();
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps a Shop for the cluster manager, taking position, hash and equality from the Shop.
     */
    private class ShopClusterItem implements ClusterItem
    {
        private final Shop shop;
        public ShopClusterItem(Shop shop) {
            this.shop = shop;
        }

        @Override
        public LatLng getPosition() {
            return shop.getLatLng();
        }

        @Override
        public int hashCode() {
            return shop.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if(o == this) return true;
            if(o == null || o.getClass() != this.getClass()) return false;
            ShopClusterItem item = (ShopClusterItem) o;
            // Equality follows Shop.equals, matching hashCode, so a fresh wrapper around the same
            // shop finds the item added earlier. drawShops depends on this to remove items by
            // building a new ShopClusterItem.
            return item.shop.equals(this.shop);
        }
    }

    /**
     * Carries the shop whose dialog opens once a pan completes; moveMapTo calls done after an
     * instant move or a finished animation.
     */
    private class OnMapPannedListener
    {
        private final Shop shop;
        public OnMapPannedListener(Shop shop) {
            this.shop = shop;
        }
        /**
         * Uses mMasterFragment, so setParentFragment must have been called before any pan that
         * carries this listener.
         */
        public void done() {
            mMasterFragment.displayDialog(shop, MasterFragment.DialogSource.MAP);
        }
    }

}
