/*
 * Binds the pager fragment's four layout views into its fields and releases them again. bind looks
 * up each id with findRequiredView, which fails if the id is missing, and casts the view to the
 * field's type. unbind sets the same four fields to null, so the fragment holds no views after its
 * layout is gone.
 */
package hu.lantevio.android.sundayopen.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.view.extension.NonSwipeViewPager;

public class MainPagerFragment$$ViewBinder<T extends MainPagerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
    target.mViewPager = finder.<NonSwipeViewPager>castView(view, R.id.pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.global_progbar, "field 'mProgBar'");
    target.mProgBar = finder.<ProgressBar>castView(view, R.id.global_progbar, "field 'mProgBar'");
    view = finder.findRequiredView(source, R.id.progbar_wrap, "field 'mProgBarWrap'");
    // No cast is needed here because the wrapper field is a plain View.
    target.mProgBarWrap = view;
    view = finder.findRequiredView(source, R.id.progbar_text, "field 'mProgBarText'");
    target.mProgBarText = finder.<TextView>castView(view, R.id.progbar_text, "field 'mProgBarText'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.mProgBar = null;
    target.mProgBarWrap = null;
    target.mProgBarText = null;
  }
}
