/*
 * The main screen. It hosts a content fragment chosen from the shop database state and the screen
 * layout, plus a navigation drawer with filter controls: an all-filter switch, opened-now, a range
 * seek bar and a category list, along with a manual refresh and a shop counter. A filter control
 * stores its value through FilterProvider, reruns ShopFilter and sends ACTION_FILTER_CHANGED; the
 * activity's own LocalListener receives that broadcast and repaints the drawer. Otto StateChange
 * events drive the refresh spinner, the shop count and content reloads. Both listeners are
 * registered only between onResume and onPause, and onResume also reloads content and starts a
 * 30-second label timer on mHandler, which onCreate must create first.
 */
package hu.lantevio.android.sundayopen.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.adapters.CategoryListAdapter;
import hu.lantevio.android.sundayopen.beans.INavDrawerCloser;
import hu.lantevio.android.sundayopen.beans.IToolbarActivity;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.queries.ShopListRefreshQuery;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.service.FilterProvider;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopFilterResource;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.stateprovider.StateObject;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.extension.AppToolbar;
import hu.lantevio.android.sundayopen.view.extension.LinearListView;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements IToolbarActivity, INavDrawerCloser {
    /**
     * Local broadcast actions. onResume subscribes to the filter-changed, manual-refresh-success
     * and categories-changed actions.
     */
    public static final String ACTION_FILTER_CHANGED = "hu.lantevio.android.sundayopen.filter_changed";
    public static final String ACTION_MANUAL_REFRESH_SUCCESS = "hu.lantevio.android.sundayopen.manual_refresh_success";
    public static final String ACTION_CATEGORIES_CHANGED = "hu.lantevio.android.sundayopen.categories_changed";
    public static final String ACTION_REFRESH_FAILED = "hu.lantevio.android.sundayopen.refresh_failed";
    /**
     * Bundle keys for the map zoom, the map target and the toolbar search text, which are kept
     * across activity recreation.
     */
    private static final String DATA_MAP_ZOOM = "data_map_zoom";
    private static final String DATA_MAP_TARGET = "data_map_target";
    private static final String DATA_SEARCH_STRING = "data_search_string";
    /**
     * Key under which the shop list refresh task reports its state, both to StateProvider.getState
     * and as the item name of Otto StateChange events.
     */
    private static final String SHOPLIST_REFRESH_QUERY_KEY = ShopListRefreshQuery.QUERY_ID;
    /**
     * 30 * 1000 ms, so the last-refresh label is rewritten every 30 seconds.
     */
    private static final long sRefreshTextRefreshInterval = 30 * 1000;
    /**
     * Groups thousands using the default locale's separator, so 12345 is shown as 12,345 in an
     * English locale.
     */
    private static final DecimalFormat PCS_FORMATTER = new DecimalFormat("###,###");
    @Bind(R.id.filter_counter) TextView mCountShopText;
    @Bind(R.id.toolbar) AppToolbar mToolbar;
    @Bind(R.id.range) SeekBar mRangeBar;
    @Bind(R.id.range_text) TextView mRangeText;
    @Bind(R.id.category_filter_wrapper) LinearLayout mCategoryFilterWrapper;
    @Bind(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    @Bind(R.id.info_wrapper) View mInfoView;
    @Bind(R.id.data_wrapper) View mDataView;
    @Bind(R.id.now_open_checkbox) ImageView mNowOpenIcon;
    @Bind(R.id.now_open_text) TextView mNowOpenText;
    @Bind(R.id.manual_refresh_text) TextView mLastRefreshText;
    @Bind(R.id.manual_refresh_icon) ImageView mRefreshIcon;
    @Bind(R.id.filter_onoff) ImageView mAllFilter;
    private InfoFragment mInfoFragment;
    private AMainHolderFragment mHolderFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private LocalListener mListener;
    private OttoListener mOttoListener;
    private CategoryListAdapter mCategoryListAdapter;
    /**
     * Stays null until the category list is first inflated; isCategoryListChange treats null as a
     * change, so the first call always inflates the list.
     */
    private LinearListView mCategoryListView = null;
    private boolean isDestroyed = false;
    /**
     * Restored map state read in handleSavedInstance. null means no bundle was given; a zoom of -1
     * means the bundle held no zoom entry.
     */
    private Float mSavedZoomLevel = null;
    private LatLng mSavedPos = null;
    private String mSavedSearchString = null;
    private Handler mHandler;
    /**
     * Updates the label and then reposts itself, so once it is posted it repeats every 30 seconds
     * until onPause removes it from mHandler.
     */
    private Runnable mRefreshTextUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            setLastRefreshText();
            mHandler.postDelayed(mRefreshTextUpdateRunnable, sRefreshTextRefreshInterval);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one-minute delayed log upload is posted on its own Handler rather than mHandler, so
        // onPause does not remove it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logging.INSTANCE.uploadIfNecessary(MainActivity.this);
            }
        }, 60000);
        setContentView(R.layout.activity_main_navdrawer);
        // Binding must follow setContentView, because the binder requires every bound id to exist
        // in the layout.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        mToolbar.setActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mListener = new LocalListener();
        mOttoListener = new OttoListener();
        // Needs the bound views, so it runs after bind. mHandler is created last, which is still
        // before onResume first posts the refresh runnable to it.
        initNavigationDrawer();
        handleSavedInstance(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean handled;
        switch(keycode) {
            case KeyEvent.KEYCODE_MENU:
                toggleNavdrawer();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keycode, e);
        }
        return handled;
    }

    /**
     * Looks up the fragments the FragmentManager kept, by the same tags loadContent uses, and
     * reads back the map and search state. Returns true only when a bundle was given.
     */
    private boolean handleSavedInstance(Bundle savedInstanceState) {
        boolean handled = false;
        if (savedInstanceState != null) {
            mInfoFragment = (InfoFragment) getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
            mHolderFragment = (AMainHolderFragment) getSupportFragmentManager().findFragmentByTag(AMainHolderFragment.class.getName());
            // getFloat falls back to -1 when no zoom was saved, and loadContent's check for a zoom
            // above 0 then skips restoring the map.
            mSavedZoomLevel = savedInstanceState.getFloat(DATA_MAP_ZOOM, -1);
            mSavedPos = savedInstanceState.getParcelable(DATA_MAP_TARGET);
            mSavedSearchString = savedInstanceState.getString(DATA_SEARCH_STRING);
            handled = true;
        }
        return handled;
    }

    /**
     * Chooses the content fragment from the database state. An empty database shows InfoFragment;
     * otherwise the tablet or pager holder is used, depending on Util.isSplitLayout. This runs on
     * every resume and on each DB state event, so the holder is only replaced when it is missing
     * or of the other class, for example after a rotation that switches to split layout.
     */
    private void loadContent() {
        // is Tablet?
        // load holder fragment (with or without viewpager)
        // adaptive layout
        StateProvider.State dbState = ShopProvider.getInstance().getDBState();
        if (dbState == ShopProvider.DBState.NO_SHOP_IN_DB) {
            if (mInfoFragment == null) {
                mInfoFragment = InfoFragment.newInstance();
            }
            // commitAllowingStateLoss is used so that a transaction started from a bus event after
            // the state was saved does not throw.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment, mInfoFragment, InfoFragment.class.getName())
                    .commitAllowingStateLoss();
        } else {
            boolean isSplitLayout;
            Class<? extends AMainHolderFragment> fragmentToLoad;
            if (Util.isSplitLayout(this)) {
                fragmentToLoad = MainTabletFragment.class;
                isSplitLayout = true;
            } else {
                fragmentToLoad = MainPagerFragment.class;
                isSplitLayout = false;
            }
            // An existing holder of the right class, including one recovered in
            // handleSavedInstance, is kept, so its map and pages are not rebuilt.
            if(mHolderFragment == null || !mHolderFragment.getClass().equals(fragmentToLoad)) {
                if (isSplitLayout) {
                    mHolderFragment = MainTabletFragment.newInstance();
                } else {
                    mHolderFragment = MainPagerFragment.newInstance();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_fragment, mHolderFragment, AMainHolderFragment.class.getName())
                        .commitAllowingStateLoss();
            }
            // Map settings are applied only for a positive zoom together with a saved position.
            // They are reapplied on each resume, because these fields are never cleared.
            if(mSavedZoomLevel != null && mSavedZoomLevel>0 && mSavedPos != null) {
                mHolderFragment.setSavedMapSettings(mSavedZoomLevel, mSavedPos);
            }
            mToolbar.bindViews(20);
        }
        // Runs in both branches, so the drawer switches between its info panel and its data panel
        // along with the content.
        setNavigationDrawerContent();
    }


    /**
     * Shows the number of shops that match the filter, or "?" when no number can be given. That is
     * the case when shops are not loaded in memory, when there is no filter result, or when the
     * filter is still collecting in quick-search mode. A result that is COLLECTED, or COLLECTING
     * without quick search, is shown; for example 1234 shops is formatted as 1,234 inside the
     * shop_pcs text.
     */
    private void refreshShopCountNumber() {
        boolean showUnknown = false;
        ShopProvider.MemoryState memState = ShopProvider.getInstance().getMemoryState();
        if(memState != null && memState == ShopProvider.MemoryState.LOADED) {
            StateObject stateObj = ShopFilter.getInstance().getFilterResourceStateObject();
            StateProvider.State state = ShopFilter.getInstance().getFilterResourceState();
            ShopFilterResource shopRes;
            if(stateObj != null) {
                shopRes = (ShopFilterResource) stateObj.getPayload();
            } else {
                shopRes = null;
            }
            if (shopRes == null || state == null || !(state == ShopFilter.FilterState.COLLECTED ||
                    (state == ShopFilter.FilterState.COLLECTING && !shopRes.isQuickSearch))) {
                showUnknown = true;
            } else {
                int pcs = shopRes.getSize();
                mCountShopText.setText(String.format(getString(R.string.shop_pcs), PCS_FORMATTER.format(pcs)) );
            }
        } else {
            showUnknown = true;
        }
        if(showUnknown) {
            mCountShopText.setText( String.format(getString(R.string.shop_pcs), "?"));
        }
    }

    /**
     * Wires the drawer controls once, from onCreate. Their current values are painted later by
     * setNavigationDrawerContent.
     */
    private void initNavigationDrawer() {
        final View longPress = ButterKnife.findById(this, R.id.long_press_info);
        // The long-press hint is made visible only while Util does not yet record it as dismissed.
        if(!Util.isLongPressedInfoClosed(this)) {
            longPress.setVisibility(View.VISIBLE);
            ((View) longPress.getParent()).invalidate();
        }
        findViewById(R.id.filter_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterToggle();
                // The filter state is read after toggling, so the log records the new value.
                boolean isFilterOn = FilterProvider.getInstance().isAllFilter(MainActivity.this);
                Logging.INSTANCE.logFilterToggle(MainActivity.this, isFilterOn);
            }
        });
        findViewById(R.id.now_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterProvider.getInstance().toggleOpenedNowFilter(MainActivity.this);
                boolean isOpenedNowFilter = FilterProvider.getInstance().isOpenedNowFilter(MainActivity.this);
                mNowOpenIcon.setImageResource(isOpenedNowFilter ? R.mipmap.ic_checked : R.mipmap.ic_unchecked);
                // A change to opened-now reruns the filter and is broadcast only while the
                // all-filter is on; otherwise only the icon changes, and setOpenedNowFilterAlpha
                // keeps that row greyed out.
                if (FilterProvider.getInstance().isAllFilter(MainActivity.this)) {
                    Intent i = new Intent(ACTION_FILTER_CHANGED);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
                    ShopFilter.getInstance().runNewFilter(MainActivity.this);
                }
                Logging.INSTANCE.logNowOpened(MainActivity.this, isOpenedNowFilter);
            }
        });
        findViewById(R.id.manual_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.INSTANCE.log(MainActivity.this, Logging.Type.MANUAL_REFRESH, null);
                // When offline, a toast is shown. When online, a refresh starts only if shops are
                // loaded in memory, and the query is sent 500 ms after the spinner starts. The
                // spinner stops on the manual-refresh-success broadcast, or through
                // setRefreshingAnimation once the task state is no longer RUNNING.
                if(Util.isConnected(MainActivity.this)) {
                    if(ShopProvider.getInstance().getMemoryState() == ShopProvider.MemoryState.LOADED) {
                        startRefreshAnimation();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new ShopListRefreshQuery(MainActivity.this, true).exec();
                            }
                        }, 500);
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.show_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.INSTANCE.log(MainActivity.this, Logging.Type.SHOW_INFO_PRESSED, null);
                // Uses mHolderFragment, so this needs loadContent to have created it. The hint is
                // shown again, and onBackPressed then closes the drawer, which is open because
                // this button is inside it.
                mHolderFragment.showInfoPressed();
                longPress.setVisibility(View.VISIBLE);
                ((View) longPress.getParent()).invalidate();
                onBackPressed();
            }
        });
        longPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades the hint out over 500 ms and sets it to GONE only when the fade ends. The
                // dismissal is stored at once, so the hint stays hidden on later launches.
                AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
                hideAnim.setDuration(500);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        longPress.setVisibility(View.GONE);
                    }
                });
                longPress.startAnimation(hideAnim);
                ((View) longPress.getParent()).invalidate();
                Util.longPressedInfoClosed(MainActivity.this);
            }
        });
        // The seek bar progress is an index into rangeVals. With 7 values the progress runs from 0
        // to 6, and the last index means no limit.
        final int[] rangeVals = Util.getRangeValues(this);
        mRangeBar.setMax(rangeVals.length-1);
        mRangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setRangeTextBy(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The index is what gets stored; the kilometre value at that index is only used
                // for logging.
                int rangeIndex = mRangeBar.getProgress();
                int rangeInKm = rangeVals[rangeIndex];
                onRangeChange(rangeIndex);
                Logging.INSTANCE.logRange(MainActivity.this, rangeInKm);
            }
        });

        // Drives the toolbar's drawer indicator. R.string.yes and R.string.no serve as its open
        // and close accessibility descriptions; syncState in onPostCreate and the call in
        // onOptionsItemSelected complete the setup.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.yes, R.string.no) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Brings the icon in line with the refresh task state. It starts or clears the rotation only
     * when the two disagree, so an animation that is already running is not restarted.
     */
    private void setRefreshingAnimation() {
        boolean hasAnim = mRefreshIcon.getAnimation() != null;
        boolean refreshRunning = isRefreshingRunning();
        if(hasAnim != refreshRunning) {
            if(refreshRunning) {
                startRefreshAnimation();
            } else {
                mRefreshIcon.clearAnimation();
            }
        }
    }

    private void startRefreshAnimation() {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_around_center);
        mRefreshIcon.startAnimation(anim);
    }

    /**
     * A null state, as before any refresh has run, counts as not running.
     */
    private boolean isRefreshingRunning() {
        StateProvider.State state = StateProvider.getState(SHOPLIST_REFRESH_QUERY_KEY);
        return  (state != null && state == Task.TaskState.RUNNING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging.INSTANCE.log(this, Logging.Type.MAIN_ACTIVITY_RESUMED, null);
        IntentFilter filter = new IntentFilter(ACTION_FILTER_CHANGED);
        filter.addAction(ACTION_MANUAL_REFRESH_SUCCESS);
        filter.addAction(ACTION_CATEGORIES_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mListener, filter);
        Ottobus.getBus().register(mOttoListener);
        loadContent();
        setLastRefreshText();
        refreshShopCountNumber();
        // Starts the 30-second cycle again; onPause removes it, so posts do not pile up across
        // resumes.
        mHandler.postDelayed(mRefreshTextUpdateRunnable, sRefreshTextRefreshInterval);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging.INSTANCE.log(this, Logging.Type.MAIN_ACTIVITY_PAUSED, null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mListener);
        Ottobus.getBus().unregister(mOttoListener);
        mHandler.removeCallbacks(mRefreshTextUpdateRunnable);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the restored drawer state is in place.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle take the home button, so that button opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mHolderFragment != null) {
            Float zoom = mHolderFragment.getMapZoomLevel();
            LatLng mapPos = mHolderFragment.getMapPosition();
            String listSearchString = mToolbar.getSearchText();
            if (zoom != null) {
                outState.putFloat(DATA_MAP_ZOOM, zoom);
            }
            if (mapPos != null) {
                outState.putParcelable(DATA_MAP_TARGET, mapPos);
            }
            if (listSearchString != null) {
                outState.putString(DATA_SEARCH_STRING, listSearchString);
            }
        }
    }

    /**
     * Stores the toggled switch, reruns the filter and broadcasts. The activity's own receiver
     * then repaints the drawer, including the category list and the opened-now tint.
     */
    private void onFilterToggle() {
        FilterProvider.getInstance().toggleAllFilter(this);
        ShopFilter.getInstance().runNewFilter(this);
        Intent i = new Intent(ACTION_FILTER_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Unlike opened-now and category taps, a range change always reruns the filter, even while the
     * all-filter is off.
     */
    private void onRangeChange(int rangeIndex) {
        FilterProvider.getInstance().setRangeIndex(this, rangeIndex);
        setRangeTextBy(rangeIndex);
        ShopFilter.getInstance().runNewFilter(this);
        Intent i = new Intent(ACTION_FILTER_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * rangeIndex must be a valid index into the range values. The last index shows the infinity
     * sign instead of a distance: with 7 values, index 6 reads as infinity and index 2 as
     * Util.formatRange of rangeVals[2].
     */
    private void setRangeTextBy(int rangeIndex) {
        String rangeText;
        int[] rangeVals = Util.getRangeValues(this);
        int rangeInKms = rangeVals[rangeIndex];
        if (rangeIndex == rangeVals.length-1) {
            rangeText = getString(R.string.infinity_sign);
        } else {
            rangeText = Util.formatRange(this, rangeInKms);
        }
        mRangeText.setText(rangeText);
    }

    /**
     * Greys out the opened-now row while the all-filter is off. A transparent colour filter leaves
     * the icon unchanged, and the inactive colour tints it.
     */
    private void setOpenedNowFilterAlpha() {
        boolean activated = FilterProvider.getInstance().isAllFilter(this);
        int textColor;
        if(activated) {
            textColor = getResources().getColor(R.color.content_text_secondary);
        } else {
            textColor = getResources().getColor(R.color.content_text_inactive);
        }
        int iconTint = activated ? Color.TRANSPARENT : getResources().getColor(R.color.content_text_inactive);
        mNowOpenIcon.setColorFilter(iconTint);
        mNowOpenText.setTextColor(textColor);
    }

    /**
     * Shows the info panel until shops are in memory, then repaints every drawer control from the
     * values FilterProvider has stored. It is called from loadContent, from filter and category
     * broadcasts, and from memory state events.
     */
    private void setNavigationDrawerContent() {
        if(!ShopProvider.getInstance().hasShopInMemory()) {
            mInfoView.setVisibility(View.VISIBLE);
            mDataView.setVisibility(View.GONE);
        } else {
            mInfoView.setVisibility(View.GONE);
            mDataView.setVisibility(View.VISIBLE);

            mAllFilter.setImageResource(
                    FilterProvider.getInstance().isAllFilter(this) ? R.mipmap.ic_checked : R.mipmap.ic_unchecked);
            mNowOpenIcon.setImageResource(
                    FilterProvider.getInstance().isOpenedNowFilter(this) ? R.mipmap.ic_checked : R.mipmap.ic_unchecked);
            int rangeIndex = FilterProvider.getInstance().getRangeIndex(this);
            // setProgress fires onProgressChanged only when the value changes, so the direct
            // setRangeTextBy call below makes sure the label is also set when the progress stays
            // the same.
            mRangeBar.setProgress(rangeIndex);
            setRangeTextBy(rangeIndex);
            setNavigationFilterCategories();
            setLastRefreshText();
            setRefreshingAnimation();
            setOpenedNowFilterAlpha();
        }
    }

    private void hideNavdrawerIfVisible() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void toggleNavdrawer() {
        if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void setLastRefreshText() {
        mLastRefreshText.setText(String.format(getString(R.string.last_refresh), Util.getLastRefresh(this)));
    }

    /**
     * Categories may not be loaded yet; in that case the call is retried every 200 ms until they
     * are. A new list view and adapter are built only when the categories differ from the
     * adapter's; otherwise the existing adapter receives the new skip set and all-filter state.
     */
    private void setNavigationFilterCategories() {
        Map<String, Category> cats = ShopProvider.getInstance().getCategories();
        if(cats == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNavigationFilterCategories();
                }
            }, 200);
        } else {
            Collection<Category> catsCollection = cats.values();
            HashSet<Integer> skipCategories = FilterProvider.getInstance().getSkipCategories(this);
            boolean isAllFilter = FilterProvider.getInstance().isAllFilter(this);

            boolean needsRedraw = isCategoryListChange(catsCollection);
            if (needsRedraw) {
                mCategoryFilterWrapper.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(this);
                mCategoryListView = (LinearListView) inflater.inflate(R.layout.linear_listview_holder, mCategoryFilterWrapper, false);
                mCategoryListView.setOnItemClickListener(new CategoryClickListener());
                mCategoryListAdapter = new CategoryListAdapter(this, catsCollection, skipCategories, isAllFilter);
                mCategoryListView.setAdapter(mCategoryListAdapter);
                mCategoryFilterWrapper.addView(mCategoryListView);
            } else {
                mCategoryListAdapter.updateDataSet(catsCollection, skipCategories, isAllFilter);
                mCategoryListView.notifyAdapterChanged();
            }
        }
    }

    /**
     * Compares the new categories with the adapter's items by server id, position by position in
     * iteration order. A missing view or adapter, a different size, or any id mismatch counts as a
     * change; for example ids [3, 5] against adapter items [3, 7] mismatch at position 1.
     */
    private boolean isCategoryListChange(@NonNull Collection<Category> newCategories) {
        boolean changed = true;
        if(mCategoryListView != null && mCategoryListAdapter != null
                && newCategories.size() == mCategoryListAdapter.getCount()) {
            changed = false;
            int index=0;
            for(Category newItem : newCategories) {
                if(newItem.getServerId() != ((Category) mCategoryListAdapter.getItem(index++)).getServerId()) {
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Set in onDestroy before the superclass call, so callers see true from the start of
     * destruction onward.
     */
    public boolean isActivityDestroyed() {
        return isDestroyed;
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void setTitle(String title) {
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
    public boolean searchClicked() {
        return mToolbar.searchClicked();
    }

    @Override
    public void optionsMenuCreatedByFragment() {
        if(mSavedSearchString != null) {
            mToolbar.setSavedSearchString(mSavedSearchString);
            mSavedSearchString = null;
        }
    }

    @Override
    public void contentTouched() {
        if (mToolbar != null) {
            mToolbar.hideKeyboard(this);
        }
    }

    @Override
    public void closeNavigationDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Handles the activity's own local broadcasts. Filter and category changes repaint the drawer;
     * a successful manual refresh closes the drawer and stops the refresh icon from spinning.
     */
    private class LocalListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case ACTION_FILTER_CHANGED:
                    case ACTION_CATEGORIES_CHANGED:
                        setNavigationDrawerContent();
                        break;
                    case ACTION_MANUAL_REFRESH_SUCCESS:
                        hideNavdrawerIfVisible();
                        mRefreshIcon.clearAnimation();
                        break;
                }
            }
        }
    }

    /**
     * Registered on the Otto bus only while the activity is resumed; it routes StateChange events
     * by their item name.
     */
    private class OttoListener {
        public OttoListener() {
        }
        @Subscribe
        public void getOttoStateChange(StateChange stateChange) {
            // Refresh task events sync the spinner. A filter result reaching COLLECTED, or a
            // filter task entering RUNNING, refreshes the count. DB state events reload the
            // content, and memory events repaint the drawer once shops are present.
            if(stateChange.itemName.equals(SHOPLIST_REFRESH_QUERY_KEY)) {
                setRefreshingAnimation();
            } else if(stateChange.itemName.equals(ShopFilter.FILTER_RESOURCE)) {
                if(stateChange.stateObject.getState() == ShopFilter.FilterState.COLLECTED) {
                    refreshShopCountNumber();
                }
            } else if(stateChange.itemName.equals(ShopFilter.FILTER_TASK)) {
                if(stateChange.stateObject.getState() == Task.TaskState.RUNNING) {
                    refreshShopCountNumber();
                }
            } else if(stateChange.itemName.equals(ShopProvider.DB_STATE_KEY)) {
                loadContent(); // setNavigationDrawerContent() is called herein
            } else if(stateChange.itemName.equals(ShopProvider.MEMORY_STATE_KEY) &&
                    ShopProvider.getInstance().hasShopInMemory()) {
                setNavigationDrawerContent();
            }
        }
    }

    private class CategoryClickListener implements LinearListView.OnItemClickListener {
        @Override
        public void onItemClick(Object item, int position) {
            Category category = (Category) item;
            FilterProvider.getInstance().toggleCategoryFilter(MainActivity.this, category);
            setNavigationFilterCategories();
            if(FilterProvider.getInstance().isAllFilter(MainActivity.this)) {
                Intent intent = new Intent(ACTION_FILTER_CHANGED);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                ShopFilter.getInstance().runNewFilter(MainActivity.this);
                Logging.INSTANCE.logCategoryClick(MainActivity.this, true);
            } else {
                Logging.INSTANCE.logCategoryInactiveClick(MainActivity.this, true);
            }
        }

        @Override
        public boolean onItemLongClick(Object item, int position) {
            Category category = (Category) item;
            HashSet<Integer> skipCats = FilterProvider.getInstance().getSkipCategories(MainActivity.this);
            Map<String, Category> cats = ShopProvider.getInstance().getCategories();
            if(cats != null) {
                Collection<Category> allCats = cats.values();
                HashSet<Integer> otherActiveCats = new HashSet<>();
                for(Category cat : allCats) {
                    if(!skipCats.contains(cat.getServerId()) && cat.getServerId() != category.getServerId()) {
                        otherActiveCats.add(cat.getServerId());
                    }
                }
                boolean isActEnabled = !skipCats.contains(category.getServerId());
                if(isActEnabled && !otherActiveCats.isEmpty()) {
                    for(int catId : otherActiveCats) {
                        FilterProvider.getInstance().toggleCategoryFilter(MainActivity.this, catId);
                    }
                } else if(isActEnabled) {
                    for(int catId : skipCats) {
                        FilterProvider.getInstance().toggleCategoryFilter(MainActivity.this, catId);
                    }
                } else {
                    for(int catId : otherActiveCats) {
                        FilterProvider.getInstance().toggleCategoryFilter(MainActivity.this, catId);
                    }
                    FilterProvider.getInstance().toggleCategoryFilter(MainActivity.this, category);
                }
            }
            setNavigationFilterCategories();
            // As with a tap, the filter is rerun and announced only while the all-filter is on;
            // the log call's false flag marks this as a long press.
            if(FilterProvider.getInstance().isAllFilter(MainActivity.this)) {
                Intent intent = new Intent(ACTION_FILTER_CHANGED);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                ShopFilter.getInstance().runNewFilter(MainActivity.this);
                Logging.INSTANCE.logCategoryClick(MainActivity.this, false);
            } else {
                Logging.INSTANCE.logCategoryInactiveClick(MainActivity.this, false);
            }

            return true;
        }
    }
}
