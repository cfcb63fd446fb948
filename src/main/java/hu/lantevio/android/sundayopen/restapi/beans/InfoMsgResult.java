/*
 * Gson bean holding only the info message text.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import com.google.gson.annotations.SerializedName;

public class InfoMsgResult {

    @SerializedName("info")
    private String info;

    public String getInfo() {
        return info;
    }

}
