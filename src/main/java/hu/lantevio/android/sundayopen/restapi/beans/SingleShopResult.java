/*
 * Gson-mapped server reply for one shop operation: a result_code checked against ResultCodes, and
 * the shop the server returned.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import com.google.gson.annotations.SerializedName;

public class SingleShopResult {

    @SerializedName("result_code")
    private int resultCode;

    @SerializedName("shop")
    private Shop shop;

    public int getResultCode() {
        return resultCode;
    }

    public Shop getShop() {
        return shop;
    }
}
