/*
 * Keeps one in-memory set of shops and categories, merges every ShopsResult posted on the Otto bus
 * into it, and publishes database and memory states through StateProvider. init must run before
 * getInstance: it builds the single instance, which records whether the shop table has rows and
 * marks memory EMPTY, then registers it on the bus. loadShopsByLatLngBounds starts a Loader that
 * reads the shops inside the bounds from ShopsDAO and posts them as a LOCAL result. It then starts
 * a full read, and that read asks the server for a refresh when the device is online. Each change
 * to the shop list hands the whole merged list to ShopFilter again.
 */
package hu.lantevio.android.sundayopen.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.restservice.restapi.ApiAsyncTask;
import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.restapi.queries.ShopListRefreshQuery;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.stateprovider.payloads.PercentPayload;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;

import java.util.Map;

public class ShopProvider {

    /**
     * Key under which Loader publishes TaskState.RUNNING with a PercentPayload while a full read
     * reports progress.
     */
    public static final String LOADER_TASK_KEY = "shop_loader_task";
    public static final String DB_STATE_KEY = DBState.class.getName();
    public static final String MEMORY_STATE_KEY = MemoryState.class.getName();

    /**
     * HAS_SHOP_IN_DB or NO_SHOP_IN_DB is chosen once in the constructor; after that only
     * setHasDBdata writes this key, and it always writes HAS_SHOP_IN_DB.
     */
    public enum DBState implements StateProvider.State {
        HAS_SHOP_IN_DB, NO_SHOP_IN_DB
    }

    /**
     * The flag is true for LOADING_FULL and LOADED and false for EMPTY and LOADING_FRAME;
     * hasShopInMemory reads it.
     */
    public enum MemoryState implements StateProvider.State {
        EMPTY(false),
        LOADING_FRAME(false),
        LOADING_FULL(true),
        LOADED(true);

        private final boolean hasDataInMemory;

        MemoryState(boolean hasDataInMemory) {
            this.hasDataInMemory = hasDataInMemory;
        }
    }

    private static ShopProvider INSTANCE = null;

    private final Context mContext;
    /**
     * The merged store; it is created here and never reassigned, so the null check in
     * getCategories always passes.
     */
    private ShopsResult mShopsResult = new ShopsResult();
    /**
     * Latest notifier from the bus that carried a shop; getSingleShopNotif hands it out once and
     * clears it.
     */
    private SingleShopNotifier mSingleShopNotifier;

    private ShopProvider(Context context) {
        mContext = context;
        // hasShopsInDB runs a count query on the thread that calls init.
        StateProvider.putState(DB_STATE_KEY, hasShopsInDB() ? DBState.HAS_SHOP_IN_DB : DBState.NO_SHOP_IN_DB, null);
        StateProvider.putState(MEMORY_STATE_KEY, MemoryState.EMPTY, null);
    }

    private void initBus() {
        Ottobus.getBus().register(this);
    }

