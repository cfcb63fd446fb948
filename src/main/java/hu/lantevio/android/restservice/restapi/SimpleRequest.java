package hu.lantevio.android.restservice.restapi;

import android.content.Context;

/**
 * A REST call on the thread pool. run gets the Retrofit service of RestInterface in the
 * background; its result goes to onPostExecute(Context, Result) and anything it throws to
 * onException(Context, Exception), both on the main thread. A cancelled task gets
 * onCancelled(Context) instead.
 * <p>
 * The application context is kept, so a pending request does not hold on to an activity.
 */
public abstract class SimpleRequest<Params, Progress, Result, RestInterface>
        extends ApiAsyncTask<Params, Progress, Result> {

    private final Context mContext;
    private final Class<RestInterface> mRestInterface;
    /**
     * Set on the background thread when run throws, read in onPostExecute.
     */
    private volatile Exception mException = null;

    public SimpleRequest(Context context, Class<RestInterface> restInterface) {
        Context appContext = context.getApplicationContext();
        mContext = (appContext != null) ? appContext : context;
        mRestInterface = restInterface;
    }

    public abstract Result run(Context context, RestInterface restService, Params... params) throws Exception;

    public abstract void onPostExecute(Context context, Result result);

    public abstract void onException(Context context, Exception exception);

    /**
     * Does nothing unless overridden.
     */
    public void onCancelled(Context context) {
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            RestInterface restService = AndroidRetrofitRestAdapter.getService(mRestInterface);
            return run(mContext, restService, params);
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (mException != null) {
            onException(mContext, mException);
        } else {
            onPostExecute(mContext, result);
        }
    }

    @Override
    protected final void onCancelled() {
        onCancelled(mContext);
    }
}
