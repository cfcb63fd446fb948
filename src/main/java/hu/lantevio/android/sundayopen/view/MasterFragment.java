package hu.lantevio.android.sundayopen.view;

import hu.lantevio.android.sundayopen.restapi.beans.Shop;

public interface MasterFragment {

    /**
     * Records whether a shop dialog was opened from the map or from the list.
     */
    public enum DialogSource {MAP, LIST}

    /**
     * Pans the map to the given shop.
     */
    void panToShopOnMap(Shop shop);

    void displayDialog(Shop shop, DialogSource dialogSource);

    void fragmentContentTouched();
}
