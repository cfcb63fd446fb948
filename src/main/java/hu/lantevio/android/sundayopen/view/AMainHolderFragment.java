/*
 * Base fragment for the main screen. It owns a map child fragment and a list child fragment, keeps
 * the map zoom and target across recreation, and listens for GPS updates only while resumed. It
 * shows a shop dialog in the activity's fragment manager under one fixed tag; after recreation it
 * finds that dialog again to re-link it to this fragment and refresh its shop. Subclasses supply
 * showInfoPressed.
 */
package hu.lantevio.android.sundayopen.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.beans.SingleShopNotifier;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.service.LocationService;
import hu.lantevio.android.sundayopen.service.ShopProvider;

public abstract class AMainHolderFragment extends Fragment implements MasterFragment
{
    private static final String DATA_MAP_ZOOM = "data_map_zoom";
    private static final String DATA_MAP_TARGET = "data_map_target";

    private static final String SHOP_DIALOG_KEY = "shop_dialog_key";

    /**
     * Set in onCreate to this fragment's child fragment manager. Dialogs, by contrast, go through
     * the activity's manager.
     */
    FragmentManager mFragmentManager;
    // might be initiated
    MapsFragment mMapsFragment = null;
    ListFragment mListFragment = null;

    // optional data
    private Float mSavedZoomLevel = null;
    private LatLng mSavedTarget = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mFragmentManager = getChildFragmentManager();

        if (savedInstanceState != null) {
            // If the zoom key is missing, getFloat returns -1 rather than null. The check below
            // that the zoom is greater than 0 is what filters out that case.
            mSavedZoomLevel = savedInstanceState.getFloat(DATA_MAP_ZOOM, -1f);
            mSavedTarget = savedInstanceState.getParcelable(DATA_MAP_TARGET);
        }

        // New child instances are made on every onCreate. Only the zoom and target are carried
        // over, through setSavedMapSettings.
        mMapsFragment = MapsFragment.newInstance();
        mListFragment = ListFragment.newInstance();

        // Both values must be present and the zoom must be positive. With no bundle, values set
        // earlier through setSavedMapSettings are used instead.
        if (mSavedZoomLevel != null && mSavedTarget != null && mSavedZoomLevel > 0) {
            mMapsFragment.setSavedMapSettings(mSavedZoomLevel, mSavedTarget);
        }

        // The dialog fragment is restored by the activity's manager, but its parent link is a
        // plain field that does not survive recreation, so it is set again here.
        resurrectAfterOrientationChange();
    }

    private void resurrectAfterOrientationChange()
    {
        // The dialog lives in the activity's manager because displayDialog shows it there, so it
        // must be looked up there too.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.findFragmentByTag(SHOP_DIALOG_KEY) != null) {
            ShopDialogFragment dialog = (ShopDialogFragment) fm.findFragmentByTag(SHOP_DIALOG_KEY);
            dialog.setParent(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister call in onPause, so GPS updates reach the activity only while
        // this fragment is resumed.
        LocationService.getInstance().registerGpsListener(getActivity());

        // was a dialog opened?
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.findFragmentByTag(SHOP_DIALOG_KEY) != null) {
            // If a shop dialog is open, it is refreshed with the shop held by the notifier. The
            // notifier is read without being removed, so a later resume can use it again.
            SingleShopNotifier notif = ShopProvider.getInstance().getSingleShopNotifNotRemove();
            if (notif != null) {
                ShopDialogFragment dialog = (ShopDialogFragment) fm.findFragmentByTag(SHOP_DIALOG_KEY);
                dialog.updateShop(notif.shop);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocationService.getInstance().unregisterGpsListener(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Either value is null when the map fragment is missing or returns null. Each key is
        // written only when its value is non-null, so onCreate then falls back to the -1 default
        // or a null target.
        Float zoom = getMapZoomLevel();
        LatLng mapPos = getMapPosition();

        if (zoom != null) {
            outState.putFloat(DATA_MAP_ZOOM, zoom);
        }
        if (mapPos != null) {
            outState.putParcelable(DATA_MAP_TARGET, mapPos);
        }
    }

    @Override
    public void displayDialog(Shop shop, DialogSource dialogSource)
    {

        FragmentManager fm = getActivity().getSupportFragmentManager();

        ShopDialogFragment dialogFragment = ShopDialogFragment.newInstance(shop, dialogSource);
        dialogFragment.setParent(this);
        // This tag is the key the onCreate and onResume lookups use to find the dialog again.
        dialogFragment.show(fm, SHOP_DIALOG_KEY);
    }

    /**
     * Lets a caller set the map settings before onCreate runs. onCreate overwrites them only when
     * it gets a saved-state bundle.
     */
    void setSavedMapSettings(Float savedZoomLevel, LatLng savedPos)
    {
        mSavedZoomLevel = savedZoomLevel;
        mSavedTarget = savedPos;
    }

    Float getMapZoomLevel()
    {
        return mMapsFragment != null ? mMapsFragment.getMapZoomLevel() : null;
    }

    LatLng getMapPosition()
    {
        return mMapsFragment != null ? mMapsFragment.getMapPosition() : null;
    }

    /**
     * children must implement this to prepare for info displays
     */
    protected abstract void showInfoPressed();
}
