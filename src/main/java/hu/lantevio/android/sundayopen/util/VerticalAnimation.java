/*
 * Animates a view's top margin from one offset to another, both measured from the margin the view
 * had when the animation was built. The constructor already moves the view to the start offset and
 * makes a GONE view visible, so building the animation changes the layout even before it starts.
 * Each frame then sets the margin to a linear step between the two offsets and requests a new
 * layout.
 */
package hu.lantevio.android.sundayopen.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class VerticalAnimation extends Animation
{
    private final View mAnimatedView;

    private final int mTopStart;

    /**
     * Signed distance to travel. For example, moving from 0 to -200 stores -200, so the view moves
     * up.
     */
    private final int mDiffMove;

    /**
     * Holds the top margin from before the start offset was added. Every frame adds its offsets to
     * this value and not to the current margin, so the steps never build on each other.
     */
    private int originalMargin;

    public VerticalAnimation(View view, int durationMs, int moveViewFrom, int moveViewTo)
    {
        setDuration(durationMs);
        mAnimatedView = view;
        mTopStart = moveViewFrom;
        mDiffMove = moveViewTo - moveViewFrom;
        this.initView();
    }

    private void initView()
    {
        // The view must already have margin-capable layout params, or this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mAnimatedView.getLayoutParams();
        originalMargin = layoutParams.topMargin;
        layoutParams.setMargins(layoutParams.leftMargin, mTopStart + layoutParams.topMargin, layoutParams.rightMargin,
                layoutParams.bottomMargin);
        if (mAnimatedView.getVisibility() == View.GONE) {
            mAnimatedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mAnimatedView.getLayoutParams();
        // Example: with originalMargin 10, start 0 and end 100, a time of 0.5 gives a margin of 10
        // + 0 + 50 = 60. The cast truncates toward zero, so the final branch sets the exact end
        // margin of 110. The margin is not restored after the animation ends.
        if (interpolatedTime < 1.0f) {
            layoutParams.setMargins(layoutParams.leftMargin,
                    originalMargin + mTopStart + (int) (mDiffMove * interpolatedTime), layoutParams.rightMargin,
                    layoutParams.bottomMargin);
        } else {
            layoutParams.setMargins(layoutParams.leftMargin, originalMargin + mTopStart + mDiffMove,
                    layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        mAnimatedView.requestLayout();
    }
}
