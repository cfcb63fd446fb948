/*
 * Slides a view sideways by moving its left margin linearly from a start value to an end value,
 * keeping the other three margins. The view's layout params must be MarginLayoutParams. The
 * constructor puts the view at the start margin and shows it if it is GONE; each frame then
 * rewrites the margin and requests layout.
 */
package hu.lantevio.android.sundayopen.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HorizontalAnimation extends Animation {

    private final View mAnimatedView;
    private final int mStartMargin;
    private final int mDiffMove;

    public HorizontalAnimation( View view, int duration, int startMargin, int end ) {
        setDuration( duration );
        mAnimatedView = view;
        mStartMargin = startMargin;
        mDiffMove = end - mStartMargin;
        initView();
    }

    private void initView() {
        ViewGroup.MarginLayoutParams params = ( ViewGroup.MarginLayoutParams ) 
                mAnimatedView.getLayoutParams();
        // The margin is set without requestLayout here, so it takes effect on the next layout
        // pass, at the latest when the first frame requests one.
        params.setMargins(
                mStartMargin, 
                params.topMargin, 
                params.rightMargin, 
                params.bottomMargin 
        );        
        if( mAnimatedView.getVisibility() == View.GONE ) {
            mAnimatedView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void applyTransformation( float interpolatedTime, Transformation t ) {
        super.applyTransformation( interpolatedTime, t );
        ViewGroup.MarginLayoutParams params =( ViewGroup.MarginLayoutParams ) 
                mAnimatedView.getLayoutParams();
        // Example: start 0 and end -240 at time 0.25 give -60. Times of 1 or more set the end
        // value exactly, so the last frame lands on it despite int truncation.
        if( interpolatedTime < 1.f ) {
            params.setMargins(
                    mStartMargin + (int) (mDiffMove * interpolatedTime), 
                    params.topMargin,
                    params.rightMargin, 
                    params.bottomMargin 
            );
        } else {
            params.setMargins(
                    mStartMargin + mDiffMove, 
                    params.topMargin,
                    params.rightMargin,
                    params.bottomMargin 
            );            
        }
        mAnimatedView.requestLayout();
    }
}
