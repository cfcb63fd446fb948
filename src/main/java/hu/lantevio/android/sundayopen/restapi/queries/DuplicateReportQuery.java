/*
 * Reports one shop to the server as a duplicate by its server id and shows a toast for the
 * outcome: sent, banned, or server error.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.ResultCodes;
import hu.lantevio.android.sundayopen.restapi.beans.DuplicateReportResult;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.util.Util;

import java.lang.ref.WeakReference;

public class DuplicateReportQuery extends DefaultQuery<Void, DuplicateReportResult> {

    private static final String QUERY_ID = "duplicate_report";
    /**
     * Held weakly so a pending report does not keep the view alive; get() may return null once the
     * view is gone.
     */
    private final WeakReference<View> mViewRef;

    private final Shop mShop;

    public DuplicateReportQuery(Context context, Shop shop, View parentView) {
        super(context, QUERY_ID);
        this.mShop = shop;
        this.mViewRef = new WeakReference<>(parentView);
    }

    @Override
    public DuplicateReportResult run(Context context, IRestInterface restService) throws Exception {
        // Only the shop's server id is sent, with an empty string as the second argument.
        return restService.reportDuplicate(mShop.getServerId(), "");
    }

    @Override
    public void onPostExecute(Context context, DuplicateReportResult requestResult) {
        // Any code other than OK or USER_BANNED falls through to the generic server error message.
        if (requestResult.getResultCode() == ResultCodes.OK) {
            Util.toastLong(context, R.string.duplicate_report_sent, mViewRef.get());
        } else if (requestResult.getResultCode() == ResultCodes.USER_BANNED) {
            Util.toastLong(context, R.string.you_are_banned, mViewRef.get());
        } else {
            Util.toastLong(context, R.string.server_error, mViewRef.get());
        }
    }

    @Override
    public void onException(Context context, Exception error) {
        // Network or parsing failures use a plain Toast instead of Util.toastLong with the view.
        Toast.makeText(context, R.string.error_on_report, Toast.LENGTH_LONG).show();
        Log.d("lantevio", "exception", error);
    }
}
