/*
 * Base for background tasks that are started through exec, which runs them on the shared thread
 * pool where the platform allows it and reports whether the executor accepted the task.
 */
package hu.lantevio.android.restservice.restapi;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

public abstract class ApiAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * ApiAsyncTask is must use this function instead of execute/executeOnExecutor
     *
     * @return If execute successfully with true, else with false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final boolean exec(final Params... params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, plain execute runs tasks one after another on a single
                // thread, while this pool lets them run in parallel.
                executeOnExecutor(THREAD_POOL_EXECUTOR, params);
            }
            else {
                execute(params);
            }
        }
        catch (final RejectedExecutionException e) {
            Log.d("retrofit-wrapper", "thread pool is full :(", e);
            return false;
        }

        return true;
    }

}
