/*
 * Hosts the map and list fragments as two pages of a pager that cannot be swiped on handsets, and
 * routes toolbar menu actions to them. onCreateView inflates and binds the layout, builds the
 * progress-bar handler, the page listener and the bus listener, links both child fragments to this
 * parent, and fills the pager. Page 0 is the map and page 1 is the list. The page listener tracks
 * the current position, which saved state, the toggle action, map visibility and panning all read.
 * The bus listener is registered only between onResume and onPause.
 */
package hu.lantevio.android.sundayopen.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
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
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.util.GlobalProgbarHandler;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Settings;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.extension.NonSwipeViewPager;

public class MainPagerFragment extends AMainHolderFragment implements MapsParentFragment {

    /**
     * Key under which onSaveInstanceState stores the current page and onCreateView reads it back.
     */
    private static final String SAVED_PAGER_PAGE_KEY = "pager_page_key";
    private GlobalProgbarHandler progBarHandler;
    private PageChangeListener mPageChangeListener;
    private OttoListener mOttoListener;
    private IToolbarActivity mToolbarActivity;

    @Bind(R.id.pager) NonSwipeViewPager mViewPager;
    @Bind(R.id.global_progbar) ProgressBar mProgBar;
    @Bind(R.id.progbar_wrap) View mProgBarWrap;
    @Bind(R.id.progbar_text) TextView mProgBarText;

    /**
     * Page read from saved state, or null when there is nothing to restore; onResume applies it
     * once and then resets it.
     */
    private Integer savedPage = null;

    public static MainPagerFragment newInstance() {
        return new MainPagerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if (this.isDetached()) {
            view = null;
        } else {
            // The listener must exist before onResume registers it with the bus.
            mOttoListener = new OttoListener();
            view = inflater.inflate(R.layout.fragment_handset_main, container, false);
            // Binding has to come first, because the progress handler below is built from the
            // bound views.
            ButterKnife.bind(this, view);
            progBarHandler = new GlobalProgbarHandler(mProgBar, mProgBarWrap, mProgBarText, getResources());
            mPageChangeListener = new PageChangeListener();
            // Both child fragments are inherited fields; they get this fragment as parent before
            // they are handed to the pager adapter.
            mListFragment.setParentFragment(this);
            mMapsFragment.setParentFragment(this);
            initViewPager();

            if (savedInstanceState != null) {
                // The page is only stored here and applied in onResume, after the pager has its
                // adapter.
                savedPage = savedInstanceState.getInt(SAVED_PAGER_PAGE_KEY);
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IToolbarActivity, or this cast throws
        // ClassCastException.
        mToolbarActivity = ((IToolbarActivity)activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so state events reach the progress
        // handler only while the fragment is resumed.
        Ottobus.getBus().register(mOttoListener);
        progBarHandler.wetherDisplayOrNot();

        if (savedPage != null) {
            // Setting the page fires onPageSelected, so the listener's position matches the
            // restored page. Clearing savedPage stops a later resume from jumping back to it.
            mViewPager.setCurrentItem(savedPage);
            savedPage = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Ottobus.getBus().unregister(mOttoListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position starts at 0 until a page is selected, so the map page is saved when the
        // user never changed pages.
        outState.putInt(SAVED_PAGER_PAGE_KEY, mPageChangeListener.mPosition);
    }

    // menu creation
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        // Tells the toolbar activity that this fragment's menu now exists.
        mToolbarActivity.optionsMenuCreatedByFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.add_shop_item :
                // While categories are null the click is consumed but nothing happens; the shop
                // form opens only when categories exist and the device is connected, and a short
                // toast appears when offline.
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
                // searchClicked reports whether search was turned on. Only then does the pager
                // switch to page 1 (the list) and the navigation drawer close, which needs the
                // activity to implement INavDrawerCloser.
                boolean turnedOn = mToolbarActivity.searchClicked();
                if (turnedOn) {
                    mViewPager.setCurrentItem(1);
                    ((INavDrawerCloser)getActivity()).closeNavigationDrawer();
                }
                handled = true;
                break;
            case R.id.toggle :
                // Passes the current position so the pager's toggle starts from the page actually
                // showing.
                mViewPager.toggle(mPageChangeListener.mPosition);
                handled = true;
                break;
            default :
                // Ids not handled here go to the base class.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // ------------------------------------------------------------
    // Implementation of MapsParentFragment interface

    @Override
    public boolean isMapsFragmentVisible() {
        // The map is page 0 because the adapter receives the maps fragment first.
        return mPageChangeListener.mPosition == 0;
    }

    // ------------------------------------------------------------
    // Implementation of MasterFragment interface

    @Override
    public void panToShopOnMap(Shop shop) {
        // Toggles away from the current page before panning, for example from the list at page 1,
        // then centres the map on the shop at the very-close zoom level.
        mViewPager.toggle(mPageChangeListener.mPosition);
        mMapsFragment.panTo(shop, Settings.ZOOM_LEVEL_VERY_CLOSE, false);
    }

    @Override
    public void fragmentContentTouched() {
        mToolbarActivity.contentTouched();
    }

    // ------------------------------------------------------------

    private void switchToMapPage() {
        // Changes page only when the map is not already current, which avoids a redundant page
        // change and its log entry.
        if (mPageChangeListener.mPosition != 0) {
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void showInfoPressed() {
        // Opens the info panel first, then brings the map page to the front so the panel can be
        // seen.
        mMapsFragment.toggleInfoWindowPanel(true);
        switchToMapPage();
    }

    private void initViewPager() {
        // Argument order fixes the pages: maps at 0 and list at 1, which the visibility check and
        // page logging rely on.
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(mFragmentManager, mMapsFragment, mListFragment);
        mViewPager.setAdapter(pagerAdapter);
        // Without this listener mPosition would stay 0 and every position-based decision would
        // assume the map.
        mViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * Separate subscriber object registered with the bus; it forwards each StateChange to the
     * progress handler.
     */
    private class OttoListener {
        @Subscribe
        public void getOttoStateChange(StateChange stateChange) {
            progBarHandler.stateChange(stateChange);
        }
    }

    /**
     * Records the selected page and logs a map view for page 0 or a list view for any other page.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private int mPosition;

        @Override
        public void onPageSelected(int position) {
            mPosition = position;
            Logging.Type type = (position == 0) ? Logging.Type.VIEW_MAPVIEW : Logging.Type.VIEW_LISTVIEW;
            Logging.INSTANCE.log(getActivity(), type, null);
        }
    }

    /**
     * Adapter over a fixed array of the given fragments; getItem returns the same instances every
     * time, and a position at or beyond the array length throws.
     */
    private class MyPagerAdapter extends NonRecyclingPagerAdapter {

        private final Fragment[] mFragments;

        public MyPagerAdapter(FragmentManager fm, Fragment ... frags) {
            super(fm);
            mFragments = frags;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public long getItemId(int position) {
            return position; // the pages are fixed, so the position identifies them
        }
    }

}
