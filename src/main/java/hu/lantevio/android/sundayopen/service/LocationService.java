package hu.lantevio.android.sundayopen.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Settings;

/**
 * a kozponti elem, ami a helyzeteskkel foglalkozik
 */
public class LocationService {

	/**
	 * A rendszer helyiztejelzesek figyeli es ezzel ertesiti az alkalmazast.
	 */
	public static final String GPS_CHANGED_ACTION = "hu.lantevio.android.sundayopen.gps_state_changed";

	/**
	 * One request is shared by every one-shot listener: high accuracy, 10 s interval, 5 s fastest.
	 * Each LocListener removes itself after its first callback, so the interval only matters until
	 * then.
	 */
	private static final LocationRequest sLocationRequest = new LocationRequest();
	static {
		sLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		sLocationRequest.setInterval(10000);
		sLocationRequest.setFastestInterval(5000);
	}

	private static LocationService INSTANCE = null;

	private static final String MY_POS_LAT_KEY = "my_pos_lat_key";
	private static final String MY_POS_LNG_KEY = "my_pos_lng_key";

	private final Context mContext;
	private final GoogleApiClient mGoogleApiClient;

	private final LocationManager mLocationManager;
	private final GpsListener mGpsListener;
	private LatLng mInitialLocation = null;
	/**
	 * Starts as an empty result, so the producer never hands out null before a real geocode
	 * arrives.
	 */
	private ReverseGeocoder.GeocodeResult mLastGeoResult = new ReverseGeocoder.GeocodeResult(null, null, false);
	private LatLng mMyLastPos;

	/**
	 * inicializalas requestLocation fuggvenyhivasig addig nem keres helyiztet.
	 */
	public static synchronized void init(Context context) {
		// Only the first call creates the instance. Later calls ignore their context, and the
		// first context is kept for preferences, geocoding and filtering.
		if (INSTANCE == null) {
			INSTANCE = new LocationService(context);
		}
	}

	public static LocationService getInstance() {
		// Not synchronized. It throws until init has run.
		if (INSTANCE == null) {
			throw new RuntimeException("LocationService is not initialized. Call init() first.");
		}
		return INSTANCE;
	}

	/**
	 * Az adott contextbol kiertesito kerest indit a helyiztes allapotarol
	 */
	public void registerGpsListener(Context context) {
		final IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		// Each registration needs a matching unregisterGpsListener on the same context. Android
		// throws IllegalArgumentException when a receiver that is not registered is unregistered.
		context.registerReceiver(mGpsListener, filter);
	}

	/**
	 * a regisztraciot torli
	 */
	public void unregisterGpsListener(Context context) {
		context.unregisterReceiver(mGpsListener);
	}

	private LocationService(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mGpsListener = new GpsListener();
		// Registering on the bus lets the produce method replay the last geocode result to new
		// subscribers.
		Ottobus.getBus().register(this);

		MyLocationListener locationListener = new MyLocationListener();
		mGoogleApiClient = new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(locationListener)
			.addOnConnectionFailedListener(locationListener)
			.addApi(LocationServices.API)
			.build();

		// Connecting is asynchronous. onConnected or onConnectionFailed later posts the first
		// Position.
		mGoogleApiClient.connect();
		// usr alapertelmezett helyuket az elmentett koordinata vagy az alapeset lesz
		mMyLastPos = new LatLng(
			getSP().getFloat(MY_POS_LAT_KEY, (float) Settings.INITIAL_POSITION.latitude),
			getSP().getFloat(MY_POS_LNG_KEY, (float) Settings.INITIAL_POSITION.longitude)
		);
	}

	/**
	 * A legutolso geolokalizalasi eredmeny
	 * @param geocodeResult utolso geocodeResult
	 */
	@Subscribe
	public void getOttoGeocodeResult(ReverseGeocoder.GeocodeResult geocodeResult) {
		mLastGeoResult = geocodeResult;
	}

	@Produce
	public ReverseGeocoder.GeocodeResult produceOttoGeocodeResult() {
		// Marks the stored object itself, so anyone holding that same result instance also sees
		// produced as true.
		mLastGeoResult.produced = true;
		return mLastGeoResult;
	}

