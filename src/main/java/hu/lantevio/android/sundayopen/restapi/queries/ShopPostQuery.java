/*
 * Sends a new or edited shop to the server and mirrors the reply twice: in ShopsDAO on the
 * background thread, then in the ShopProvider cache on the main thread. It then tells the user the
 * outcome. Run records in mAction which cache change applies and onPostExecute reads it; an
 * unknown outcome leaves it null, so the cache is not touched. Listeners learn the result through
 * a SingleShopNotifier on the Ottobus bus or, for the failing result codes, a SHOP_QUERY_DONE
 * local broadcast.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.ResultCodes;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.SingleShopResult;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.Ottobus;

public class ShopPostQuery extends DefaultQuery<Void, SingleShopResult> {

    private static final String QUERY_ID = "shop_post_query";
    /**
     * Local broadcast action sent when the query ends without a shop notifier: outside-area,
     * banned, other errors and exceptions.
     */
    public static final String SHOP_QUERY_DONE = "shop_query_done";
    /**
     * Written in run and read in onPostExecute; null unless the reply was OK or SHOP_REMOVED.
     */
    private Action mAction = null;

    private enum Action {
        INSERT, UPDATE, REMOVE
    }

    private final Shop shop;


    public ShopPostQuery(Context context, Shop shop) {
        super(context, QUERY_ID);
        this.shop = shop;
    }

    @Override
    public SingleShopResult run(Context context, IRestInterface restService) throws Exception {

        // A server id of -1 marks a shop the server has not stored yet, so it is inserted instead
        // of updated.
        final boolean inserting = shop.getServerId() == -1;
        SingleShopResult requestResult;

        if (inserting) {
            requestResult = restService.insertShop(shop);
        } else {
            requestResult = restService.updateShop(shop.getServerId(), shop);
        }

        if (requestResult.getResultCode() == ResultCodes.OK) {
            Shop shopResult = requestResult.getShop();
            // The server's returned copy is stored, not the one that was sent, and false is passed
            // as the second argument.
            ShopsDAO.getInstance(context).updateOrInsertShop(shopResult, false);
            if (inserting) {
                mAction = Action.INSERT;
            } else {
                mAction = Action.UPDATE;
            }
        } else if (requestResult.getResultCode() == ResultCodes.SHOP_REMOVED) {
            // On SHOP_REMOVED the returned shop is deleted locally, and the cache change becomes a
            // removal.
            ShopsDAO.getInstance(context).deleteShop(requestResult.getShop());
            mAction = Action.REMOVE;
        }

        return requestResult;
    }

    @Override
    public void onPostExecute(Context context, SingleShopResult requestResult) {
        if (mAction != null) { // if action was successful, let's change only the cached data
            Shop shopResult = requestResult.getShop();
            switch (mAction) {
                case INSERT:
                    // An insert must not find the shop already cached, and an update must find it.
                    // Either mismatch throws a RuntimeException on the main thread.
                    boolean added = ShopProvider.getInstance().addNewShop(shopResult);
                    if (!added) {
                        throw new RuntimeException("New shop already existed -> " + shopResult);
                    }
                    break;
                case UPDATE:
                    boolean updated = ShopProvider.getInstance().updateShop(shopResult);
                    if (!updated) {
                        throw new RuntimeException("Shop not found to update -> " + shopResult);
                    }
                    break;
                case REMOVE:
                    ShopProvider.getInstance().removeShop(requestResult.getShop());
                    break;
            }
        }
        notifyUser(context, requestResult);
    }

    private void notifyUser(Context context, SingleShopResult requestResult) {
        if (requestResult != null && requestResult.getResultCode() == ResultCodes.OK) {
            // The flag tells subscribers whether the shop was newly inserted; a removal posts a
            // notifier with no shop.
            SingleShopNotifier shopNotifier = new SingleShopNotifier(requestResult.getShop(), mAction == Action.INSERT);
            Ottobus.getBus().post(shopNotifier);
        } else if (requestResult != null && requestResult.getResultCode() == ResultCodes.SHOP_REMOVED) {
            Toast.makeText(context, R.string.shop_was_removed, Toast.LENGTH_LONG).show();
            SingleShopNotifier shopNotifier = new SingleShopNotifier(null, false);
            Ottobus.getBus().post(shopNotifier);
        } else if (requestResult != null && requestResult.getResultCode() == ResultCodes.SHOP_OUTSIDE_OF_HUNGARY) {
            Toast.makeText(context, R.string.marker_is_outside_of_hungary, Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SHOP_QUERY_DONE));
        } else if (requestResult != null && requestResult.getResultCode() == ResultCodes.USER_BANNED) {
            Toast.makeText(context, R.string.you_are_banned, Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SHOP_QUERY_DONE));
        } else {
            Toast.makeText(context, R.string.insert_error, Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SHOP_QUERY_DONE));
        }
    }

    @Override
    public void onException(Context context, Exception error) {
        Log.d("lantevio", "", error);
        Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SHOP_QUERY_DONE));
    }

}
