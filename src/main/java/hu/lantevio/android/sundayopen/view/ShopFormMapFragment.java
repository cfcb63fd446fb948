/*
 * Lets the user pick a shop's location by placing a single pin on a Google map, as one step of a
 * shop form inside a host activity. The map loads asynchronously, so actions that need the map do
 * nothing until onMapReady stores mMap. Each pin placement starts a reverse geocode, and the
 * results arrive over the Otto bus. The fragment listens to the bus only between onResume and
 * onPause. Camera and pin state is saved into MapSettings on pause and on Next, handed to the
 * activity, and replayed in onMapReady if settings were set beforehand.
 */
package hu.lantevio.android.sundayopen.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.IShopFormActivity;
import hu.lantevio.android.sundayopen.beans.IToolbarActivity;
import hu.lantevio.android.sundayopen.service.LocationService;
import hu.lantevio.android.sundayopen.service.Position;
import hu.lantevio.android.sundayopen.service.ReverseGeocoder;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;

public class ShopFormMapFragment extends Fragment implements OnMapReadyCallback {

    private IShopFormActivity mFormActivity;
    private IToolbarActivity mTitleActivity;
    private View mView;
    /**
     * Null until onMapReady; every path that touches the map either checks it or runs from a map
     * callback.
     */
    private GoogleMap mMap = null;
    /**
     * At most one pin exists, because putMarker removes the previous one before adding a new one.
     */
    private Marker mMyMarker;
    private boolean mEditing = false;
    /**
     * Snapshot replayed by onMapReady; it is set either by injectMapSettings before the map loads
     * or by updateMapSettingsObject on this same instance.
     */
    private MapSettings mMapSettings = null;
    /**
     * Latest reverse-geocode result accepted by getOttoGeocodeResult; it stays null until one
     * arrives and is passed as is to loadOpeningHours.
     */
    private ReverseGeocoder.GeocodeResult mGeoResult = null;

