/*
 * Retrofit converter whose responses are parsed with the shared Gson instance. A request object is
 * first turned into a JSON string; if that string is over 500 characters it is gzipped and
 * Base64-encoded. The string and a flag saying whether it was compressed are wrapped in a
 * WrappedRequest together with the device UUID. The wrapper is then serialized again as JSON, so
 * the payload travels as a string field inside an outer object.
 */
package hu.lantevio.android.sundayopen.restapi;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.util.Util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.zip.GZIPOutputStream;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class MyConverter implements Converter {

    private final Context mContext;

    public MyConverter(Context context) {
        mContext = context;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // A new GsonConverter is built on each call, but all of them share the Gson returned by
        // GsonInstance.get.
        return new GsonConverter(GsonInstance.get()).fromBody(body, type);
    }

    /**
     * Adds UUID and zips the data if it is long.
     *
     * @param object object to convert to JSON
     * @return Converted object with UUID and optionally zipped
     */
    @Override
    public TypedOutput toBody(Object object) {

        GsonConverter conv = new GsonConverter(GsonInstance.get());

        // The UUID is trimmed before it goes into the wrapper.
        String uuid = Util.getUUID(mContext).trim();
        String jsonData = GsonInstance.get().toJson(object);

        final ZipInfo zipInfo = zipper(jsonData);

        return conv.toBody(new WrappedRequest(uuid, zipInfo.zippedData, zipInfo.zipped));
    }

    /**
     * The threshold counts characters, not bytes: a 400-character JSON string is returned
     * unchanged with zipped false, while a 600-character one is compressed. getBytes uses the
     * platform default charset. Any exception is logged and the uncompressed JSON is kept, with
     * zipped still false.
     */
    private static ZipInfo zipper(String jsonData) {
        boolean zipped = false;
        if (jsonData.length() > 500) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                GZIPOutputStream gzip;
                gzip = new GZIPOutputStream(byteStream);
                gzip.write(jsonData.getBytes());
                gzip.close();
                jsonData = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
                zipped = true;
            } catch (Exception e) {
                Log.d("lantevio", "", e);
            }
        }
        return new ZipInfo(zipped, jsonData);
    }

    /**
     * Carries the possibly compressed string together with the flag that tells which form it is
     * in.
     */
    private static class ZipInfo {
        private final boolean zipped;
        private final String zippedData;

        private ZipInfo(boolean zipped, String zippedData) {
            this.zipped = zipped;
            this.zippedData = zippedData;
        }
    }

}
