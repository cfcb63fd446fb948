/*
 * Sends a vote for one shop and applies the server's reply in two stages. Run writes the returned
 * shop to ShopsDAO or deletes it, then onPostExecute updates or removes it in the ShopProvider
 * cache and shows a toast for the outcome. Only an OK reply also posts a SingleShopNotifier on the
 * Ottobus bus.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.ResultCodes;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.SingleShopResult;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.CategoryDAO;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;

import java.lang.ref.WeakReference;
import java.util.Map;

public class VoteQuery extends DefaultQuery<Void, SingleShopResult> {


    private static final String QUERY_ID = "vote_query";

    private final Shop mShop;
    /**
     * Passed to the server unchanged, together with the shop's server id.
     */
    private final int mVote;
    /**
     * Held weakly so a pending vote does not keep the view alive; get() may return null.
     */
    private final WeakReference<View> mViewRef;

    public VoteQuery(Context context, Shop shop, int vote, View parentView) {
        super(context, QUERY_ID);
        this.mShop = shop;
        this.mVote = vote;
        this.mViewRef = new WeakReference<>(parentView);
    }

    @Override
    public SingleShopResult run(Context context, IRestInterface restService) throws Exception {
        final SingleShopResult requestResult = restService.voteOnShop(mShop.getServerId(), mVote);
        // The database changes only for OK and SHOP_REMOVED; any other code returns the reply
        // untouched.
        if (requestResult.getResultCode() == ResultCodes.OK) {
            Shop shop = requestResult.getShop();
            ShopsDAO.getInstance(context).updateOrInsertShop(shop, false);
        } else if (requestResult.getResultCode() == ResultCodes.SHOP_REMOVED) {
            Shop shop = requestResult.getShop();
            ShopsDAO.getInstance(context).deleteShop(shop);
        }

        return requestResult;
    }

    @Override
    public void onPostExecute(Context context, SingleShopResult requestResult) {
        if (requestResult.getResultCode() == ResultCodes.OK) {
            // Categories are reloaded from CategoryDAO into the cache before the updated shop is
            // applied.
            Map<String, Category> categories = CategoryDAO.getInstance(context).getCategories();
            ShopProvider.getInstance().setCategories(categories);
            Shop shop = requestResult.getShop();
            // The boolean from updateShop is not checked here, unlike in ShopPostQuery.
            ShopProvider.getInstance().updateShop(shop);
        } else if (requestResult.getResultCode() == ResultCodes.SHOP_REMOVED) {
            Shop shop = requestResult.getShop();
            ShopProvider.getInstance().removeShop(shop);
        }
        // The toast and notifier step is separate from the cache step; the notifier's false flag
        // marks the shop as not newly inserted.
        if (requestResult.getResultCode() == ResultCodes.OK) {
            Shop shop = requestResult.getShop();
            Util.toastLong(context, R.string.vote_done, mViewRef.get());
            SingleShopNotifier shopNotifier = new SingleShopNotifier(shop, false);
            Ottobus.getBus().post(shopNotifier);
        } else if (requestResult.getResultCode() == ResultCodes.SHOP_REMOVED) {
            Util.toastLong(context, R.string.shop_was_removed, mViewRef.get());
        } else if (requestResult.getResultCode() == ResultCodes.USER_BANNED) {
            Util.toastLong(context, R.string.you_are_banned, mViewRef.get());
        } else {
            Util.toastLong(context, R.string.error_on_vote, mViewRef.get());
        }
    }

    @Override
    public void onException(Context context, Exception error) {
        // Exceptions use a plain Toast without the view.
        Toast.makeText(context, R.string.error_on_vote, Toast.LENGTH_LONG).show();
        Log.d("lantevio", "exception", error);
    }

}
