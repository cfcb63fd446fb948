/*
 * Wires the views of MainActivity's layout into the activity's package-visible fields, and clears
 * those references again. bind looks up each id through the finder on the given source and casts
 * the view to the field's declared type. unbind sets the same thirteen fields back to null. Every
 * lookup is a required lookup, so bind only works once the layout holding all thirteen ids is in
 * place; MainActivity calls it right after setContentView.
 */
package hu.lantevio.android.sundayopen.view;

import android.view.View;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines first finds the view by id and then casts it to the field's type. The
   * quoted text names the field and is only used to describe a lookup or cast that fails.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.range, "field 'mRangeBar'");
    target.mRangeBar = finder.castView(view, R.id.range, "field 'mRangeBar'");
    view = finder.findRequiredView(source, R.id.range_text, "field 'mRangeText'");
    target.mRangeText = finder.castView(view, R.id.range_text, "field 'mRangeText'");
    view = finder.findRequiredView(source, R.id.category_filter_wrapper, "field 'mCategoryFilterWrapper'");
    target.mCategoryFilterWrapper = finder.castView(view, R.id.category_filter_wrapper, "field 'mCategoryFilterWrapper'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    // mInfoView and mDataView are declared as plain View, so they are assigned without a cast.
    view = finder.findRequiredView(source, R.id.info_wrapper, "field 'mInfoView'");
    target.mInfoView = view;
    view = finder.findRequiredView(source, R.id.data_wrapper, "field 'mDataView'");
    target.mDataView = view;
    view = finder.findRequiredView(source, R.id.now_open_checkbox, "field 'mNowOpenIcon'");
    target.mNowOpenIcon = finder.castView(view, R.id.now_open_checkbox, "field 'mNowOpenIcon'");
    view = finder.findRequiredView(source, R.id.now_open_text, "field 'mNowOpenText'");
    target.mNowOpenText = finder.castView(view, R.id.now_open_text, "field 'mNowOpenText'");
    view = finder.findRequiredView(source, R.id.manual_refresh_text, "field 'mLastRefreshText'");
    target.mLastRefreshText = finder.castView(view, R.id.manual_refresh_text, "field 'mLastRefreshText'");
    view = finder.findRequiredView(source, R.id.manual_refresh_icon, "field 'mRefreshIcon'");
    target.mRefreshIcon = finder.castView(view, R.id.manual_refresh_icon, "field 'mRefreshIcon'");
    view = finder.findRequiredView(source, R.id.filter_onoff, "field 'mAllFilter'");
    target.mAllFilter = finder.castView(view, R.id.filter_onoff, "field 'mAllFilter'");
    view = finder.findRequiredView(source, R.id.filter_counter, "field 'mCountShopText'");
    target.mCountShopText = finder.castView(view, R.id.filter_counter, "field 'mCountShopText'");
  }

  /**
   * Clears exactly the fields that bind set. Only the activity's references are dropped; the views
   * themselves are not changed.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mRangeBar = null;
    target.mRangeText = null;
    target.mCategoryFilterWrapper = null;
    target.mDrawerLayout = null;
    target.mInfoView = null;
    target.mDataView = null;
    target.mNowOpenIcon = null;
    target.mNowOpenText = null;
    target.mLastRefreshText = null;
    target.mRefreshIcon = null;
    target.mAllFilter = null;
    target.mCountShopText = null;
  }
}
