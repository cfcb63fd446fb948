/*
 * Shows the map and list fragments together on tablets by placing each into its own container of
 * the tablet layout, so neither page switching nor a toggle action is needed. onCreateView binds
 * the progress views, builds the progress handler and bus listener, adds both children, links them
 * to this parent and starts a shop filter run. The bus listener is registered in onResume and
 * unregistered in onPause, and it forwards state changes to the progress handler. Menu handling
 * mirrors the handset version except for the page-related parts.
 */
package hu.lantevio.android.sundayopen.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.beans.INavDrawerCloser;
import hu.lantevio.android.sundayopen.beans.IToolbarActivity;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.util.GlobalProgbarHandler;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;

public class MainTabletFragment extends AMainHolderFragment implements MapsParentFragment {

    private GlobalProgbarHandler progBarHandler;
    private OttoListener mOttoListener;
    private IToolbarActivity mToolbarActivity;

    @Bind(R.id.global_progbar) ProgressBar mProgBar;
    @Bind(R.id.progbar_wrap) View mProgBarWrap;
    @Bind(R.id.progbar_text) TextView mProgBarText;

    public static MainTabletFragment newInstance() {
        return new MainTabletFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if (this.isDetached()) {
            view = null;
        } else {
            view = inflater.inflate(R.layout.fragment_tablet_main, container, false);
            ButterKnife.bind(this, view);
            progBarHandler = new GlobalProgbarHandler(mProgBar, mProgBarWrap, mProgBarText, getResources());
            mOttoListener = new OttoListener();

            // Each replace puts the child into its container, tagged with its class name, in a
            // separate transaction. commit runs asynchronously, so the children are not attached
            // the moment this line returns.
            mFragmentManager.beginTransaction().replace(R.id.map_fragment, mMapsFragment, MapsFragment.class.getName()).commit();
            mFragmentManager.beginTransaction().replace(R.id.list_fragment, mListFragment, ListFragment.class.getName()).commit();
            mListFragment.setParentFragment(this);
            mMapsFragment.setParentFragment(this);
            // Starts a new run of the shared shop filter once both children have been handed to
            // the fragment manager.
            ShopFilter.getInstance().runNewFilter(getActivity(), true);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mToolbarActivity = ((IToolbarActivity)activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        Ottobus.getBus().register(mOttoListener);
        progBarHandler.wetherDisplayOrNot();
    }

    @Override
    public void onPause() {
        super.onPause();
        Ottobus.getBus().unregister(mOttoListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        // Both fragments are always visible, so the map/list toggle is hidden.
        menu.findItem(R.id.toggle).setVisible(false);
        mToolbarActivity.optionsMenuCreatedByFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.add_shop_item :
                // As on handsets, a click while categories are null is consumed without any
                // action, and a toast appears when the device is offline.
                if (ShopProvider.getInstance().getCategories() == null) {
                    handled = true;
                } else if (Util.isConnected(getActivity())) {
                    Intent i = new Intent(getActivity(), ShopFormActivity.class);
                    startActivity(i);
                    handled = true;
                } else {
                    Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                    handled = true;
                }
                break;
            case R.id.list_search_toggle :
                Logging.INSTANCE.log(getActivity(), Logging.Type.CLICK_ON_SEARCH, null);
                boolean turnedOn = mToolbarActivity.searchClicked();
                // Turning search on only closes the navigation drawer, because the list is already
                // visible and there is no page to switch to.
                if (turnedOn) {
                    ((INavDrawerCloser)getActivity()).closeNavigationDrawer();
                }
                handled = true;
                break;
            default :
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean isMapsFragmentVisible() {
        // The map is always on screen in this layout.
        return true;
    }

    @Override
    protected void showInfoPressed() {
        // No page switch is needed after opening the info panel.
        mMapsFragment.toggleInfoWindowPanel(true);
    }

    @Override
    public void panToShopOnMap(Shop shop) {
        // Pans straight to the shop at very-close zoom, with no toggle, because the map is already
        // visible.
        mMapsFragment.panTo(shop, Settings.ZOOM_LEVEL_VERY_CLOSE, false);
    }

    @Override
    public void fragmentContentTouched() {
        mToolbarActivity.contentTouched();
    }

    /**
     * Bus subscriber that forwards each StateChange to the progress handler.
     */
    private class OttoListener {
        @Subscribe
        public void getOttoStateChange(StateChange stateChange) {
            progBarHandler.stateChange(stateChange);
        }
    }

}
