/*
 * Builds a row of five stars, or a no-rating placeholder, into a ViewGroup from up-vote and
 * down-vote counts.
 */
package hu.lantevio.android.sundayopen.view.extension;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hu.lantevio.android.sundayopen.R;

public class StarDisplayer {
    private final LayoutInflater mInflater;
    private final ViewGroup mViewGroup;
    private final int mStarLayout;
    private final double mRating;
    private final boolean mHasRating;

    public StarDisplayer(Context context, ViewGroup viewGroup, int starLayout, int voteUp, int voteDown) {
        this.mInflater = LayoutInflater.from(context);
        this.mViewGroup = viewGroup;
        this.mStarLayout = starLayout;
        int voteCount = voteUp + voteDown;
        // With no votes, the ratio below is 0/0, which is NaN in double arithmetic, but mHasRating
        // then keeps addStars from reading mRating.
        mHasRating = voteCount > 0;
        double ratio = 1.0 * voteUp / voteCount;
        // Maps the up-vote ratio onto a 1..5 star scale
        mRating = 1 + 4 * ratio;
    }

    public void addStars() {
        // Existing children are removed first, so repeated calls do not stack rows.
        mViewGroup.removeAllViews();
        if (!mHasRating) {
            View noRating = mInflater.inflate(R.layout.no_rating_yet_layout, mViewGroup, false);
            mViewGroup.addView(noRating);
        } else {
            for (int i = 0; i < 5; i++) {
                ImageView star = (ImageView) mInflater.inflate(mStarLayout, mViewGroup, false);
                // Star i is full when the rating exceeds i by more than 0.75 and half when it
                // exceeds i by more than 0.25; 5 up and 3 down give 3.5, so three full stars, one
                // half and one empty.
                if (mRating - i > 0.75) {
                    star.setImageResource(R.mipmap.ic_star);
                } else if (mRating - i > 0.25) {
                    star.setImageResource(R.mipmap.ic_half_star);
                } else {
                    star.setImageResource(R.mipmap.ic_star_empty);
                }
                mViewGroup.addView(star);
            }
        }
    }
}
