/*
 * Connects the views of an inflated shop dialog layout to the fields of a ShopDialogFragment and
 * later clears them. bind looks up each id under source through the finder. TextView, LinearLayout
 * and LinearListView fields are cast to their declared types, while plain View fields take the
 * found view as is. unbind nulls the same fourteen fields that bind sets, so the fragment stops
 * referring to the old view tree.
 */
package hu.lantevio.android.sundayopen.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.view.extension.LinearListView;

public class ShopDialogFragment$$ViewBinder<T extends hu.lantevio.android.sundayopen.view.ShopDialogFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when the id is absent from source, and castView fails when the view has
   * another type. Either way the quoted field text names which field could not be bound.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.shop_name, "field 'shopName'");
    target.shopName = finder.<TextView>castView(view, R.id.shop_name, "field 'shopName'");
    view = finder.findRequiredView(source, R.id.shop_address, "field 'shopAddress'");
    target.shopAddress = finder.<TextView>castView(view, R.id.shop_address, "field 'shopAddress'");
    view = finder.findRequiredView(source, R.id.category_name, "field 'category'");
    target.category = finder.<TextView>castView(view, R.id.category_name, "field 'category'");
    view = finder.findRequiredView(source, R.id.distance, "field 'distance'");
    target.distance = finder.<TextView>castView(view, R.id.distance, "field 'distance'");
    view = finder.findRequiredView(source, R.id.openings, "field 'mOpenings'");
    target.mOpenings = finder.<LinearListView>castView(view, R.id.openings, "field 'mOpenings'");
    view = finder.findRequiredView(source, R.id.stars_holder, "field 'mStarsHolder'");
    target.mStarsHolder = finder.<LinearLayout>castView(view, R.id.stars_holder, "field 'mStarsHolder'");
    view = finder.findRequiredView(source, R.id.vote_count_text, "field 'mVoteCount'");
    target.mVoteCount = finder.<TextView>castView(view, R.id.vote_count_text, "field 'mVoteCount'");
    // This id and the next six go into fields typed View, so no cast step is needed.
    view = finder.findRequiredView(source, R.id.vote_count, "field 'mVoteCountWrap'");
    target.mVoteCountWrap = view;
    view = finder.findRequiredView(source, R.id.pan_to_shop, "field 'panToShop'");
    target.panToShop = view;
    view = finder.findRequiredView(source, R.id.navi, "field 'naviButton'");
    target.naviButton = view;
    view = finder.findRequiredView(source, R.id.rate_down, "field 'rateDownButton'");
    target.rateDownButton = view;
    view = finder.findRequiredView(source, R.id.rate_up, "field 'rateUpButton'");
    target.rateUpButton = view;
    view = finder.findRequiredView(source, R.id.more_menu, "field 'moreButton'");
    target.moreButton = view;
    view = finder.findRequiredView(source, R.id.rating_row, "field 'ratingRow'");
    target.ratingRow = view;
  }

  /**
   * Only the fields are nulled here; the views themselves and any listeners set on them are left
   * untouched.
   */
  @Override public void unbind(final T target) {
    target.shopName = null;
    target.shopAddress = null;
    target.category = null;
    target.distance = null;
    target.mOpenings = null;
    target.mStarsHolder = null;
    target.mVoteCount = null;
    target.mVoteCountWrap = null;
    target.panToShop = null;
    target.naviButton = null;
    target.rateDownButton = null;
    target.rateUpButton = null;
    target.moreButton = null;
    target.ratingRow = null;
  }
}
