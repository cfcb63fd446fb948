/*
 * Binds the tablet fragment's three progress-bar views into its fields and releases them again.
 * bind looks up each id with findRequiredView and casts to the field type where needed. unbind
 * nulls the same fields, so no view references remain after the layout is gone.
 */
package hu.lantevio.android.sundayopen.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;

public class MainTabletFragment$$ViewBinder<T extends MainTabletFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.global_progbar, "field 'mProgBar'");
    target.mProgBar = finder.<ProgressBar>castView(view, R.id.global_progbar, "field 'mProgBar'");
    view = finder.findRequiredView(source, R.id.progbar_wrap, "field 'mProgBarWrap'");
    // The wrapper is stored as a plain View, so no cast is applied.
    target.mProgBarWrap = view;
    view = finder.findRequiredView(source, R.id.progbar_text, "field 'mProgBarText'");
    target.mProgBarText = finder.<TextView>castView(view, R.id.progbar_text, "field 'mProgBarText'");
  }

  @Override public void unbind(T target) {
    target.mProgBar = null;
    target.mProgBarWrap = null;
    target.mProgBarText = null;
  }
}
