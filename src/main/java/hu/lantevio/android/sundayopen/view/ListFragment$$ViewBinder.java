/*
 * Links ListFragment's RecyclerView and info text fields to views found by id, and unbind sets
 * both fields back to null.
 */
package hu.lantevio.android.sundayopen.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;

public class ListFragment$$ViewBinder<T extends ListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is missing, and castView converts the view to the field's
    // type.
    view = finder.findRequiredView(source, R.id.shops_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.shops_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.shoplist_info_text, "field 'mInfoText'");
    target.mInfoText = finder.castView(view, R.id.shoplist_info_text, "field 'mInfoText'");
  }

  @Override public void unbind(T target) {
    target.mListView = null;
    target.mInfoText = null;
  }
}
