/*
 * Shop bean that is filled by Gson or built from stored values. Its opening hours arrive as a
 * compact string and are parsed only on the first call to getOpeningHours, after which the string
 * is dropped. The LatLng is built on demand and cleared whenever lat or lng changes. Equality and
 * hashing use only the server id, the vote counts and the version. The nested ShopTextGetter looks
 * up a shop's name or address by server id in ShopsDAO, then fades the text into a TextView and/or
 * passes it to a listener.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import hu.lantevio.android.restservice.restapi.ApiAsyncTask;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.view.extension.ShopTextView;

import java.lang.ref.WeakReference;

public class Shop {

    private LatLng latLng;

    @SerializedName("server_id")
    private int serverId;
    private float lat;
    private float lng;
    private String name;
    private String address;
    @SerializedName("vote_up")
    private short voteUp;
    @SerializedName("vote_down")
    private short voteDown;
    private Category category;
    @SerializedName("opening_hours")
    private OpeningHour[] openingHours = new OpeningHour[Settings.NUM_OF_DAYS];
    @SerializedName("opening_hours_zipped")
    private String openingHoursZipped;
    @SerializedName("is_good")
    private boolean isGood = true;


    private short version;
    @SerializedName("last_mod")
    private String lastMod;
    private int distance;

    private String normalizedName;
    private String normalizedAddress;
    /**
     * Set once the zipped string has been parsed, so later calls return the cached array.
     */
    private boolean parsed = false;

    /**
     * Sets only the distance; the zipped opening string stays null, so getOpeningHours later
     * returns an array of nulls.
     */
    public Shop(int distance) {
        this.distance = distance;
    }

    public Shop(int serverId, float lat, float lng, String name, String address, int voteUp,
                int voteDown, Category category, String zippedOpening, int version,
                String lastMod) {
        this.serverId = serverId;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.address = address;
        this.voteUp = (short) voteUp;
        this.voteDown = (short) voteDown;
        this.category = category;
        this.openingHoursZipped = zippedOpening;
        this.version = (short) version;
        this.lastMod = lastMod;
    }

    public Shop(int serverId, float lat, float lng, String name, String address, Category category) {
        // Builds a shop with zero votes, no opening data, version 0 and no lastMod.
        this(serverId, lat, lng, name, address, 0, 0, category, null, 0, null);
    }

    public void setLat(float lat) {
        this.lat = lat;
        // Clears the cached LatLng so the next getLatLng uses the new coordinate.
        latLng = null;
    }

    public void setLng(float lng) {
        this.lng = lng;
        latLng = null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setVersion(int version) {
        this.version = (short) version;
    }

    public int getServerId() {
        return serverId;
    }

    public String getAddress() {
        return address;
    }

    public int getVoteUp() {
        return voteUp;
    }

    public int getVoteDown() {
        return voteDown;
    }

    public int getVersion() {
        return version;
    }

    public String getLastMod() {
        return lastMod;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public boolean isGood() {
        return isGood;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Synchronized so that concurrent callers parse only once. A null zipped string gives an
     * all-null array, and getOpeningHoursZipped returns null after the first call. An array passed
     * to setOpeningHours before this first call is overwritten by the parse.
     */
    public synchronized OpeningHour[] getOpeningHours() {
        if (!parsed) {
            parseZippedOpening();
            parsed = true;
            openingHoursZipped = null;
        }
        return openingHours;
    }

    public String getOpeningHoursZipped() {
        return openingHoursZipped;
    }

    /**
     * Only takes lasting effect after the first getOpeningHours call, since that call replaces the
     * array.
     */
    public void setOpeningHours(OpeningHour[] openingHours) {
        this.openingHours = openingHours;
    }

    public LatLng getLatLng() {
        // Built on the first call and cached until setLat or setLng changes the position.
        if (latLng == null) {
            latLng = new LatLng(lat, lng);
        }
        return latLng;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }


    private synchronized void parseZippedOpening() {
        openingHours = OpeningHour.createFromZipped(openingHoursZipped);
    }

    @Override
    public String toString() {
        return "Shop{" +
                "serverId=" + serverId +
                ", lat=" + lat +
                ", lng=" + lng +
                ", name='" + name + '\'' +
                ", version=" + version +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Shop shop = (Shop) o;
        return serverId == shop.serverId && voteUp == shop.voteUp && voteDown == shop.voteDown
                && version == shop.version;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals. For example, id 1 with no votes and version 0 gives
        // ((1*31)*31)*31 = 29791.
        int result = serverId;
        result = 31 * result + voteUp;
        result = 31 * result + voteDown;
        return 31 * result + version;
    }

    public enum FieldType {
        NAME, ADDRESS
    }

    /**
     * doInBackground reads the requested field by server id from ShopsDAO, and onPostExecute hands
     * the string to the view and/or to the listener.
     */
    public static final class ShopTextGetter extends ApiAsyncTask<Void, Void, String> {

        private final Context mContext;
        private final FieldType mType;
        private final int mServerId;
        private final WeakReference<TextView> mTextView;
        private final ShopTextGetListener mGetListener;
        private final ShopTextView.SetTextListener mSetTextListener;


        public ShopTextGetter(Context context, FieldType type, int serverId,
                              TextView textView, @Nullable ShopTextGetListener getListener,
                              @Nullable ShopTextView.SetTextListener setTextListener) {
            mContext = context;
            mType = type;
            mServerId = serverId;
            // A weak reference, so the pending task does not keep the view alive; it is null when
            // no view was given.
            mTextView = textView != null ? new WeakReference<>(textView) : null;
            mGetListener = getListener;
            mSetTextListener = setTextListener;
        }

        public ShopTextGetter(Context context, FieldType type, int serverId, TextView textView) {
            this(context, type, serverId, textView, null, null);
        }

        public ShopTextGetter(Context context, FieldType type, int serverId, ShopTextGetListener getListener) {
            this(context, type, serverId, null, getListener, null);
        }


        @Override
        protected String doInBackground(Void... params) {
            String data = null;
            // Any other field type leaves the result null.
            if (mType == FieldType.NAME) {
                data = ShopsDAO.getInstance(mContext).getShopName(mServerId);
            } else if (mType == FieldType.ADDRESS) {
                data = ShopsDAO.getInstance(mContext).getShopAddress(mServerId);
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // If the view is gone, only the get listener is called. Otherwise the text fades in
            // from transparent over 250 ms, and fillAfter keeps it visible. The set-text listener
            // is called with the view after its text has been set.
            if (mTextView != null && mTextView.get() != null) {
                final AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(250);
                anim.setFillAfter(true);
                mTextView.get().setText(data);
                mTextView.get().startAnimation(anim);
                if (mSetTextListener != null) {
                    mSetTextListener.onSetText(mTextView.get());
                }
            }
            if (mGetListener != null) {
                mGetListener.onText(data);
            }
        }

    }

    /**
     * Receives the looked-up name or address, which may be null.
     */
    public interface ShopTextGetListener {
        void onText(String data);
    }

}
