/*
 * Tests that FilterProvider keeps the drawer filters in preferences: the skipped categories, the
 * all and open-now flags and the range index. Each test changes the settings on one instance and
 * reads them on a fresh one. reopened replaces the singleton by resetting the app, so every
 * assertion after it can only see stored state. tearDown resets again so changed filters do not
 * reach the next test.
 */
package hu.lantevio.android.sundayopen.service;

import android.content.Context;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.Category;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The drawer's filter settings are kept in preferences and survive a new FilterProvider. */
@RunWith(RobolectricTestRunner.class)
public class FilterProviderTest {

    /**
     * The Robolectric application context, passed to every FilterProvider call, which stores the
     * settings through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    /** A new instance, as after a restart of the app's process; it has only the preferences. */
    private static FilterProvider reopened() throws Exception {
        // getInstance must return a different object after resetApp; otherwise later reads could
        // come from memory instead of preferences.
        FilterProvider before = FilterProvider.getInstance();
        TestSupport.resetApp();
        FilterProvider after = FilterProvider.getInstance();
        assertNotSame(before, after);
        return after;
    }

    @Test
    public void categoryTogglesKeepASkipList() throws Exception {
        Map<String, Category> categories = new LinkedHashMap<>();
        for (int id : new int[] {1, 2, 3}) {
            categories.put("id" + id, new Category(id, "c" + id, "c" + id));
        }
        FilterProvider filters = FilterProvider.getInstance();
        // With nothing skipped, every category id is active; a null category map gives null, not
        // an empty set.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), filters.getActiveCategories(context, categories));
        assertNull(filters.getActiveCategories(context, null));

        // Toggling by id and by Category object changes the same set: 2 is skipped, 3 is skipped
        // and then unskipped, leaving the skip set {2} and the active set {1, 3}.
        filters.toggleCategoryFilter(context, 2);
        filters.toggleCategoryFilter(context, categories.get("id3"));
        filters.toggleCategoryFilter(context, 3);

        filters = reopened();
        assertEquals(new HashSet<>(Arrays.asList(2)), filters.getSkipCategories(context));
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), filters.getActiveCategories(context, categories));
    }

    @Test
    public void filterFlagsAndRangeIndexToggleAndPersist() throws Exception {
        FilterProvider filters = FilterProvider.getInstance();
        assertFalse(filters.isAllFilter(context));
        assertFalse(filters.isOpenedNowFilter(context));
        // With nothing stored, the range index comes from the default_range_index integer
        // resource.
        assertEquals(context.getResources().getInteger(R.integer.default_range_index), filters.getRangeIndex(context));

        filters.toggleAllFilter(context);
        filters.toggleOpenedNowFilter(context);
        filters.setRangeIndex(context, 5);

        filters = reopened();
        assertTrue(filters.isAllFilter(context));
        assertTrue(filters.isOpenedNowFilter(context));
        assertEquals(5, filters.getRangeIndex(context));
        // Toggling one flag leaves the other flag as it was stored.
        filters.toggleAllFilter(context);
        assertFalse(filters.isAllFilter(context));
        assertTrue(filters.isOpenedNowFilter(context));
    }
}
