/*
 * Holds a shop list reply, filled by Gson from the shops and update_count keys, plus categories
 * and a source and memory state that callers set. A lazily built map from server id to list
 * position lets add, remove, replace and contains work by server id. The changing methods are
 * synchronized and keep that map matching the list.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import com.google.gson.annotations.SerializedName;

import hu.lantevio.android.sundayopen.service.ShopProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopsResult {

    @SerializedName("shops")
    private List<Shop> shopsList = new ArrayList<>();

    @SerializedName("update_count")
    private int updateCount;

    private Source mSource;

    private ShopProvider.MemoryState memoryState;

    private Map<String, Category> categories;

    /**
     * Server id to list position. A duplicate server id would leave only the last position here.
     * Null until first use, so a list set by setShopList or by deserialization is indexed too.
     */
    private transient HashMap<Integer, Integer> mServerIdShopIndex;

    public List<Shop> getShopsList() {
        return shopsList;
    }

    public void setShopList(List<Shop> shopList) {
        shopsList = shopList;
        mServerIdShopIndex = null;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public Source getSource() {
        return mSource;
    }

    public void setSource(Source source) {
        this.mSource = source;
    }

    public void setMemoryState(ShopProvider.MemoryState memoryState) {
        this.memoryState = memoryState;
    }

    public ShopProvider.MemoryState getMemoryState() {
        return memoryState;
    }

    /**
     * Appends only when no shop with the same server id is indexed, and records the new shop at
     * the last index: in a list of 3 it maps to 2. For a duplicate it returns false and leaves the
     * list unchanged.
     */
    public synchronized boolean addShop(Shop newShop) {
        /* This only adds shop if it does not exist already.
        * Only modifies the shops Array object. */
        if (!containsShop(newShop.getServerId())) {
            shopsList.add(newShop);
            serverIdShopIndex().put(newShop.getServerId(), shopsList.size() - 1);
            return true;
        } else {
            return false;
        }
    }

    public synchronized void removeShop(Shop shop) {
        // The shop's server id must already be indexed, because unboxing a missing position fails.
        // Removing shifts every later shop down one place, so the whole index is rebuilt instead
        // of patched: with ids [7,9,4], removing 9 leaves 4 at position 1.
        int index = serverIdShopIndex().get(shop.getServerId());
        shopsList.remove(index);
        rebuildServerShopIndex();
    }

    private synchronized HashMap<Integer, Integer> serverIdShopIndex() {
        // Built on first use, after setShopList has cleared it, or for a list Gson filled without
        // ever setting it.
        if (mServerIdShopIndex == null) {
            rebuildServerShopIndex();
        }
        return mServerIdShopIndex;
    }

    /**
     * Walks the list in order, so a later duplicate of a server id overwrites the earlier
     * position.
     */
    private void rebuildServerShopIndex() {
        mServerIdShopIndex = new HashMap<>();
        int i = 0;
        for (Shop s : shopsList) {
            mServerIdShopIndex.put(s.getServerId(), i++);
        }
    }

    private synchronized void setShop(int index, Shop shop) {
        // Replacing in place keeps every other position valid, so only this entry is updated.
        shopsList.set(index, shop);
        serverIdShopIndex().put(shop.getServerId(), index);

    }

    public synchronized void replaceShop(Shop shop) {
        // The shop's server id must already be indexed; the new object takes the old one's
        // position.
        setShop(serverIdShopIndex().get(shop.getServerId()), shop);
    }

    /**
     * Not synchronized itself, but the index lookup it makes is.
     */
    public boolean containsShop(int shopServerId) {
        return serverIdShopIndex().containsKey(shopServerId);
    }

    public Map<String, Category> getCategories() {
        return categories;
    }

    public void setCategories(Map<String, Category> categories) {
        this.categories = categories;
    }

    @Override
    public String toString() {
        return "ShopsResult{" +
                "shopsList=" + shopsList +
                ", categories=" + categories +
                '}';
    }

    /**
     * REMOTE is set on the result of a finished shop list refresh.
     */
    public static enum Source {
        LOCAL, REMOTE;
    }
}
