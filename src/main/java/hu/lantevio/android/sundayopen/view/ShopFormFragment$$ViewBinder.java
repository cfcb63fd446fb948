/*
 * Binds the six form views of a ShopFormFragment to its fields and clears them again. In bind,
 * each field is found by layout id under the given source and cast to the field's type; the quoted
 * field name labels the error if a view is missing or has the wrong type. In unbind, the same six
 * fields are set back to null.
 */
package hu.lantevio.android.sundayopen.view;

import android.view.View;

public class ShopFormFragment$$ViewBinder<T extends hu.lantevio.android.sundayopen.view.ShopFormFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, hu.lantevio.android.sundayopen.R.id.form_scroll, "field 'mForm'");
    target.mForm = finder.castView(view, hu.lantevio.android.sundayopen.R.id.form_scroll, "field 'mForm'");
    view = finder.findRequiredView(source, hu.lantevio.android.sundayopen.R.id.shop_name, "field 'mShopName'");
    target.mShopName = finder.castView(view, hu.lantevio.android.sundayopen.R.id.shop_name, "field 'mShopName'");
    view = finder.findRequiredView(source, hu.lantevio.android.sundayopen.R.id.shop_address, "field 'mShopAddress'");
    target.mShopAddress = finder.castView(view, hu.lantevio.android.sundayopen.R.id.shop_address, "field 'mShopAddress'");
    view = finder.findRequiredView(source, hu.lantevio.android.sundayopen.R.id.category_spinner, "field 'mCategorySpinner'");
    target.mCategorySpinner = finder.castView(view, hu.lantevio.android.sundayopen.R.id.category_spinner, "field 'mCategorySpinner'");
    view = finder.findRequiredView(source, hu.lantevio.android.sundayopen.R.id.button_negative, "field 'mNegative'");
    target.mNegative = finder.castView(view, hu.lantevio.android.sundayopen.R.id.button_negative, "field 'mNegative'");
    view = finder.findRequiredView(source, hu.lantevio.android.sundayopen.R.id.button_positive, "field 'mPositive'");
    target.mPositive = finder.castView(view, hu.lantevio.android.sundayopen.R.id.button_positive, "field 'mPositive'");
  }

  @Override public void unbind(T target) {
    target.mForm = null;
    target.mShopName = null;
    target.mShopAddress = null;
    target.mCategorySpinner = null;
    target.mNegative = null;
    target.mPositive = null;
  }
}
