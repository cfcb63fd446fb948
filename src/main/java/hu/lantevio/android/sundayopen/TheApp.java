/*
 * Application setup: installs multidex before anything else runs. In onCreate it builds the
 * Retrofit adapter for IRestInterface from resource values, registers it with
 * AndroidRetrofitRestAdapter, starts the shop provider and location service with the application,
 * and opens the local database.
 */
package hu.lantevio.android.sundayopen;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.squareup.okhttp.OkHttpClient;

import hu.lantevio.android.restservice.restapi.AndroidRetrofitRestAdapter;
import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.MyConverter;
import hu.lantevio.android.sundayopen.service.LocationService;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.SQLHelper;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class TheApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext so classes from the secondary dex files can load before
        // onCreate or any other app code.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //==============================================
        // Init for retrofit
        //==============================================
        final String endPoint = getString(R.string.rest_api_endpoint);
        final int requestTimeout = getResources().getInteger(R.integer.http_request_timeout_in_ms);
        final OkHttpClient client = new OkHttpClient();
        // Only the connect timeout takes the configured value; read and write timeouts stay as the
        // client sets them.
        client.setConnectTimeout(requestTimeout, TimeUnit.MILLISECONDS);
        AndroidRetrofitRestAdapter.putAdapter(IRestInterface.class,
                new RestAdapter.Builder()
                        .setConverter(new MyConverter(this))
                        .setClient(new OkClient(client))
                        .setEndpoint(endPoint)
                        .build());
        //==============================================
        // init other services
        //==============================================
        ShopProvider.init(this);
        LocationService.init(this);

        // Called at startup for its effect; the returned database is not kept.
        SQLHelper.getInstance(this).getDatabase();
    }
}
