/*
 * Holds the shops one filter run has matched, keyed by server id in insertion order, together with
 * whether the run was a quick search and its original search text. The background task writes
 * through putShop while readers take copies, and both sides synchronize on the instance.
 */
package hu.lantevio.android.sundayopen.service;

import hu.lantevio.android.sundayopen.restapi.beans.Shop;

import java.util.LinkedHashMap;

public final class ShopFilterResource {

    public final boolean isQuickSearch;
    private final LinkedHashMap<Integer, Shop> shops = new LinkedHashMap<Integer, Shop>();
    public final String originalSearchText;

    public ShopFilterResource(boolean isQuickSearch, String searchText) {
        this.isQuickSearch = isQuickSearch;
        this.originalSearchText = searchText;
    }

    /**
     * Returns true when a shop with this id was already present; the new one replaces it in its
     * old position.
     */
    protected synchronized boolean putShop(Shop shop) {
        return shops.put(shop.getServerId(), shop) != null;
    }

    public synchronized int getSize() {
        return shops.size();
    }

    @SuppressWarnings("unchecked")
    public synchronized LinkedHashMap<Integer, Shop> getShopsCollectionClone() {
        // A shallow copy that callers can iterate without holding the lock; the Shop objects
        // themselves are shared.
        return (LinkedHashMap<Integer, Shop>)shops.clone();
    }

    public synchronized String getOriginalSearchText() {
        return originalSearchText;
    }

    @Override
    public String toString() {
        return "ShopFilterResource{" +
                "shopsSize=" + shops.size() +
                ", isQuickSearch=" + isQuickSearch +
                '}';
    }
}
