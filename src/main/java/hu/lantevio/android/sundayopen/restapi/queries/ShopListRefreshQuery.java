/*
 * Downloads shop changes from the server page by page, writes each page into ShopsDAO and reports
 * progress through StateProvider under its query id. The background run gathers every downloaded
 * shop and the first categories map into one ShopsResult, which onPostExecute marks as remote and
 * loaded and posts on the Ottobus bus. A manual refresh then toasts and broadcasts success, while
 * an automatic one starts InfoMsgQuery; both end handlers reset the state to IDLE.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.IDaoInsertListener;
import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.stateprovider.payloads.ShopTaskPayload;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShopListRefreshQuery extends DefaultQuery<ShopListRefreshQuery.ProgPublish, ShopsResult> {

    public static final String QUERY_ID = "shoplist_refresh_query";
    /**
     * True when the user asked for the refresh; it chooses between a toast plus a broadcast and a
     * silent follow-up info query.
     */
    private final boolean mManualRefresh;

    /**
     * Taken from the first page's update count; -1 means no page has arrived yet.
     */
    private int mTotalToUpdate = -1;
    private int mInsertCount = 0;
    /**
     * Last published percent, so progress only moves forward and repeats are not published.
     */
    private int mPrevPercent = -1;

    public ShopListRefreshQuery(Context context, boolean manualRefresh) {
        super(context, QUERY_ID);
        this.mManualRefresh = manualRefresh;
    }

    @Override
    protected void onPreExecute() {
        // Cancels this new instance if the same query id is still recorded as RUNNING. In this
        // class onProgressUpdate writes RUNNING, and only onPostExecute or onException set it back
        // to IDLE.
        StateProvider.State state = StateProvider.getState(getQueryId());
        if (state != null && state == TaskState.RUNNING) {
            cancel(true);
        }
    }

    @Override
    public ShopsResult run(Context context, IRestInterface restService) throws Exception {
        List<Shop> allShops = null;

        int currentUpdateCount;
        int currentShopCount;
        ShopsResult finalShopResult = new ShopsResult();

        // Loops until a page's size equals the update count the server reported with it, a page
        // comes back empty, or the reply is missing.
        do {
            publishProgress(new ProgPublish(mPrevPercent, true));
            // Re-read on each pass, after updateShops has stored the previous page, so each
            // request is built from the data stored so far.
            String latestMod = ShopsDAO.getInstance(context).getLatestShopMod();
            final ShopsResult shopResult = restService.getShops(Locale.getDefault().getLanguage(), latestMod, "");
            // A missing reply or list stops the loop; on the first pass this leaves the result
            // with a null shop list.
            if (shopResult == null || shopResult.getShopsList() == null) {
                break;
            }
            boolean hasNewShops = !shopResult.getShopsList().isEmpty();
            currentUpdateCount = shopResult.getUpdateCount();
            currentShopCount = shopResult.getShopsList().size();

            if (finalShopResult.getCategories() == null) {
                finalShopResult.setCategories(shopResult.getCategories());
            }

            if (mTotalToUpdate == -1) { // only once in a refresh cycle
                mTotalToUpdate = currentUpdateCount;
            }

            if (!hasNewShops) { //happens only when you try to refresh shop list when it is up to date
                break;
            }

            // The first page's list is kept, and later pages are appended to it.
            if (allShops == null) {
                allShops = shopResult.getShopsList();
            } else {
                allShops.addAll(shopResult.getShopsList());
            }

            ShopsDAO.getInstance(context).updateShops(shopResult,
                    new IDaoInsertListener() {
                        @Override
                        public void onInsert() {
                            mInsertCount++;
                            // Example: with 200 shops to update, the 40th insert gives 40 * 500 /
                            // 200 = 100. The float factor keeps the division from truncating to an
                            // integer first.
                            int percent = (int) (mInsertCount * 500f / mTotalToUpdate);
                            if (percent > mPrevPercent) {
                                publishProgress(new ProgPublish(percent, false));
                                mPrevPercent = percent;
                            }
                        }
                    });
        } while (currentShopCount != currentUpdateCount);

        finalShopResult.setShopList(allShops);
        // Recorded even when the loop stopped early on a missing reply.
        Util.setLastRefresh(context, new Date());
        return finalShopResult;
    }

    @Override
    public void onProgressUpdate(ProgPublish... progress) {
        // Only the first value is used; a total that is not yet known is reported as 0.
        StateProvider.putState(getQueryId(), TaskState.RUNNING, new ShopTaskPayload(progress[0].percentage, progress[0].downloading, mInsertCount, mTotalToUpdate != -1 ? mTotalToUpdate : 0));
    }

    @Override
    public void onCancelled(Context context) {
        Log.d("lantevio", "IT IS CANCELLED");
    }

    @Override
    public void onPostExecute(Context context, ShopsResult shopsResult) {
        if (shopsResult != null) {
            ShopProvider.getInstance().setHasDBdata();
            shopsResult.setSource(ShopsResult.Source.REMOTE);
            shopsResult.setMemoryState(ShopProvider.MemoryState.LOADED);
            Ottobus.getBus().post(shopsResult);
        }

        if (mManualRefresh) {
            Toast.makeText(context, R.string.shops_refreshed, Toast.LENGTH_SHORT).show();

            Intent i = new Intent("hu.lantevio.android.sundayopen.manual_refresh_success");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        } else {
            new InfoMsgQuery(context).exec();
        }
        StateProvider.putState(getQueryId(), TaskState.IDLE, null);
    }

    @Override
    public void onException(Context context, Exception error) {
        Intent i = new Intent("hu.lantevio.android.sundayopen.refresh_failed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        if (mManualRefresh) {
            Toast.makeText(context, R.string.refresh_failed, Toast.LENGTH_SHORT).show();
        }
        Log.d("lantevio", "exception", error);
        StateProvider.putState(getQueryId(), TaskState.IDLE, null);
    }

    public static class ProgPublish {
        private final int percentage;
        private final boolean downloading;

        public ProgPublish(int percentage, boolean downloading) {
            this.percentage = percentage;
            this.downloading = downloading;
        }
    }

}