	/**
	 * egyszeri helymeghatarozast indit, ha az API csatlakozott es a helymeghatarozas be van kapcsolva
	 */
	public void requestLocation(Context context) {
		// ha elindul a helymeghatarozas egy kis dibdabbal az is emlitesre keruljon
		if (mGoogleApiClient.isConnected() && isLocationServiceEnabled(context)) {
				// The else branch only shows a toast. No Position is posted and the filter is not
				// rerun.
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, sLocationRequest, new LocListener(Position.Type.ON_REQUEST));
				Toast.makeText(context, R.string.searching_for_location, Toast.LENGTH_LONG).show();
		} else {
				Toast.makeText(context, R.string.location_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * a felhasznalo altal megadott pozicio beallitasa
	 */
	public void injectUserLocation(LatLng latLng) {
		updateLocation(latLng, Position.Type.USER_INJECTED);
	}

	/***
	 * ha nem adsz meg kezi pontot, akkor ez az initializalo pont lesz, azaz a mostani helyunk
	 */
	public LatLng getInitialLocation() {
		// Hands out the connect-time location at most once. Later calls get null until a new
		// connect sets it.
		LatLng loc = mInitialLocation;
		mInitialLocation = null; // hat igen, ezt csak egyszer
		return loc;
	}

	/**
	 * elmenti a poziciot, kikuldi a Position esemenyt es ujrafuttatja a szurest
	 */
	private void updateLocation(LatLng latLng, Position.Type type)  {

		// A null position keeps the old mMyLastPos and saved values, but a Position is still
		// posted and the filter still reruns.
		if (latLng != null) {
			mMyLastPos = latLng;
			SharedPreferences.Editor editor = getSP().edit();
			// Stored as float, which rounds. Near 47 degrees the step is 2^-18, about 3.8e-6
			// degrees or roughly 0.4 m of latitude.
			editor.putFloat(MY_POS_LAT_KEY, (float) mMyLastPos.latitude);
			editor.putFloat(MY_POS_LNG_KEY, (float) mMyLastPos.longitude);
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
		Position pos = new Position(type, latLng, mGoogleApiClient.isConnected());
		Ottobus.getBus().post(pos);
		ShopFilter.getInstance().runNewFilter(mContext, true);
	}

	private void updateAndSendLocation(Location location, Position.Type type) {
		LatLng latLng = null;
		if (location != null) {
			latLng = new LatLng(location.getLatitude(), location.getLongitude());
		}
		updateLocation(latLng, type);
	}

	/**
	 * be van-e kapcsolva a GPS
	 * @return igen, ha be van kapcsolva
	 */
	public boolean isGpsTurnedOn() {
		// Any exception from the provider query is read as GPS off.
		boolean gpsOn = false;
		try {
			gpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignore) {
			// nothing to do
		}
		return gpsOn;
	}

	/**
	 * be van-e kapcsolva a helymeghatarozas a rendszerben
	 * @return SDK 19-tol a location mode alapjan, korabban az engedelyezett providerek alapjan
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean isLocationServiceEnabled(Context context) {
		// On SDK 19+ a missing setting leaves the mode at OFF, so it counts as disabled. Below 19,
		// a null or empty allowed-providers list counts as disabled.
		boolean ret = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
			} catch (android.provider.Settings.SettingNotFoundException e) {
				Log.d("sundayopen", "", e);
			}

			if (locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
				ret = false;
			}
		} else {
			String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (locationProviders == null || locationProviders.length() == 0) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * az utolso ismert pozicio
	 */
	public LatLng getCurrentBestLocation() {
		return mMyLastPos;
	}

	private class GpsListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				// kikuldom az activity-nek, hogy panaszkodjon a usernek
				// vagy frissitsen
				Intent gpsIntent = new Intent(GPS_CHANGED_ACTION);
				LocalBroadcastManager.getInstance(context).sendBroadcast(gpsIntent);

				// Every provider change with GPS on adds a new one-shot listener, and each one
				// posts its own ON_GPS_ON Position. Updates can only be requested on a connected
				// client.
				if (isGpsTurnedOn() && mGoogleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, sLocationRequest, new LocListener(Position.Type.ON_GPS_ON));
				}
			}
		}
	}

	/**
	 * ez a listener vario, amely csak egy helyiztest kap
	 */
	private class LocListener implements LocationListener {

		private final Position.Type type;

		public LocListener(Position.Type type) {
			this.type = type;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				updateAndSendLocation(location, this.type);
			} else {
				Log.d("sundayopen", "loc not found");
			}
			// Removes itself whether or not a location arrived, so each instance handles exactly
			// one callback.
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	/**
	 * a Google API kapcsolodasi esemenyei
	 */
	private class MyLocationListener
			implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnected(Bundle bundle) {
			// May be null when no fix is cached. Then the ON_API_CONNECT Position carries null and
			// mInitialLocation is left unchanged.
			Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (location != null) {
				// az utolso ismert helyet kezdopontkent eltaroljuk
				mInitialLocation = new LatLng(location.getLatitude(), location.getLongitude());
			}
			updateAndSendLocation(location, Position.Type.ON_API_CONNECT);
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Log.d("sundayopen", "suspended");
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Log.d("sundayopen", "connection failed");
			// Reposts the stored last position, so subscribers still get a coordinate, with
			// apiConnected false.
			updateLocation(mMyLastPos, Position.Type.ON_API_CONNECT_FAIL);
		}
	}

	/**
	 * geocoding inditasa
	 * @param latLng lat lng coord
	 */
	public void startGeocode(LatLng latLng, boolean editMode) {
		// Runs asynchronously. The result comes back over the bus and is stored by
		// getOttoGeocodeResult.
		new ReverseGeocoder(mContext, latLng, editMode).exec();
	}

	/**
	 * itt eltaroljuk a koordinatat
	 */
	private SharedPreferences getSP() {
		// A separate file from FilterProvider's, because the name comes from this class.
		return mContext.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}

}
