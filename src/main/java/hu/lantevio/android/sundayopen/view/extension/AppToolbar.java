/*
 * Extends the toolbar with a search field that expands over the title when the search item is
 * toggled, and collapses again on the next toggle. searchClicked switches between setupSearch and
 * tearDownSearch, guarded by isSearchMode. While searching, the title and subtitle are kept in a
 * cache and shown again when the collapse animation ends. Typing is debounced through a
 * main-thread Handler, and only the last edit in each wait window filters shops and broadcasts
 * ACTION_FILTER_CHANGED locally. bindViews, started from onFinishInflate, binds the views, retries
 * until the menu item exists and replays a search string saved with setSavedSearchString.
 */
package hu.lantevio.android.sundayopen.view.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.util.Logging;
import hu.lantevio.android.sundayopen.util.Util;
import hu.lantevio.android.sundayopen.view.MainActivity;

public class AppToolbar extends Toolbar {

    private ActionMenuItemView mSearchMenu;
    private EditText mSearchField;
    /**
     * Main-looper handler used for both the typing debounce and the bindViews retries.
     */
    private Handler mHandler;
    private View mSearchWrap;
    /**
     * True from setupSearch, or from a restored search, until tearDownSearch; decides whether
     * setTitle and setSubtitle reach the view.
     */
    private boolean isSearchMode = false;
    private int mAnimSpeed;
    private CharSequence cachedTitle;
    private CharSequence cachedSubtitle;
    private MainActivity mActivity;
    /**
     * Pending debounced search, or null; kept so it can be cancelled before it runs.
     */
    private Runnable mSearchCallback;
    /**
     * Search text to restore on the next bindViews pass that finds the menu; cleared once applied.
     */
    private String mSavedSearchString;

    public AppToolbar(Context context) {
        super(context);
        init();
    }

