/*
 * Drives the toolbar search through three queries and a cancel. Each result is read from the
 * counter text, the list rows and the highlight spans. texts reads only the rows the list has as
 * children, in screen order, and highlighted returns the text under a single BackgroundColorSpan.
 * Cancelling must clear the field and bring back all 15 shops.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The toolbar search filters the list by name and address, accents ignored, and highlights. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void searchFiltersHighlightsAndCancelRestores() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView counter = activity.findViewById(R.id.filter_counter);
        // Fifteen shops are in range before any search, and the final checks expect exactly this
        // count back.
        TestSupport.idleUntil("the shops in range", () -> counter.getText().toString().equals("15 shops"));
        RecyclerView list = activity.findViewById(R.id.shops_list);
        EditText field = activity.findViewById(R.id.search_field);

        // The toggle is clicked as a view here, and the list must be visible right away.
        activity.findViewById(R.id.list_search_toggle).performClick();
        assertTrue(list.isShown());
        // "tér" is in two addresses only and in one name, nearest first
        field.setText("TÉR");
        // Counter, rows and highlight are waited for together because they update at different
        // times.
        TestSupport.idleUntil("the rows found", () -> counter.getText().toString().equals("3 shops")
                && texts(list, R.id.shop_address).size() == 3
                && highlighted(list.getChildAt(0).findViewById(R.id.shop_address)) != null);
        // Rows come nearest first, so this list fixes the order as well as the set.
        assertEquals(Arrays.asList("Napsugár Pékség", "Postahivatal Fő tér", "Gyors Burger"), texts(list, R.id.shop_name));
        // The highlight covers the match in the address's own spelling, not in the query's.
        assertEquals("tér", highlighted(list.getChildAt(0).findViewById(R.id.shop_address)));

        // a query without accents finds the accented name
        field.setText("kave");
        TestSupport.idleUntil("the name found", () -> texts(list, R.id.shop_name).equals(Arrays.asList("Kávé Pont"))
                && highlighted(list.getChildAt(0).findViewById(R.id.shop_name)) != null);
        // The unaccented query highlights the accented word in the name.
        assertEquals("Kávé", highlighted(list.getChildAt(0).findViewById(R.id.shop_name)));

        // nothing matches: the list gives way to its info text
        field.setText("xyz");
        TestSupport.idleUntil("the empty result", () -> counter.getText().toString().equals("0 shops"));
        assertTrue(activity.findViewById(R.id.shoplist_info_text).isShown());

        TestSupport.idleFor(100);
        activity.findViewById(R.id.list_search_toggle).performClick();
        // Turning the search off restores all 15 items and shows the list again.
        TestSupport.idleUntil("the whole list", () -> list.getAdapter().getItemCount() == 15 && list.isShown());
        assertEquals("", field.getText().toString());
        assertEquals("15 shops", counter.getText().toString());
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The text under the search highlight, or null. */
    private static String highlighted(TextView view) {
        CharSequence text = view.getText();
        // Text without spans carries no highlight.
        if (!(text instanceof Spanned)) {
            return null;
        }
        Spanned s = (Spanned) text;
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        // This returns null unless exactly one highlight span is set, so a row with two highlights
        // also fails the check.
        return spans.length == 1 ? s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString() : null;
    }
}
