/*
 * Checks how the drawer's filter controls change the shop count shown in the drawer, against a
 * stub whose shop 1 is closed all week. Clicks go to the main activity's views, and every count is
 * read through count(), which idles until the shared ShopFilter has collected and the counter
 * holds no question mark. category finds a category row by its shown name. icon tells checked from
 * unchecked by the drawable resource an image came from.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's filters (on/off, open now, categories, range) and the shop count. */
@RunWith(RobolectricTestRunner.class)
public class DrawerFilterTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void filtersChangeTheShopCount() throws Exception {
        RestServer server = TestSupport.startServer();
        // the grocery in range is closed all week, the pharmacy open all week
        server.getShops().get(1).openingHoursZipped = "-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 15 is the count inside the default range; moving the range to its maximum gives 19.
        TestSupport.idleUntil("the shops in range", () -> "15 shops".equals(count()));

        // with the filter off, "open now" and categories are only stored
        activity.findViewById(R.id.now_wrap).performClick();
        TestSupport.idleFor(100);
        // A long click picks only that category; a later long click on Food, with only Food
        // picked, turns all categories back on, as the counts below expect.
        category("Pharmacy").performLongClick();
        TestSupport.idleFor(300);
        assertEquals(R.mipmap.ic_checked, icon(activity.findViewById(R.id.now_open_checkbox)));
        assertEquals(R.mipmap.ic_checked, icon(category("Pharmacy").findViewById(R.id.cat_filter_checked)));
        assertEquals(R.mipmap.ic_unchecked, icon(category("Food").findViewById(R.id.cat_filter_checked)));
        assertEquals("15 shops", count());

        // Turning the filter on applies the stored choices at once: only the pharmacy is open now,
        // so the count is 1.
        assertEquals("1 shops", click(R.id.filter_wrap));
        assertEquals(R.mipmap.ic_checked, icon(activity.findViewById(R.id.filter_onoff)));
        category("Food").performClick();
        assertEquals("1 shops", count()); // the grocery is closed now
        // Dropping open now brings back the closed grocery, so pharmacy and grocery make 2.
        assertEquals("2 shops", click(R.id.now_wrap));
        category("Food").performLongClick();
        assertEquals("1 shops", count()); // only this
        // Turning the filter off and on again gives 15 and then 1, so the choices survive while it
        // is off.
        assertEquals("15 shops", click(R.id.filter_wrap));
        assertEquals("1 shops", click(R.id.filter_wrap));
        category("Food").performLongClick();
        assertEquals("15 shops", count()); // all

        SeekBar range = activity.findViewById(R.id.range);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(range).getOnSeekBarChangeListener();
        // setProgress alone does not call the tracking callbacks, so start and stop are called
        // around it as a user drag would call them.
        listener.onStartTrackingTouch(range);
        range.setProgress(range.getMax());
        listener.onStopTrackingTouch(range);
        assertEquals("19 shops", count());
        assertEquals("∞", ((TextView) activity.findViewById(R.id.range_text)).getText().toString());
    }

    private String click(int id) {
        // Idling first lets work posted by the previous step finish before the click.
        TestSupport.idleFor(100);
        activity.findViewById(id).performClick();
        return count();
    }

    /** The shop count once the filter has collected. */
    private String count() {
        TextView counter = activity.findViewById(R.id.filter_counter);
        // A question mark in the counter marks a count still pending, so both it and the filter's
        // collected flag are waited on.
        TestSupport.idleUntil("the filter", () -> ShopFilter.getInstance().isCollected()
                && !counter.getText().toString().contains("?"));
        return counter.getText().toString();
    }

    private View category(String name) {
        // The wrapper's first child holds one row per category; rows are matched on their name
        // text, and a missing name fails the test.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.category_filter_wrapper)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.cat_filter_name)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no category " + name);
    }

    private static int icon(View view) {
        // The drawable is compared by the resource it was created from, so the checks can use
        // R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
