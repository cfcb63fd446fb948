// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands on to the platform LocationManager of the client's context, using the enabled providers
 * among GPS, network and fused. Updates arrive on the main looper.
 */
public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"
    };

    private final Map<LocationListener, List<android.location.LocationListener>> mWrappers =
            new HashMap<LocationListener, List<android.location.LocationListener>>();

    FusedLocationProviderApi() {
    }

    /** The newest last-known fix of the enabled providers (the more accurate on a tie), or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : enabledProviders(lm)) {
            Location loc;
            try {
                loc = lm.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                loc = null;
            }
            if (loc != null && (best == null || loc.getTime() > best.getTime()
                    || (loc.getTime() == best.getTime() && loc.getAccuracy() < best.getAccuracy()))) {
                best = loc;
            }
        }
        return best;
    }

    /**
     * Registers the listener with every enabled provider, replacing an earlier registration of
     * the same listener. Nothing is registered when no provider is enabled.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = locationManager(client);
        List<android.location.LocationListener> wrappers = new ArrayList<android.location.LocationListener>();
        for (String provider : enabledProviders(lm)) {
            android.location.LocationListener wrapper = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                lm.requestLocationUpdates(provider, request.getInterval(), 0f, wrapper, Looper.getMainLooper());
                wrappers.add(wrapper);
            } catch (RuntimeException ignore) {
                // provider missing or no permission: skip it
            }
        }
        if (!wrappers.isEmpty()) {
            mWrappers.put(listener, wrappers);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> wrappers = mWrappers.remove(listener);
        if (wrappers != null) {
            LocationManager lm = locationManager(client);
            for (android.location.LocationListener wrapper : wrappers) {
                lm.removeUpdates(wrapper);
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> enabledProviders(LocationManager lm) {
        List<String> enabled = new ArrayList<String>();
        for (String provider : PROVIDERS) {
            try {
                if (lm.isProviderEnabled(provider)) {
                    enabled.add(provider);
                }
            } catch (RuntimeException ignore) {
                // unknown provider: not enabled
            }
        }
        return enabled;
    }
}