    /**
     * The null check under the class lock means repeated calls keep the first context and register
     * on the bus only once.
     */
    public static synchronized void init(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new ShopProvider(context);
            INSTANCE.initBus();
        }
    }

    /**
     * Throws RuntimeException until init has run.
     */
    public static synchronized ShopProvider getInstance() {
        if(INSTANCE != null) {
            return INSTANCE;
        }
        throw new RuntimeException("Call init function first.");
    }

    /**
     * A notifier that is null or has no shop clears the stored one, so posting an empty notifier
     * acts as a reset.
     */
    @Subscribe
    public void getOttoSingleShop(SingleShopNotifier shopNotifier) {
        if(shopNotifier != null && shopNotifier.shop != null) {
            mSingleShopNotifier = shopNotifier;
        }
        else {
            mSingleShopNotifier = null;
        }
    }

    /**
     * Non-null categories replace the stored ones. LOCAL shops are passed to addShop without a
     * containment check. Any other source is merged by server id. Example: a good shop 7 that is
     * already held is replaced, a good shop 8 that is new is added, and a shop 9 that is not good
     * is removed if held and ignored if not.
     */
    @Subscribe
    public synchronized void getOttoShopsResult(ShopsResult shopsResult) {
        if(shopsResult != null) {
            ShopsResult.Source source = shopsResult.getSource();
            if(shopsResult.getCategories() != null) {
                mShopsResult.setCategories(shopsResult.getCategories());
            }
            if(shopsResult.getShopsList() != null) {
                if(source == ShopsResult.Source.LOCAL) {
                    for(Shop s : shopsResult.getShopsList()) {
                        mShopsResult.addShop(s);
                    }
                }
                else {
                    for(Shop s : shopsResult.getShopsList()) {
                        boolean existsLocal = mShopsResult.containsShop(s.getServerId());
                        if (s.isGood()) {
                            if (existsLocal) {
                                mShopsResult.replaceShop(s);
                            } else {
                                mShopsResult.addShop(s);
                            }
                        } else if (existsLocal) {
                            mShopsResult.removeShop(s);
                        }
                    }
                }
            }
            // ShopFilter gets the whole merged list, and only when the posted list has at least
            // one shop.
            if(shopsResult.getShopsList() != null && !shopsResult.getShopsList().isEmpty()) {
                initialize();
            }
            // The memory state is taken from the posted result even when its shop list is null or
            // empty; this is how the LOADED mark from a full read arrives.
            StateProvider.putState(MEMORY_STATE_KEY, shopsResult.getMemoryState(), null);
        }
    }

    /**
     * Unlike a bus update, this sends a local broadcast with the categories_changed action so
     * registered receivers can react.
     */
    public synchronized void setCategories(Map<String, Category> categories) {
        mShopsResult.setCategories(categories);
        Intent notifyIntent = new Intent("hu.lantevio.android.sundayopen.categories_changed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(notifyIntent);
    }

    /**
     * Returns at once because the read runs as an async task; null bounds skips the bounded read
     * and goes straight to a full one.
     */
    public void loadShopsByLatLngBounds(LatLngBounds bounds) {
        new Loader(bounds).exec();
    }

    /**
     * Returns false and changes nothing when a shop with the same server id is already held.
     */
    public synchronized boolean addNewShop(Shop shop) {
        boolean result;
        if(!mShopsResult.containsShop(shop.getServerId())) {
            mShopsResult.addShop(shop);
            initialize();
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Returns false when no shop with this server id is held; no add happens in that case.
     */
    public synchronized boolean updateShop(Shop shop) {
        boolean result;
        if(mShopsResult.containsShop(shop.getServerId())) {
            mShopsResult.replaceShop(shop);
            initialize();
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Returns false when no shop with this server id is held.
     */
    public synchronized boolean removeShop(Shop shop) {
        boolean result;
        if(mShopsResult.containsShop(shop.getServerId())) {
            mShopsResult.removeShop(shop);
            initialize();
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Reads without clearing and without taking the lock.
     */
    public SingleShopNotifier getSingleShopNotifNotRemove() {
        return mSingleShopNotifier;
    }

    /**
     * The finally block runs after the return value is captured, so the caller gets the notifier
     * and later calls get null until the bus delivers another one.
     */
    synchronized public SingleShopNotifier getSingleShopNotif() {
        try {
            return mSingleShopNotifier;
        }
        finally {
            this.mSingleShopNotifier = null;
        }
    }

    @Nullable
    synchronized public Map<String, Category> getCategories() {
        return mShopsResult != null ? mShopsResult.getCategories() : null;
    }

    /**
     * Each caller of this method is synchronized, so the list is copied while the instance lock is
     * held.
     */
    private void initialize() {
        Shop[] collectionForFilter = mShopsResult.getShopsList().toArray(new Shop[mShopsResult.getShopsList().size()]);
        ShopFilter.getInstance().tryReinitShopDescriptor(mContext, collectionForFilter);
    }

    private boolean hasShopsInDB() {
        return ShopsDAO.getInstance(mContext).getShopsCount() != 0;
    }

    @Nullable
    public StateProvider.State getDBState() {
        return StateProvider.getState(DB_STATE_KEY);
    }

    /**
     * Nothing shown sets NO_SHOP_IN_DB after construction.
     */
    public void setHasDBdata() {
        StateProvider.putState(DB_STATE_KEY, DBState.HAS_SHOP_IN_DB, null);
    }

    @Nullable
    public MemoryState getMemoryState() {
        // The cast requires that only MemoryState values are stored under MEMORY_STATE_KEY.
        return (MemoryState) StateProvider.getState(MEMORY_STATE_KEY);
    }

    /**
     * A missing state counts as no data in memory.
     */
    public boolean hasShopInMemory() {
        MemoryState state = getMemoryState();
        return state != null && state.hasDataInMemory;
    }

    /**
     * A bounded Loader reads one map frame and then chains a full Loader. A full Loader reports
     * progress and, when online, ends with a server refresh query.
     */
    private class Loader extends ApiAsyncTask<Void, Integer, ShopsResult> implements Task {

        private final LatLngBounds mBounds;
        private final OnProgressChangeListener mProgressListener;
        private final boolean mFullLoad;

        public Loader(LatLngBounds bounds) {
            mBounds = bounds;
            // Null bounds selects the full read; the no-argument constructor relies on this.
            mFullLoad = bounds == null;
            // Progress callbacks from the DAO are forwarded to publishProgress so that they reach
            // onProgressUpdate.
            mProgressListener = new OnProgressChangeListener() {
                @Override
                public void onProgress(int progress) {
                    publishProgress(progress);
                }
            };
        }

        public Loader() {
            this(null);
        }

        @Override
        protected void onPreExecute() {
            // The state is set before the background read starts, so observers see loading at
            // once.
            if(!mFullLoad) {
                StateProvider.putState(MEMORY_STATE_KEY, MemoryState.LOADING_FRAME, null);
            }
            else {
                StateProvider.putState(MEMORY_STATE_KEY, MemoryState.LOADING_FULL, null);
            }
        }

        @Override
        protected ShopsResult doInBackground(Void... params) {
            // Only the full read gets the progress listener, so a bounded read publishes no
            // progress.
            return mFullLoad ?
                    ShopsDAO.getInstance(mContext).readUpDatabase(mProgressListener) : ShopsDAO.getInstance(mContext).readUpDatabaseByBounds(mBounds);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used, as a percent.
            int currentPercent = values[0];
            StateProvider.putState(LOADER_TASK_KEY, TaskState.RUNNING, new PercentPayload(currentPercent, true));
        }

        @Override
        protected void onPostExecute(ShopsResult result) {
            // Only a full read is marked LOADED; a bounded result keeps whatever memory state
            // ShopsDAO gave it.
            if(mFullLoad) {
                result.setMemoryState(MemoryState.LOADED);
            }
            // LOCAL makes getOttoShopsResult add these shops directly, without the replace or
            // remove checks used for server results.
            result.setSource(ShopsResult.Source.LOCAL);
            Ottobus.getBus().post(result);
            // A bounded read always chains one full read. The full read does not chain again, so
            // one call to loadShopsByLatLngBounds causes exactly two database reads.
            if(!mFullLoad) {
                new Loader().exec();
            }
            else {
                // The server refresh runs only after a full read, and only when Util reports a
                // connection.
                if(Util.isConnected(mContext)) {
                    new ShopListRefreshQuery(mContext, false).exec();
                }
            }
        }
    }
}
