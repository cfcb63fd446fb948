/*
 * Tests ShopFilter end to end. Shops are posted on the Ottobus as a loaded ShopsResult, the filter
 * runs asynchronously, and its result is read from the ShopFilterResource published under
 * FILTER_RESOURCE in StateProvider. The rules come from FilterProvider and the user's position
 * from LocationService, which setUp fixes at HOME. Each test changes the settings, starts a run
 * and waits for isCollected before reading. tearDown resets the app so settings and singletons
 * start fresh.
 */
package hu.lantevio.android.sundayopen.service;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shop filter's range, category, open-now and text rules, read from its published resource. */
@RunWith(RobolectricTestRunner.class)
public class ShopFilterTest {

    /**
     * The injected user position; every shop sits on its longitude, north of it, so a shop's
     * distance depends only on its latitude.
     */
    private static final LatLng HOME = new LatLng(47.5, 19.05);
    /**
     * Open the whole of every day, and closed every day, in the zipped week format.
     */
    private static final String ALWAYS = "0,1440,0,1440,0,1440,0,1440,0,1440,0,1440,0,1440";
    private static final String NEVER = "-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Category food = new Category(5, "Élelmiszer", "Food");
    private final Category tobacco = new Category(2, "Dohánybolt", "Tobacco");

    @Before
    public void setUp() {
        shadowOf(getMainLooper()).idle();   // the location client connects
        LocationService.getInstance().injectUserLocation(HOME);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    private static Shop shop(int id, float lat, Category category, String zipped) {
        // Name, address and votes are left empty, so only position, category and hours take part
        // in these filters.
        return new Shop(id, lat, 19.05f, null, null, 0, 0, category, zipped, 1, null);
    }

    /** Hands the shops over as the database load does, which starts the filter. */
    private void load(ShopsResult result) {
        // The categories map is set on every posted result, so the ids id5 and id2 resolve on each
        // load.
        Map<String, Category> categories = new HashMap<>();
        categories.put("id5", food);
        categories.put("id2", tobacco);
        result.setCategories(categories);
        // Source LOCAL and state LOADED give the result the same form as a database load.
        result.setSource(ShopsResult.Source.LOCAL);
        result.setMemoryState(ShopProvider.MemoryState.LOADED);
        // Posting on the bus is what hands the shops over; nothing here calls the filter directly.
        Ottobus.getBus().post(result);
    }

    private void load(Shop... shops) {
        ShopsResult result = new ShopsResult();
        for (Shop s : shops) {
            result.addShop(s);
        }
        load(result);
    }

    private static Set<Integer> filtered() {
        TestSupport.idleUntil("the filter", () -> ShopFilter.getInstance().isCollected());
        // Reads the published payload rather than asking ShopFilter, so the test sees what readers
        // of the resource get; the keys of the cloned collection are the server ids.
        ShopFilterResource resource = (ShopFilterResource) StateProvider.getStatePayload(ShopFilter.FILTER_RESOURCE);
        return resource.getShopsCollectionClone().keySet();
    }

    private static Set<Integer> ids(Integer... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** The first latitude north of HOME whose distance, in whole metres as the filter counts, is the given one. */
    private static float latitudeAt(int metres) {
        // Steps north one float at a time, because Shop stores float coordinates, so the latitude
        // returned is exactly the one the shop will hold.
        float lat = (float) HOME.latitude;
        float[] distance = new float[1];
        do {
            lat = Math.nextUp(lat);
            Location.distanceBetween(HOME.latitude, HOME.longitude, lat, 19.05f, distance);
        } while ((int) distance[0] < metres);
        // Fails if a single float step skipped past the wanted whole metre.
        assertEquals(metres, (int) distance[0]);
        return lat;
    }

    @Test
    public void rangeKeepsTheLastShopWithinItAndNoneBeyond() {
        FilterProvider filters = FilterProvider.getInstance();
        filters.setRangeIndex(context, 0);   // 1 km
        // about 3 km, exactly 1 km, about 300 m and 1.5 km away
        load(shop(4, 47.527f, food, ALWAYS), shop(2, latitudeAt(1000), food, ALWAYS),
                shop(1, 47.5027f, food, ALWAYS), shop(3, 47.5135f, food, ALWAYS));
        // Shop 2, exactly 1000 m away, is kept, so the range includes its limit; shop 3 at about
        // 1.5 km and shop 4 at about 3 km drop out.
        assertEquals(ids(1, 2), filtered());

        filters.setRangeIndex(context, 1);   // 2 km
        // Each rerun after a settings change replaces the published result that filtered then
        // waits for.
        ShopFilter.getInstance().runNewFilter(context);
        assertEquals(ids(1, 2, 3), filtered());

        filters.setRangeIndex(context, 2);   // 5 km
        ShopFilter.getInstance().runNewFilter(context);
        assertEquals(ids(1, 2, 3, 4), filtered());

        filters.setRangeIndex(context, 0);
        // Moving the user 0.2 degrees, about 22 km, north empties the result with no runNewFilter
        // call, so a new location alone starts a new run.
        LocationService.getInstance().injectUserLocation(new LatLng(47.7, 19.05));
        assertEquals(Collections.emptySet(), filtered());
    }

    @Test
    public void aNewListAndSearchDuringARunAreBothServed() {
        load(shop(1, 47.501f, food, ALWAYS));
        // The cast selects the search overload of runNewFilter; null means no search text.
        ShopFilter.getInstance().runNewFilter(context, (String) null);
        load(shop(2, 47.502f, food, ALWAYS));
        // The second load holds only shop 2 and arrives while the search run is pending, yet both
        // shops come out, so neither request is dropped.
        assertEquals(ids(1, 2), filtered());
    }

    @Test
    public void categoryAndOpenNowRulesApplyOnlyWithTheFilterOn() {
        FilterProvider filters = FilterProvider.getInstance();
        // The last range value is chosen so range decides nothing here; all four shops are within
        // about 450 m.
        filters.setRangeIndex(context, Util.getRangeValues(context).length - 1);
        filters.toggleCategoryFilter(context, tobacco);
        filters.toggleOpenedNowFilter(context);
        load(shop(1, 47.501f, food, ALWAYS), shop(2, 47.502f, food, NEVER),
                shop(3, 47.503f, food, null), shop(4, 47.504f, tobacco, ALWAYS));
        // The category and open-now settings are stored but the all filter is still off, so all
        // four shops pass.
        assertEquals(ids(1, 2, 3, 4), filtered());

        // With the all filter on, the stored rules apply: tobacco shop 4 and never-open shop 2
        // drop out.
        filters.toggleAllFilter(context);
        ShopFilter.getInstance().runNewFilter(context);
        // open now keeps the shops whose hours are unknown
        assertEquals(ids(1, 3), filtered());

        // With open-now off, shop 2 returns while shop 4 stays out by its category.
        filters.toggleOpenedNowFilter(context);
        ShopFilter.getInstance().runNewFilter(context);
        assertEquals(ids(1, 2, 3), filtered());
    }

    @Test
    public void textSearchNeedsEveryWordInTheNameOrTheAddress() {
        // Builds the shop JSON by hand so each shop gets its own name and address; latitudes
        // 47.501 to 47.503 keep all three close to HOME.
        String shops = "";
        String[][] data = {{"1", "Árpád Pékség", "Budapest, Fő utca 1."}, {"2", "Tesco", "Budapest, Váci út 2."},
                {"3", "Tesco Expressz", "Érd, Fő utca 3."}};
        for (String[] d : data) {
            shops += (shops.isEmpty() ? "" : ",") + "{\"server_id\":" + d[0] + ",\"lat\":47.50" + d[0]
                    + ",\"lng\":19.05,\"name\":\"" + d[1] + "\",\"address\":\"" + d[2]
                    + "\",\"category\":{\"id\":5},\"opening_hours_zipped\":\"" + ALWAYS + "\",\"is_good\":true}";
        }
        ShopsResult result = GsonInstance.get().fromJson("{\"shops\":[" + shops + "],\"categories\":{\"id5\":"
                + "{\"id\":5,\"name\":\"Élelmiszer\",\"name_en\":\"Food\",\"normalized\":\"elelmiszer\",\"normalized_en\":\"food\"}}}",
                ShopsResult.class);
        ShopsDAO.getInstance(context).updateShops(result, () -> { });
        load(result);
        assertEquals(ids(1, 2, 3), filtered());

        // the toolbar hands over normalized text
        ShopFilter.getInstance().runNewFilter(context, "tesco budapest");
        // Only shop 2 has both words: shop 3 has Tesco in its name but Érd in its address, and
        // shop 1 has Budapest but not Tesco.
        assertEquals(ids(2), filtered());
        // Shop 1 matches across fields, fo in its address and arpad in its name, with accents
        // ignored; shop 3 has Fő utca but no Árpád.
        ShopFilter.getInstance().runNewFilter(context, "fo arpad");
        assertEquals(ids(1), filtered());
        ShopFilter.getInstance().runNewFilter(context, (String) null);
        // A null search text clears the search, and all shops return.
        assertEquals(ids(1, 2, 3), filtered());
    }
}
