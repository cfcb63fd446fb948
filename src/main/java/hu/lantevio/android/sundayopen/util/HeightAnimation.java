/*
 * Grows or shrinks a view's layout height linearly from a start value to an end value by rewriting
 * its params on every frame. The view's layout params must be RelativeLayout.LayoutParams, because
 * both methods cast to that type.
 */
package hu.lantevio.android.sundayopen.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class HeightAnimation extends Animation {

    private final View mAnimatedView;
    private final int mStartHeight;
    private final int mDiffMove;

    public HeightAnimation( View view, int duration, int startHeight, int endHeight ) {
        setDuration( duration );
        mAnimatedView = view;
        mStartHeight = startHeight;
        mDiffMove = endHeight - startHeight;
        initView();
    }
    
    private void initView() {
        // A GONE view is first set to height 0 and made VISIBLE, so it joins the layout at zero
        // height until the first frame sets startHeight.
        if( mAnimatedView.getVisibility() == View.GONE ) {
           RelativeLayout.LayoutParams params = 
                   ( RelativeLayout.LayoutParams ) mAnimatedView.getLayoutParams();
           params.height = 0;
           mAnimatedView.setLayoutParams( params );
           mAnimatedView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void applyTransformation( float interpolatedTime, Transformation t ) {
        super.applyTransformation( interpolatedTime, t );
        RelativeLayout.LayoutParams params = 
                ( RelativeLayout.LayoutParams ) mAnimatedView.getLayoutParams();
        // Linear and truncated toward zero: start 100 and end 300 at time 0.5 give 200. From time
        // 1 on, the exact end height is set, so truncation cannot leave it short.
        if( interpolatedTime < 1.f ) {
            params.height = mStartHeight + ( int ) (mDiffMove * interpolatedTime);
        } else {
            params.height = mStartHeight + mDiffMove;
        }
        mAnimatedView.requestLayout();
    }
}
