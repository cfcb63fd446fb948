package hu.lantevio.android.restservice.restapi;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;

/**
 * Holds one Retrofit RestAdapter per REST interface and hands out the service made from it. The
 * service is created on first request and reused; putting a new adapter drops the old service.
 * Synchronized, since services are requested from background threads.
 */
public final class AndroidRetrofitRestAdapter {

    private static final Map<Class<?>, RestAdapter> ADAPTERS = new HashMap<>();
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private AndroidRetrofitRestAdapter() { }

    public static synchronized void putAdapter(Class<?> restInterface, RestAdapter restAdapter) {
        ADAPTERS.put(restInterface, restAdapter);
        SERVICES.remove(restInterface);
    }

    /**
     * Throws IllegalStateException when no adapter was put for the interface.
     */
    public static synchronized <T> T getService(Class<T> restInterface) {
        Object service = SERVICES.get(restInterface);
        if (service == null) {
            RestAdapter restAdapter = ADAPTERS.get(restInterface);
            if (restAdapter == null) {
                throw new IllegalStateException("no RestAdapter for " + restInterface.getName());
            }
            service = restAdapter.create(restInterface);
            SERVICES.put(restInterface, service);
        }
        return restInterface.cast(service);
    }
}
