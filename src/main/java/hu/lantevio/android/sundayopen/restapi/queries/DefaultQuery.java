/*
 * Base for the app's REST queries. It fixes the request parameter type to Void and the service to
 * IRestInterface, and turns the framework's varargs run into a two-argument run that subclasses
 * implement. Each instance keeps a query id, which ShopListRefreshQuery uses as its StateProvider
 * key.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import hu.lantevio.android.restservice.restapi.SimpleRequest;
import hu.lantevio.android.sundayopen.restapi.IRestInterface;

abstract class DefaultQuery<Progress, T> extends SimpleRequest<Void, Progress, T, IRestInterface> implements Task {

    private final String mQueryId;

    DefaultQuery(@NonNull Context context, @Nullable String queryId) {
        super(context, IRestInterface.class);
        this.mQueryId = queryId;
    }


    @Override
    public final T run(Context context, IRestInterface restService, Void... params) throws Exception {
        return run(context, restService);
    }

    public abstract T run(Context context, IRestInterface restService) throws Exception;

    public final String getQueryId() {
        return mQueryId;
    }
}
