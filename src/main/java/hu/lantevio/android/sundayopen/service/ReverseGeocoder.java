/*
 * Looks up the address of one coordinate on a background thread with the platform Geocoder, then
 * posts a GeocodeResult with city, street line and edit flag to the Otto bus in onPostExecute. If
 * there is no match or an IOException occurs, city and street stay null, but a result is still
 * posted. LocationService starts it with exec().
 */
package hu.lantevio.android.sundayopen.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.restservice.restapi.ApiAsyncTask;
import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.util.Ottobus;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder extends ApiAsyncTask<Void, Void, ReverseGeocoder.GeocodeResult> {

	private final Context mContext;
	private final LatLng mLatLng;
	private final String mLangCode;
	private final String mCountryCode;
	private final boolean mEditMode;

	/**
	 * @param latLng a koordinate, amire ki tudjuk talalni a nevet
	 */
	public ReverseGeocoder(Context context, LatLng latLng, boolean editMode) {
		mContext = context;
		mLatLng = latLng;
		mEditMode = editMode;
		// The resources are read in the constructor on the caller's thread, so doInBackground
		// needs only these fields.
		mLangCode = context.getResources().getString(R.string.lang_code);
		mCountryCode = context.getResources().getString(R.string.country_code);
	}

	@Override
	protected GeocodeResult doInBackground(Void... params) {
		Geocoder geocoder = new Geocoder(mContext, new Locale(mLangCode, mCountryCode));
		String city = null;
		String streetAndNum = null;

		try {
			// Asks for at most one address, and only that first address is used.
			List<Address> addresses = geocoder.getFromLocation(mLatLng.latitude, mLatLng.longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				city = address.getLocality();
				String street = address.getThoroughfare();
				String streetNum = address.getFeatureName();
				// A street line is built only when the locality is known; for example,
				// thoroughfare "Fo utca" with feature "12" gives "Fo utca 12", and a feature equal
				// to the street is not repeated.
				if (city != null) {
					if (street != null) {
						streetAndNum = street;
						if (streetNum != null && !streetNum.equals(street)) {
							streetAndNum += " " + streetNum;
						}
					}
				}
			}
		} catch (IOException e) {
			Log.d("sundayopen", "ioexception", e);
		}

		return new GeocodeResult(city, streetAndNum, mEditMode);
	}

	/**
	 * az eredmenyt kikuldi a buszra
	 */
	@Override
	protected void onPostExecute(GeocodeResult geocodeResult) {
		Ottobus.getBus().post(geocodeResult);
	}

	/**
	 * varosnev, es a pontos cim (utca + szam)
	 */
	public static class GeocodeResult {

		public final String city;
		public final String street;
		public final boolean editMode;
		public boolean produced = false;

		public GeocodeResult(String city, String street, boolean editMode) {
			this.city = city;
			this.street = street;
			this.editMode = editMode;
		}
	}
}
