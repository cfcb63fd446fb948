/*
 * Request envelope that MyConverter serializes: the device uuid, the payload under json_data, and
 * is_zipped telling whether the payload is gzip plus Base64.
 */
package hu.lantevio.android.sundayopen.restapi;

import com.google.gson.annotations.SerializedName;

public class WrappedRequest {

    private final String uuid;
    @SerializedName("json_data")
    private final String jsonData;
    @SerializedName("is_zipped")
    private final boolean isZipped;

    public WrappedRequest(String uuid, String jsonData, boolean isZipped) {
        this.uuid = uuid;
        this.jsonData = jsonData;
        this.isZipped = isZipped;
    }
}
