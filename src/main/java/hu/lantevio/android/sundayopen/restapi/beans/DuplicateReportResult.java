/*
 * Gson bean holding only the result_code of a duplicate-shop report.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import com.google.gson.annotations.SerializedName;

public class DuplicateReportResult {

    @SerializedName("result_code")
    private int resultCode;

    public int getResultCode() {
        return resultCode;
    }


}
