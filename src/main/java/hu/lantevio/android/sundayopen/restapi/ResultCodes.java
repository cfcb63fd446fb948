/*
 * Integer result-code constants, from 0 for OK through 4, for comparing against returned result
 * codes.
 */
package hu.lantevio.android.sundayopen.restapi;

public class ResultCodes {
    public static final int OK = 0;
    public static final int SERVER_ERROR = 1;
    public static final int SHOP_REMOVED = 2;
    public static final int SHOP_OUTSIDE_OF_HUNGARY = 3;
    public static final int USER_BANNED = 4;
}
