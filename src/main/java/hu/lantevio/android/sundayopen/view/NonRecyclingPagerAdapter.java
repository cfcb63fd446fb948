package hu.lantevio.android.sundayopen.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over fixed fragment instances that stay alive: getItem always gives the same
 * fragment for a position, it is added once and never removed or detached, so the map keeps its
 * state while the list shows. A different fragment found under the page's tag (one the fragment
 * manager restored after recreation) is replaced by the instance from getItem.
 */
public abstract class NonRecyclingPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    public NonRecyclingPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * The fragment of the page. It must be the same instance on every call for a position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Identifies the page in the fragment's tag. Defaults to the position.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        String tag = makeTag(container.getId(), getItemId(position));
        Fragment existing = mFragmentManager.findFragmentByTag(tag);
        if (existing != fragment) {
            if (existing != null) {
                mCurTransaction.remove(existing);
            }
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // pages stay alive
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }
}
