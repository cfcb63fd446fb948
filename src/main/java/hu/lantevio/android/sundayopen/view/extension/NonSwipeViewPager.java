package hu.lantevio.android.sundayopen.view.extension;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the handset layout that a finger cannot swipe. Pages change only in code: page 0
 * is the map and page 1 is the list.
 */
public class NonSwipeViewPager extends ViewPager {

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Moves from the given page to the other one: from the map (0) to the list (1), from any
     * other page to the map.
     */
    public void toggle(int currentPosition) {
        setCurrentItem(currentPosition == 0 ? 1 : 0);
    }
}
