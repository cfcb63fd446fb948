/*
 * Filters the shop list on a background task by category, open-now status, distance range and
 * search words, and publishes the result through StateProvider under FILTER_RESOURCE and the
 * progress under FILTER_TASK. One instance, obtained through getInstance, holds the full shop
 * array and the last query. The runNewFilter overloads and tryReinitShopDescriptor either start a
 * FilterRunner at once or, while one is running, store the pending request on it and cancel it, so
 * that its onCancelled starts the next run. Each run gives every shop its distance from the
 * current best location and sorts the shared array by distance in place. It then binary-searches
 * for the in-range prefix and fills a fresh ShopFilterResource with each matching shop, posting
 * found shops and throttled percent updates only for text searches.
 */
package hu.lantevio.android.sundayopen.service;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.restservice.restapi.ApiAsyncTask;
import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.stateprovider.StateObject;
import hu.lantevio.android.sundayopen.stateprovider.StatePayloadChange;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.stateprovider.payloads.PercentPayload;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ShopFilter {

    public static final String FILTER_RESOURCE = "shop_filter_resource";
    public static final String FILTER_TASK = "shop_filter_task";

    public enum FilterState implements StateProvider.State {
        EMPTY, COLLECTING, COLLECTED
    }

    /**
     * Created on the first getInstance call; the private constructor keeps other code from making
     * more.
     */
    private static ShopFilter INSTANCE = null;
    /**
     * The task started last; its RUNNING status decides whether a request is queued on it and the
     * task cancelled, or a run starts directly.
     */
    private FilterRunner mCurrentFilter = null;
    /**
     * The full shop list, which every run gives distances and sorts in place; while it is null,
     * startNewFilter starts nothing.
     */
    private Shop[] mAllShops;
    /**
     * Reused by the overloads that take no search string, and by a restart after a new shop list.
     */
    private String mPrevSearchQuery = null;
    private final ShopComparator mShopComparator = new ShopComparator();


    private ShopFilter() {
    }

    public static ShopFilter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ShopFilter();
        }
        return INSTANCE;
    }


    /**
     * A running task keeps the new list and is cancelled, and its onCancelled installs the list
     * and restarts with the last query; otherwise the list is installed and a run starts now.
     */
    protected synchronized void tryReinitShopDescriptor(Context context, Shop[] shopList) {
        if (mCurrentFilter != null && mCurrentFilter.getStatus() == AsyncTask.Status.RUNNING) {
            mCurrentFilter.setReinitRequest(true, shopList);
            mCurrentFilter.cancel(true);
        } else {
            reinitShopDescriptor(shopList);
            runNewFilter(context);
        }
    }

    private synchronized void reinitShopDescriptor(Shop[] shopList) {
        mAllShops = shopList;
    }


    public synchronized void runNewFilter(Context context) {
        runNewFilter(context, mPrevSearchQuery);
    }

    public synchronized void runNewFilter(Context context, boolean relocationSort) {
        runNewFilter(context, mPrevSearchQuery, relocationSort);
    }

    public synchronized void runNewFilter(Context context, String searchString) {
        runNewFilter(context, searchString, false);
    }

    public synchronized void runNewFilter(Context context, String searchString, boolean relocationSort) {

        // Stored before the check, so later calls without a search string reuse it even when this
        // request is only queued.
        mPrevSearchQuery = searchString;
        if (mCurrentFilter != null && mCurrentFilter.getStatus() == AsyncTask.Status.RUNNING) {
            // A newer request replaces any request already queued on the running task, so only the
            // latest one runs after the cancel.
            mCurrentFilter.setSearchRequest(new SearchRequest(searchString, relocationSort));
            mCurrentFilter.cancel(true);
        } else {
            startNewFilter(context, searchString, relocationSort);
        }
    }

    @Nullable
    public ShopFilterResource getCurrentFilterResource() {
        StateObject stateObject = getFilterResourceStateObject();
        return stateObject != null ? (ShopFilterResource)stateObject.getPayload() : null;
    }

    @Nullable
    public StateObject getFilterResourceStateObject() {
        return StateProvider.getStateObject(FILTER_RESOURCE);
    }

    @Nullable
    public StateProvider.State getFilterResourceState() {
        return StateProvider.getState(FILTER_RESOURCE);
    }

    public boolean isCollecting() {
        StateProvider.State state = StateProvider.getState(FILTER_RESOURCE);
        return state != null && state == FilterState.COLLECTING;
    }

    public boolean isCollected() {
        StateProvider.State state = StateProvider.getState(FILTER_RESOURCE);
        return state != null && state == FilterState.COLLECTED;
    }


    /**
     * Called with the lock held, either directly or from onCancelled.
     */
    private synchronized void startNewFilter(
            Context context, String searchString, boolean relocationSort
    ) {

        LatLng myLocation = LocationService.getInstance().getCurrentBestLocation();
        TreeSet<String> searchStrings = null;
        // Example: "  bread milk " is trimmed to "bread milk" and becomes {"bread", "milk"}; the
        // TreeSet drops repeated words, and a blank query leaves the set null, which makes a quick
        // search.
        if (searchString != null) {
            searchString = searchString.trim();
            if (searchString.length() != 0) {
                searchStrings = new TreeSet<String>(Arrays.asList(searchString.split(" ")));
            }
        }

        // With no shops loaded, no task starts and the published states stay as they were.
        if (mAllShops != null) {
            mCurrentFilter = new FilterRunner(context, myLocation, searchStrings, searchString, relocationSort);
            mCurrentFilter.exec();
        }
    }

    private static final class SearchRequest {
        private final String searchString;
        private final boolean isRelocation;

        public SearchRequest(String searchString, boolean isRelocation) {
            this.searchString = searchString;
            this.isRelocation = isRelocation;
        }
    }
    /**
     * Orders shops by ascending distance; getMaxIndexInRange relies on this order for its binary
     * search.
     */
    private static final class ShopComparator implements Comparator<Shop> {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            return lhs.getDistance() < rhs.getDistance() ? -1 :
                    (lhs.getDistance() > rhs.getDistance() ? 1 : 0);
        }
    }

    /**
     * Carries either a matched shop or a percent value; percentChange is true when the publish
     * interval has not yet passed since the last update sent with it false.
     */
    private static class Progress {
        public final int percent;
        public final boolean percentChange;
        public final Shop shop;

        private Progress(@IntRange(from = 0L, to = 100L) int percent, boolean percentChange, Shop shop) {
            this.percent = percent;
            this.percentChange = percentChange;
            this.shop = shop;
        }

        public Progress(int percent, boolean percentChange) {
            this(percent, percentChange, null);
        }

        public Progress(Shop shop) {
            this(0, false, shop);
        }
    }

    private class FilterRunner extends ApiAsyncTask<Void, Progress, Void> implements Task {

        private final Context mContext;
        private final LatLng mMyLocation;
        private final TreeSet<String> mSearchStrings;
        private final HashMap<Integer, Category> mCategories;
        private final boolean mHasTextSearch;
        private SearchRequest mSearchRequest = null;
        private boolean mReinitAfterStop = false;
        private Shop[] mReinitShops = null;
        private final ShopFilterResource mFilterResource;
        private final boolean mIsQuickSearch;
        private final Shop[] mPrevFilteredShops;
        private final int[] mRangeVals;
        private final int mRangeIndex;
        private final boolean mIsInfinityRange;
        private final boolean mOnlySortCurrent;

        /**
         * The last range value stands for an unlimited range, so with four values index 3 sets
         * mIsInfinityRange. A relocation with an unlimited range, or a query without words, is a
         * quick search. The shops of the currently published resource are copied here, before
         * onPreExecute replaces it.
         */
        private FilterRunner(Context context, LatLng myLocation, TreeSet<String> searchStrings, String originalSearchText, boolean relocationSort) {
            mRangeVals = Util.getRangeValues(context);
            mRangeIndex = FilterProvider.getInstance().getRangeIndex(context);
            mIsInfinityRange = mRangeIndex == mRangeVals.length - 1;

            mContext = context;
            mMyLocation = myLocation;
            mSearchStrings = searchStrings;
            mCategories = new HashMap<Integer, Category>();
            mHasTextSearch = mSearchStrings != null && !mSearchStrings.isEmpty();
            mOnlySortCurrent = relocationSort && mIsInfinityRange;
            mIsQuickSearch = !mHasTextSearch || mOnlySortCurrent;
            mFilterResource = new ShopFilterResource(mIsQuickSearch, originalSearchText);

            ShopFilterResource filterResource = getCurrentFilterResource();
            Collection<Shop> prevShops = null;
            if (filterResource != null) {
                prevShops = filterResource.getShopsCollectionClone().values();
            }

            mPrevFilteredShops = prevShops != null ? prevShops.toArray(new Shop[prevShops.size()]) : null;
        }

        @Override
        protected void onPreExecute() {
            // The new, empty resource is published as COLLECTING before the background work, so
            // readers see it fill as shops are put in.
            StateProvider.putState(FILTER_RESOURCE, FilterState.COLLECTING, mFilterResource);
            StateProvider.putState(FILTER_TASK, TaskState.RUNNING, new PercentPayload(0, false));
        }

        @Override
        protected Void doInBackground(Void... params) {

            Calendar c = Calendar.getInstance();
            // Minutes since midnight; 14:30 gives 870.
            int currentMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            // Shifts DAY_OF_WEEK so that Monday is 0 and Sunday is 6: Sunday is 1, and (1 + 5) % 7
            // = 6.
            int currentDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            boolean isAllFilter = FilterProvider.getInstance().isAllFilter(mContext);
            // The open-now filter applies only together with the all filter.
            boolean isNowOpenFilter = isAllFilter && FilterProvider.getInstance().isOpenedNowFilter(mContext);

            collectSelectedCategories(isAllFilter);

            // Sorting must come first, because the range search below is a binary search over
            // ascending distances.
            sortShopsIfNeeded(mAllShops);

            if (!isCancelled()) {

                int lastInRangeIndex = getLastIndexInRange(mAllShops), prevPercent = -1;
                // The shops up to and including lastInRangeIndex are in range; none when the
                // clamped index 0 points at a shop beyond the range.
                int inRangeCount = mAllShops != null && mAllShops.length > 0
                        && mAllShops[lastInRangeIndex].getDistance() <= mRangeVals[mRangeIndex] * 1000 ? lastInRangeIndex + 1 : 0;
                HashMap<Integer, Pair<String, String>> namesAddresses = null;

                // Names and addresses are loaded only for text searches, and only for the shops in
                // range.
                if (mHasTextSearch && inRangeCount > 0) {
                    Set<Integer> shopIdsToGet = new HashSet<Integer>();
                    for (int i = 0; i < inRangeCount; i++) {
                        shopIdsToGet.add(mAllShops[i].getServerId());
                    }
                    namesAddresses = ShopsDAO.getInstance(mContext).getNameAddressPair(shopIdsToGet);
                }

                // Minimum gap in milliseconds between percent updates sent with percentChange
                // false.
                long publishInterval = mContext.getResources().getInteger(R.integer.progress_publish_interval);
                long lastPublish = 0;
                for (int i = 0; i < inRangeCount && !isCancelled(); i++) {
                    // Only the in-range prefix is scanned; shops are put in distance order, which
                    // the resource's LinkedHashMap keeps.
                    if (isMatch(isNowOpenFilter, mAllShops[i], currentDay, currentMin, namesAddresses)) {
                        mFilterResource.putShop(mAllShops[i]);
                        if (mHasTextSearch) {
                            publishProgress(new Progress(mAllShops[i]));
                        }
                    }

                    if (mHasTextSearch) {    // progress is only published for text searches
                        // Example: i = 50 of 200 gives 25. The value never goes down, so each
                        // percent is sent at most once, and it tops out at 99 here; onPostExecute
                        // sends 100.
                        int currentPercent = (int) (100.0f * i / inRangeCount);
                        if (currentPercent > prevPercent) {
                            long now = System.currentTimeMillis();
                            // lastPublish starts at 0, so the first update is always sent with
                            // percentChange false.
                            if (lastPublish + publishInterval < now) {
                                publishProgress(new Progress(currentPercent, false));
                                lastPublish = now;
                            } else {
                                publishProgress(new Progress(currentPercent, true));
                            }
                            prevPercent = currentPercent;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            // Each publishProgress call in this task passes exactly one Progress.
            if (values != null && values.length == 1) {
                Progress prog = values[0];
                if (prog.shop != null) {
                    // new Shop found
                    Ottobus.getBus().post(new StatePayloadChange(FILTER_RESOURCE, prog.shop));
                } else {
                    // only percent progress modified
                    StateProvider.putState(FILTER_TASK, TaskState.RUNNING, new PercentPayload(prog.percent, prog.percentChange));
                }
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Marks the resource COLLECTED and the task IDLE at 100 percent.
            StateProvider.updateState(FILTER_RESOURCE, FilterState.COLLECTED);
            StateProvider.putState(FILTER_TASK, TaskState.IDLE, new PercentPayload(100, false));
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Runs under the same lock as runNewFilter and tryReinitShopDescriptor, which set the
            // pending requests read here. The partly filled resource is dropped as EMPTY with no
            // payload.
            synchronized (ShopFilter.this) {
                StateProvider.putState(FILTER_RESOURCE, FilterState.EMPTY, null);
                StateProvider.putState(FILTER_TASK, TaskState.IDLE, new PercentPayload(100, false));
                // A pending new shop list is taken first, so a pending search request then runs
                // over it.
                if (mReinitAfterStop && mReinitShops != null) {
                    reinitShopDescriptor(mReinitShops);
                }
                if (mSearchRequest != null) {
                    startNewFilter(mContext, mSearchRequest.searchString, mSearchRequest.isRelocation);
                } else if (mReinitAfterStop && mReinitShops != null) {
                    // A new list without a search request reruns the last query, without
                    // relocation sort.
                    startNewFilter(mContext, mPrevSearchQuery, false);
                }
            }
        }

        /**
         * Example: distances [100, 500, 900, 2000] with a 1 km range give key 1000; the search
         * misses and returns -4, abs gives 4, which is clamped to 3, and the loop steps back past
         * 2000 to index 2. If every shop is beyond the range, the result is 0, which the caller
         * checks. An empty array makes getMaxIndexInRange throw; the exception is logged and -1 is
         * clamped to 0.
         */
        private int getLastIndexInRange(Shop[] shops) {
            int inRangeIndex = shops.length - 1;

            try {
                int rangeInMeter = mRangeVals[mRangeIndex] * 1000;

                inRangeIndex = Math.abs(getMaxIndexInRange(rangeInMeter, shops));
                if (inRangeIndex != 0 && inRangeIndex >= shops.length) {
                    inRangeIndex = shops.length - 1;
                }
                // Walks back over shops past the range, which the clamped index or the abs of a
                // negative result can point at.
                while (inRangeIndex > 0 && shops[inRangeIndex].getDistance() > rangeInMeter) {
                    inRangeIndex--;
                }
            } catch (Exception e) {
                Log.d("sundayopen", "", e);
            }

            if (inRangeIndex < 0) {
                inRangeIndex = 0;
            } else if (inRangeIndex != 0 && inRangeIndex >= shops.length) {
                inRangeIndex = shops.length - 1;
            }
            return inRangeIndex;    // zero based index
        }

        /**
         * Returns an index whose distance equals the key, or -(insertion point + 1) when none
         * does; throws on a negative distance or a null or empty array.
         */
        private int getMaxIndexInRange(int distance, Shop[] shops) throws Exception {

            if (distance < 0) {
                throw new Exception("Distance is smaller than 0");
            } else if (shops == null) {
                throw new Exception("Shops array is null");
            } else if (shops.length == 0) {
                throw new Exception("Shops array has 0 elements");
            }

            // binary search: returns an index whose distance equals the key, otherwise -(insertion point + 1)
            int key = distance, mid, first = 0, last = shops.length - 1;

            while (first <= last) {
                mid = (first + last) >>> 1;
                if (shops[mid].getDistance() < key) {
                    first = mid + 1;
                } else if (shops[mid].getDistance() <= key) {
                    return mid;
                } else {
                    last = mid - 1;
                }
            }
            return -(first + 1);
        }

        /**
         * Called with the outer lock held, from runNewFilter.
         */
        private void setSearchRequest(SearchRequest searchRequest) {
            mSearchRequest = searchRequest;
        }

        /**
         * Called with the outer lock held, from tryReinitShopDescriptor.
         */
        private void setReinitRequest(boolean reinitAfterStop, Shop[] reinitShops) {
            mReinitAfterStop = reinitAfterStop;
            mReinitShops = reinitShops;
        }

        /**
         * Fills mCategories only with the all filter on and both category sources present;
         * otherwise the map stays empty, and isMatch then accepts every category.
         */
        private void collectSelectedCategories(boolean isAllFilter) {

            mCategories.clear();
            if (isAllFilter) {
                Map<String, Category> allCategories = ShopProvider.getInstance().getCategories();
                if (allCategories != null) {
                    HashSet<Integer> skipCategories = FilterProvider.getInstance().getSkipCategories(mContext);
                    if (skipCategories != null) {
                        for (Category c : allCategories.values()) {
                            if (!skipCategories.contains(c.getServerId())) {
                                mCategories.put(c.getServerId(), c);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Tests in order: category, open-now status, then search words; the first failing test
         * rejects the shop.
         */
        private boolean isMatch(boolean isNowOpenFilter, Shop shop, int currentDay, int currentMin, HashMap<Integer, Pair<String, String>> namesAddresses) {

            // category match?
            if (!mCategories.isEmpty() && !mCategories.containsKey(shop.getCategory().getServerId())) {
                return false;
            }

            // show now opened only
            if (isNowOpenFilter) {
                OpeningHour.State openStatus = OpeningHour.getOpenStatus(shop.getOpeningHours(), currentDay, currentMin);
                // Only CLOSED rejects a shop; every other state lets it through.
                if (openStatus == OpeningHour.State.CLOSED) {
                    return false;
                }
            }

            // text match?
            if (mSearchStrings != null && !mSearchStrings.isEmpty()) {
                String name = null, address = null;

                if (namesAddresses != null) {
                    Pair<String, String> nameAddress = namesAddresses.get(shop.getServerId());
                    if (nameAddress != null) {
                        name = nameAddress.first;
                        address = nameAddress.second;
                    }
                }
                String normName = Util.normalizeString(name);
                String normAddress = Util.normalizeString(address);

                // Every search word must appear in the normalized name or the normalized address;
                // a null value matches no word.
                for (String searchStr : mSearchStrings) {
                    if ((normName == null || !normName.contains(searchStr)) &&
                            (normAddress == null || !normAddress.contains(searchStr))) {
                        return false;
                    }
                }
            }
            return true;
        }

        private void sortShopsIfNeeded(Shop[] shopsToSort) {

            // distanceBetween writes the distance in meters to index 0, and the array has room for
            // the bearings it may also write.
            float[] distance = new float[3];
            if (shopsToSort != null) {
                for (int i = 0; i < shopsToSort.length; i++) {
                    Location.distanceBetween(mMyLocation.latitude, mMyLocation.longitude,
                            shopsToSort[i].getLat(), shopsToSort[i].getLng(), distance);
                    // Truncated to whole meters, matching the int range values times 1000.
                    shopsToSort[i].setDistance((int) distance[0]);
                }
                Arrays.sort(shopsToSort, mShopComparator);

            } else {
                Log.d("sundayopen", "ShopDescriptor is null!?");
            }
        }
    }
}