    public static ShopFormMapFragment newInstance() {
        return new ShopFormMapFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same activity is cast to both interfaces, so a host that does not implement both
        // fails here with ClassCastException.
        this.mFormActivity = (IShopFormActivity) activity;
        this.mTitleActivity = (IToolbarActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_shop_mapform, container, false);
        final View zoomInButton = mView.findViewById(R.id.zoom_in);
        final View zoomOutButton = mView.findViewById(R.id.zoom_out);
        View myLocationButton = mView.findViewById(R.id.my_location);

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

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationService.getInstance().requestLocation(getActivity());
            }
        });

        // The map is a child fragment of this layout; getMapAsync calls onMapReady later, so mMap
        // is still null when this method returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.form_map);
        mapFragment.getMapAsync(this);
        initBottomButtonBar();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits position and geocode events to the
        // resumed fragment.
        Ottobus.getBus().register(this);

        // setEditing must be called before resume for the title and subtitle to reflect editing
        // mode.
        int titleRes = mEditing ? R.string.editing : R.string.new_shop;
        int subtitleRes = mEditing ? R.string.new_position_of_shop : R.string.position_of_shop;
        mTitleActivity.setTitle(getString(titleRes));
        mTitleActivity.setSubtitle(getString(subtitleRes));
    }

    @Override
    public void onPause() {
        super.onPause();
        Ottobus.getBus().unregister(this);
        // Saving on pause lets the camera and pin survive the view being recreated, since
        // onMapReady reads mMapSettings.
        updateMapSettingsObject();
    }

    private void updateMapSettingsObject() {
        if (mMap != null) {
            // Captures the zoom, the camera target and the pin position; markerPos is null when no
            // pin has been placed.
            mMapSettings = new MapSettings(mMap.getCameraPosition().zoom, mMap.getCameraPosition().target, mMyMarker != null ? mMyMarker.getPosition() : null);
            mFormActivity.setMapSettings(mMapSettings);
        }
    }

    @Subscribe
    public void getOttoPosition(Position position) {
        // Acts only on positions of type ON_REQUEST, and only once the location API is connected,
        // a position exists and the map is ready.
        if (position.isApiConnected() && position.getPosition() != null && position.getType() == Position.Type.ON_REQUEST && mMap != null) {
            // Keeps the current zoom if it is already closer than ZOOM_LEVEL_VERY_CLOSE and
            // otherwise zooms in to that level, so a request never zooms out.
            Float zoom = mMap.getCameraPosition().zoom > Settings.ZOOM_LEVEL_VERY_CLOSE ? mMap.getCameraPosition().zoom : Settings.ZOOM_LEVEL_VERY_CLOSE;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position.getPosition(), zoom));
            // Dropping the pin here also starts a reverse geocode of this point.
            putMarker(position.getPosition());
        }
    }

    @Subscribe
    public void getOttoGeocodeResult(ReverseGeocoder.GeocodeResult result) {
        // Results with produced set are ignored; the others overwrite mGeoResult, so the latest
        // accepted one wins.
        if (!result.produced) {
            this.mGeoResult = result;
        }
    }

    private void zoom(boolean zoomIn) {
        if (mMap != null) {
            CameraUpdate cameraUpdate = zoomIn ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut();
            mMap.animateCamera(cameraUpdate);
        }
    }

    private void initBottomButtonBar() {
        Button back = mView.findViewById(R.id.button_negative);
        back.setText(R.string.back);
        Button next = mView.findViewById(R.id.button_positive);
        next.setText(R.string.next);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFormActivity.stepBack(IShopFormActivity.StepBack.FINISH);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin must pass validation before settings are saved and the activity moves
                // on, carrying a geocode result that may still be null.
                if (validateMarker()) {
                    updateMapSettingsObject();
                    mFormActivity.loadOpeningHours(mGeoResult);
                }
            }
        });
    }

    /**
     * Returns true only when a pin exists and lies inside the rectangle read from the four
     * fraction resources; otherwise it shows a toast giving the reason.
     */
    private boolean validateMarker() {
        boolean valid = false;
        if (mMyMarker == null) {
            Toast.makeText(getActivity(), R.string.put_marker_first_please, Toast.LENGTH_LONG).show();
        } else {
            // One TypedValue is reused, and each getValue overwrites it, so every float is read
            // right after its own call.
            TypedValue outVal = new TypedValue();
            getResources().getValue(R.fraction.most_south_point, outVal, true);
            final float south = outVal.getFloat();
            getResources().getValue(R.fraction.most_west_point, outVal, true);
            final float west = outVal.getFloat();
            getResources().getValue(R.fraction.most_east_point, outVal, true);
            final float east = outVal.getFloat();
            getResources().getValue(R.fraction.most_north_point, outVal, true);
            final float north = outVal.getFloat();

            // LatLngBounds takes the south-west corner first and the north-east corner second,
            // both built from the configured extremes.
            LatLngBounds hungaryBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
            if (!hungaryBounds.contains(mMyMarker.getPosition())) {
                Toast.makeText(getActivity(), R.string.marker_is_outside_of_hungary, Toast.LENGTH_LONG).show();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void putMarker(LatLng latLng) {
        if (mMyMarker != null) {
            mMyMarker.remove();
        }
        int pinSize = getResources().getDimensionPixelOffset(R.dimen.custom_pin_size);
        mMyMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(Util.getBitmap(getActivity(), R.mipmap.ic_pin, pinSize)))
        );
        LocationService.getInstance().startGeocode(latLng, true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        float zoomLevel = Settings.ZOOM_LEVEL_CLOSE;
        // With no snapshot, the camera starts at the service's best known location at
        // ZOOM_LEVEL_CLOSE.
        LatLng initPos = LocationService.getInstance().getCurrentBestLocation();

        if (mMapSettings != null) {
            zoomLevel = mMapSettings.zoomLevel;
            initPos = mMapSettings.mapPos;
            // The pin is restored before the camera moves, and restoring it also starts a fresh
            // reverse geocode for that point.
            if (mMapSettings.markerPos != null) {
                putMarker(mMapSettings.markerPos);
            }
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initPos, zoomLevel));

        // Each tap replaces the pin with one at the tapped point.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                putMarker(latLng);
            }
        });
        mMap.getUiSettings().setMapToolbarEnabled(false);
    }

    public void setEditing(boolean editing) {
        this.mEditing = editing;
    }

    /**
     * Takes effect only if set before onMapReady runs; once the map is ready, onPause replaces it
     * with a fresh snapshot.
     */
    public void injectMapSettings(MapSettings mapSettings) {
        this.mMapSettings = mapSettings;
    }

    /**
     * Immutable value passed between this fragment and the host activity so a later onMapReady can
     * restore the same camera and pin.
     */
    public static class MapSettings {
        final float zoomLevel;
        final LatLng mapPos;
        final LatLng markerPos;

        public MapSettings(float zoomLevel, LatLng mapPos, LatLng markerPos) {
            this.zoomLevel = zoomLevel;
            this.mapPos = mapPos;
            this.markerPos = markerPos;
        }
    }
}