    public AppToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.app_toolbar, this);
        // Platform short animation duration, used for both the expand and the collapse.
        mAnimSpeed = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mHandler = new Handler(getContext().getMainLooper());
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    public void hideKeyboard(Activity activity) {
        Util.hideSoftKeyboard(activity, mSearchField);
    }

    /**
     * tries caps the retries: onFinishInflate passes 20, each retry is posted 20 ms later with one
     * fewer, and 0 stops the menu lookup, so the search item is sought for about 400 ms at most.
     */
    public void bindViews(final int tries) {
        // Runs when no activity is set yet or the set one is still alive, so delayed retries stop
        // once it is destroyed.
        if (mActivity == null || !mActivity.isActivityDestroyed()) {
            // The field and its watcher are bound only once, so later calls do not add a second
            // listener.
            if (mSearchWrap == null || mSearchField == null) {
                mSearchWrap = ButterKnife.findById(this, R.id.search_frame);
                mSearchField = ButterKnife.findById(this, R.id.search_field);
                mSearchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        newSearch();
                    }
                });
            }
            if (tries != 0 && mSearchMenu == null) {
                mSearchMenu = ButterKnife.findById(this, R.id.list_search_toggle);

                // The menu may not be inflated yet; retry shortly
                if (mSearchMenu == null && getMenu().size() == 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindViews(tries - 1);
                        }
                    }, 20);
                } else {
                    // Reached once the item is found, or once the menu has items but not this one;
                    // a pending saved search is then restored without animation.
                    if (mSavedSearchString != null) {
                        isSearchMode = true;
                        cacheTitles();
                        // setText fires afterTextChanged and schedules a search;
                        // removeSearchCallback below cancels it, so restoring does not run the
                        // filter again.
                        mSearchField.setText(mSavedSearchString);
                        Util.hideSoftKeyboard(mActivity, mSearchField);
                        removeSearchCallback();
                        mSavedSearchString = null;
                        if (mSearchMenu != null) {
                            mSearchMenu.setIcon(getResources().getDrawable(R.mipmap.ic_action_cancel_light));
                            mSearchMenu.setTitle(getResources().getString(R.string.cancel_search));
                        }
                        mSearchWrap.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                        mSearchWrap.requestLayout();
                    }
                }
            }
        }
    }

    private void newSearch() {
        // Each keystroke cancels the pending search and posts a new one wait_before_text_search ms
        // later, so only a pause in typing runs the filter.
        removeSearchCallback();
        mSearchCallback = new SearchCallback();
        mHandler.postDelayed(mSearchCallback, getResources().getInteger(R.integer.wait_before_text_search));
    }

    private class SearchCallback implements Runnable {
        @Override
        public void run() {
            // Does nothing until setActivity has been called.
            if (mActivity != null) {
                ShopFilter.getInstance().runNewFilter(mActivity, getSearchText());
                Intent intent = new Intent(MainActivity.ACTION_FILTER_CHANGED);
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                Logging.INSTANCE.log(mActivity, Logging.Type.SEARCH_PERFORMED, new Logging.LogSearchParams(getSearchText()));
            }
        }
    }

    private void removeSearchCallback() {
        if (mSearchCallback != null && mHandler != null) {
            mHandler.removeCallbacks(mSearchCallback);
        }
        mSearchCallback = null;
    }

    private synchronized void tearDownSearch() {
        if (isSearchMode) {
            isSearchMode = false;
            // Records whether there was text to clear; an already empty field means the filter
            // needs no rerun.
            boolean textErased = mSearchField.getText().length() != 0;
            // Clearing fires the watcher; the next call cancels that debounced search, so the
            // filter runs at most once, directly below.
            mSearchField.setText("");
            removeSearchCallback();
            if (textErased) {
                // getSearchText now returns null because the field is empty.
                ShopFilter.getInstance().runNewFilter(mActivity, getSearchText());
                Intent intent = new Intent(MainActivity.ACTION_FILTER_CHANGED);
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
            if (mSearchMenu != null) {
                mSearchMenu.setIcon(getResources().getDrawable(R.mipmap.ic_action_search_light));
                mSearchMenu.setTitle(getResources().getString(R.string.search));
            }
            // Collapses the frame from its current width to 0.
            final ResizeWidthAnimation anim = new ResizeWidthAnimation(mSearchWrap, 0);
            anim.setDuration(mAnimSpeed);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The titles reappear only after the frame has fully collapsed.
                    AppToolbar.super.setTitle(cachedTitle);
                    AppToolbar.super.setSubtitle(cachedSubtitle);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mSearchWrap.startAnimation(anim);
            mSearchField.clearFocus();
            Util.hideSoftKeyboard(mActivity, mSearchField);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews(20);
    }

    /**
     * Returns true when this call entered search mode and false when it left it.
     */
    public boolean searchClicked() {
        boolean enteredSearch;
        if (!isSearchMode) {
            setupSearch();
            enteredSearch = true;
        } else {
            tearDownSearch();
            enteredSearch = false;
        }
        return enteredSearch;
    }

    /**
     * Keeps the cache in sync, so a title set during search mode is the one shown after teardown.
     * During search mode it is only cached, so it stays hidden until then.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (!isSearchMode) {
            super.setTitle(title);
        }
        this.cachedTitle = title;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (!isSearchMode) {
            super.setSubtitle(subtitle);
        }
        this.cachedSubtitle = subtitle;
    }

    /**
     * Saves the titles on show and blanks them through super; the overrides, with isSearchMode
     * already true, would leave the view untouched and write null into the cache.
     */
    private void cacheTitles() {
        cachedTitle = getTitle();
        cachedSubtitle = getSubtitle();
        super.setTitle(null);
        super.setSubtitle(null);
    }

    private synchronized void setupSearch() {
        if (!isSearchMode) {
            isSearchMode = true;
            cacheTitles();
            if (mSearchMenu != null) {
                mSearchMenu.setIcon(getResources().getDrawable(R.mipmap.ic_action_cancel_light));
                mSearchMenu.setTitle(getResources().getString(R.string.cancel_search));
                int[] pos = new int[2];
                mSearchMenu.getLocationOnScreen(pos);
                int menuWidth = mSearchMenu.getWidth();
                // The target width is the search icon's screen x minus its width; for example, an
                // icon at x 900 that is 96 px wide gives 804 px.
                int width = pos[0] - menuWidth;

                ResizeWidthAnimation anim = new ResizeWidthAnimation(mSearchWrap, width);
                anim.setDuration(mAnimSpeed);
                mSearchWrap.startAnimation(anim);
            } else {
                mSearchWrap.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                mSearchWrap.requestLayout();
            }
            mSearchField.requestFocus();
            Util.showSoftKeyboard(getContext(), mSearchField);
        }
    }

    public String getSearchText() {
        String text = null;
        if (mSearchField != null) {
            String searchText = mSearchField.getText().toString().trim();
            // Blank input gives null instead of an empty string; for example "   " gives null,
            // while " abc " is trimmed before normalizing.
            if (searchText.length() > 0) {
                text = Util.normalizeString(searchText);
            }
        }
        return text;
    }

    public void setSavedSearchString(String savedSearchString) {
        this.mSavedSearchString = savedSearchString;
    }

    /**
     * Animates a view's layout width linearly toward a target, requesting a layout on every frame.
     */
    private static class ResizeWidthAnimation extends Animation {
        private int mWidth;
        private int mStartWidth;
        private View mView;

        public ResizeWidthAnimation(View view, int width) {
            mView = view;
            mWidth = width;
            // The start width is taken when the animation is built, not when it starts.
            mStartWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For a start of 0 and a target of 804, an interpolatedTime of 0.5 gives 402.
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
