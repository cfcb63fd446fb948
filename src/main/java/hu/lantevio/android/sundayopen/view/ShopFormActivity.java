package hu.lantevio.android.sundayopen.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.IShopFormActivity;
import hu.lantevio.android.sundayopen.beans.IToolbarActivity;
import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.queries.ShopPostQuery;
import hu.lantevio.android.sundayopen.service.ReverseGeocoder;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Settings;

/**
 * The activity holding the "add new shop" workflow
 *
 */
public class ShopFormActivity extends AppCompatActivity implements
                                                        IShopFormActivity,
                                                        IToolbarActivity {

    //region member fields
    private ShopFormFragment mShopFormFragment = null;
    private ShopFormMapFragment mMapFragment = null;

    private ShopFormMapFragment.MapSettings mMapSettingsObject = null;
    private ShopFormFragment.OpenHourSettings mOpenHourSettingsObject = null;

    private Shop mShopToEdit = null;

    public static final String EXTRA_MAP = "intent_extra_map_data";

    private final static String MAP_SETTINGS_EXTRA = "map_settings_extra";
    private final static String OPENHOUR_SETTINGS_EXTRA = "open_hour_settings_extra";
    //endregion

    //region activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_form);
        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent()!=null) {
            String shopString = getIntent().getStringExtra(EXTRA_MAP);
            if (shopString!=null) {
                mShopToEdit = GsonInstance.get().fromJson(shopString, Shop.class);
            }
        }

        handleSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // While the opening-hours form is shown, Back returns to the map step instead of leaving
        // the activity. It relies on the form fragment being added under its class name as tag.
        if (getSupportFragmentManager().findFragmentByTag(ShopFormFragment.class.getName())!=null) {
            stepBack(StepBack.TO_MAP);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging.INSTANCE.log(this, Logging.Type.FORM_ACTIVITY_RESUMED,null);
        // The bus only delivers events while this activity is registered, so a shop-post result
        // that arrives between onPause and onResume does not reach getOttoSingleShopNotifier.
        Ottobus.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging.INSTANCE.log(this, Logging.Type.FORM_ACTIVITY_PAUSED,null);
        // Unregistering here pairs with the register call in onResume; each needs the other so the
        // activity is never registered twice or left registered after it stops.
        Ottobus.getBus().unregister(this);
    }
    //endregion

    //region expected events from ShopPostQuery
    /**
     * Called when the ShopPostQuery has added, updated or found the shop removed
     */
    @Subscribe
    public void getOttoSingleShopNotifier(final SingleShopNotifier shopNotifier) {
        // Any SingleShopNotifier closes the form, whatever its content.
        finish();
    }
    //endregion

    /**
     * Called from onCreate, sets up the fragments and restores transient values
     * @param savedInstanceState
     */
    private void handleSavedInstanceState(Bundle savedInstanceState) {
        // On a fresh start only the map fragment is attached. The form fragment is created now but
        // is shown later by loadOpeningHours.
        if (savedInstanceState==null) {
            mShopFormFragment = ShopFormFragment.newInstance();
            mMapFragment = ShopFormMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mMapFragment, ShopFormMapFragment.class.getName()).commit();
        } else {
            Gson gson = new Gson();
            mMapSettingsObject = gson.fromJson(savedInstanceState.getString(MAP_SETTINGS_EXTRA),
                    ShopFormMapFragment.MapSettings.class);
            mOpenHourSettingsObject = gson.fromJson(savedInstanceState.getString(OPENHOUR_SETTINGS_EXTRA),
                    ShopFormFragment.OpenHourSettings.class);
            // These lookups work only because every replace call uses the fragment's class name as
            // its tag.
            mShopFormFragment = (ShopFormFragment) getSupportFragmentManager().findFragmentByTag(ShopFormFragment.class.getName());
            mMapFragment = (ShopFormMapFragment) getSupportFragmentManager().findFragmentByTag(ShopFormMapFragment.class.getName());
            //sometimes it happens in Android that fragments are not found in the fragmentManager, so let's instantiate new ones in that case
            if (mShopFormFragment==null){
                mShopFormFragment = ShopFormFragment.newInstance();
            }
            if (mMapFragment==null){
                mMapFragment=ShopFormMapFragment.newInstance();
            }
            // Restored values are passed to the form fragment whether it was found or newly
            // created. Either value may be null if it was null when saved.
            mShopFormFragment.injectOpenHourSettings(mOpenHourSettingsObject);
            mShopFormFragment.setShopLocation(mMapSettingsObject!=null?mMapSettingsObject.markerPos:null);
        }
        // This runs on both fresh and restored starts, so the editing flag and the shop to edit
        // are always applied.
        mMapFragment.setEditing(mShopToEdit!=null);
        // Saved map settings take priority. The shop's own position is used only when nothing was
        // saved, for example at zoom 18 with both camera and marker on the shop's coordinates.
        if (mMapSettingsObject==null && mShopToEdit!=null) {
            mMapSettingsObject = new ShopFormMapFragment.MapSettings(Settings.ZOOM_LEVEL_VERY_CLOSE,mShopToEdit.getLatLng(), mShopToEdit.getLatLng());
        }
        mShopFormFragment.setEditShop(mShopToEdit);
        mMapFragment.injectMapSettings(mMapSettingsObject);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        // Null settings are saved as JSON null, and Gson turns that back into a null object on
        // restore.
        outState.putString(MAP_SETTINGS_EXTRA, gson.toJson(mMapSettingsObject));
        outState.putString(OPENHOUR_SETTINGS_EXTRA, gson.toJson(mOpenHourSettingsObject));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default: break;
        }
        // Home finishes the activity but still passes the item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    //region IToolbarActivity implementation
    @Override
    public void setTitle(String title){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void setSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public boolean searchClicked() { return false; }

    @Override
    public void optionsMenuCreatedByFragment() { }
    //endregion

    //region IShopFormActivity implementation
    /**
     * When a decision is made on the location "step" of the workflow then this method is triggered.
     * Location has to be provided, so additional values (at the moment only address) can be
     * retrieved for it via a Geocoder
     */
    @Override
    public void loadOpeningHours(ReverseGeocoder.GeocodeResult geoResult) {
        mShopFormFragment.setGeocodeResult(geoResult);
        // The marker position stays null until the map fragment has reported its settings through
        // setMapSettings.
        mShopFormFragment.setShopLocation(mMapSettingsObject!=null?mMapSettingsObject.markerPos:null);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left)
                .replace(R.id.container, mShopFormFragment, ShopFormFragment.class.getName()).commit();
    }

    /**
     * called when we need to apply different stepback functionality than a simple {@link #finish()}
     * @param stepBack
     */
    @Override
    public void stepBack(StepBack stepBack) {
        if (stepBack==StepBack.FINISH) {
            finish();
        } else if (stepBack==StepBack.TO_MAP) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right)
                    .replace(R.id.container, mMapFragment, ShopFormMapFragment.class.getName()).commit();
        } else {
            // Only FINISH and TO_MAP are handled; any other value, including null, throws.
            throw new RuntimeException("Unknown stepBack : "+stepBack);
        }
    }

    @Override
    public void contentTouched() {

    }

    /**
     * Overwrites the latest map settings in {@link #mMapSettingsObject} with the given {@link hu.lantevio.android.sundayopen.view.ShopFormMapFragment.MapSettings} object.
     * Intended to be used to persist map options in case fragment gets detached by Android if it
     * runs out of memory. This object will be used later to restore {@link ShopFormMapFragment} if required.
     * @param mapSettings
     */
    @Override
    public void setMapSettings(ShopFormMapFragment.MapSettings mapSettings) {
        mMapSettingsObject = mapSettings;
    }

    /**
     * Overwrites the latest open hour settings in {@link #mOpenHourSettingsObject} with the given {@link hu.lantevio.android.sundayopen.view.ShopFormFragment.OpenHourSettings} object.
     * Intended to be used to persist content of EditTexts in case fragment gets detached by Android if it
     * runs out of memory. This object will be used later to restore {@link ShopFormFragment} if required.
     * @param openHourSettings
     */
    @Override
    public void setOpeningsSettings(ShopFormFragment.OpenHourSettings openHourSettings) {
        mOpenHourSettingsObject = openHourSettings;
    }

    @Override
    public void postShop(Shop shop) {
        // No result is returned here. Completion comes back over the bus to getOttoSingleShopNotifier.
        new ShopPostQuery(this, shop).exec();
    }

    //endregion
}
