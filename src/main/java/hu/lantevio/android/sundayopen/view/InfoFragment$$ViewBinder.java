/*
 * Links InfoFragment's annotated view fields to views found by id in the given source. It also
 * sends debounced clicks on the retry button to onRetryClick, and unbind sets the same fields back
 * to null.
 */
package hu.lantevio.android.sundayopen.view;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import hu.lantevio.android.sundayopen.R;

public class InfoFragment$$ViewBinder<T extends InfoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from the source, and the quoted text names the
    // field in that error. castView then converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.info_text, "field 'mInfo'");
    target.mInfo = finder.castView(view, R.id.info_text, "field 'mInfo'");
    view = finder.findRequiredView(source, R.id.retry, "field 'mRetry' and method 'onRetryClick'");
    target.mRetry = finder.castView(view, R.id.retry, "field 'mRetry'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onRetryClick();
      }
    });
    view = finder.findRequiredView(source, R.id.db_insert_progress, "field 'mInsertProgress'");
    target.mInsertProgress = finder.castView(view, R.id.db_insert_progress, "field 'mInsertProgress'");
    view = finder.findRequiredView(source, R.id.progress_info, "field 'mProgressInfo'");
    // mProgressInfo and mLongInfo are declared as plain View, so the found view is assigned
    // directly without castView.
    target.mProgressInfo = view;
    view = finder.findRequiredView(source, R.id.saved_item_prog, "field 'mSavedItems'");
    target.mSavedItems = finder.castView(view, R.id.saved_item_prog, "field 'mSavedItems'");
    view = finder.findRequiredView(source, R.id.percentage, "field 'mPercentage'");
    target.mPercentage = finder.castView(view, R.id.percentage, "field 'mPercentage'");
    view = finder.findRequiredView(source, R.id.long_info_text_while_loading, "field 'mLongInfo'");
    target.mLongInfo = view;
  }

  /**
   * Clears every bound field so the fragment holds no view references after its view is gone. The
   * click listener set on the retry button is not removed here.
   */
  @Override public void unbind(T target) {
    target.mInfo = null;
    target.mRetry = null;
    target.mInsertProgress = null;
    target.mProgressInfo = null;
    target.mSavedItems = null;
    target.mPercentage = null;
    target.mLongInfo = null;
  }
}
