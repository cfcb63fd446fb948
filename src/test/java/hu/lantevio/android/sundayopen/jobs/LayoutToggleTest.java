/*
 * Checks which holder fragment the main activity shows for the screen size: on a phone a pager
 * toggled between map and list, and after the qualifiers change to a 900 dp wide landscape screen,
 * a split view. holder finds the fragment by its class-name tag. onScreen tests that some part of
 * a view is visible. location gives a view's x on screen, which orders map and list from left to
 * right.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.view.AMainHolderFragment;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.MainPagerFragment;
import hu.lantevio.android.sundayopen.view.MainTabletFragment;
import hu.lantevio.android.sundayopen.view.extension.NonSwipeViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Map/list toggle on a phone; map and list side by side on a wide landscape screen. */
@RunWith(RobolectricTestRunner.class)
public class LayoutToggleTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void togglesOnPhoneAndSplitsOnWideLandscape() throws Exception {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The shared filter must have collected as well as the holder being added before the
        // screen is read.
        TestSupport.idleUntil("the main screen", () -> holder(controller.get()) != null
                && ShopFilter.getInstance().isCollected());
        MainActivity phone = controller.get();
        assertTrue(holder(phone) instanceof MainPagerFragment);
        NonSwipeViewPager pager = phone.findViewById(R.id.pager);
        // Page 0 is the map and page 1 the list; each toggle switches between them.
        assertEquals(0, pager.getCurrentItem());
        Toolbar toolbar = phone.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.toggle).isVisible());
        shadowOf(phone).clickMenuItem(R.id.toggle);
        assertEquals(1, pager.getCurrentItem());
        // A short idle between the two toggles lets the first switch finish on the looper.
        TestSupport.idleFor(100);
        shadowOf(phone).clickMenuItem(R.id.toggle);
        assertEquals(0, pager.getCurrentItem());

        // turned to a wide landscape screen: map and list side by side, no toggle
        RuntimeEnvironment.setQualifiers("w900dp-h600dp-land");
        controller.recreate();
        MainActivity wide = controller.get();
        TestSupport.idleUntil("the split screen", () -> holder(wide) instanceof MainTabletFragment
                && onScreen(wide.findViewById(R.id.map)) && onScreen(wide.findViewById(R.id.shops_list)));
        assertNull(wide.findViewById(R.id.pager));
        // The map's left edge has the smaller x, so the map sits to the left of the list.
        assertTrue(location(wide.findViewById(R.id.map)) < location(wide.findViewById(R.id.shops_list)));
        RecyclerView list = wide.findViewById(R.id.shops_list);
        // The split view's list is filled again after recreation, so its items are awaited.
        TestSupport.idleUntil("shops in the list", () -> list.getAdapter().getItemCount() > 0);
        toolbar = wide.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.toggle).isVisible());
    }

    private static AMainHolderFragment holder(MainActivity activity) {
        return (AMainHolderFragment) activity.getSupportFragmentManager().findFragmentByTag(AMainHolderFragment.class.getName());
    }

    /** Whether some of the view lies on the screen. */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect returns false when no part of the view is visible, which isShown
        // alone does not check.
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static int location(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return xy[0];
    }
}
