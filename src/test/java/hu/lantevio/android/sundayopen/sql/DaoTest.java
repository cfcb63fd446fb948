/*
 * Tests ShopsDAO and CategoryDAO on the Robolectric database. updateShops writes a parsed server
 * answer, calling its callback per shop, and the newest last_mod can be read back.
 * updateOrInsertShop and updateOrInsertCategory write single rows, and readUpDatabaseByBounds
 * reads the shops inside a map rectangle with their categories. Answers are built as JSON text and
 * parsed with the app's Gson, so the beans come out as if from the server. setUp fixes the default
 * locale to US for the category order, and tearDown restores it and resets the app.
 */
package hu.lantevio.android.sundayopen.sql;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.OpeningHour;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ShopsDAO and CategoryDAO: upserts by server id, the latest modification, reads by map bounds. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Monday 08:00 to 20:00, Tuesday unknown, Wednesday closed and the rest open all day; every
     * test shop uses this week.
     */
    private static final String WEEK = "480,1200,_,_,-1,-1,0,1440,0,1440,0,1440,0,1440";
    private final Context context = RuntimeEnvironment.getApplication();
    private Locale locale;

    @Before
    public void setUp() {
        // Keeps the caller's locale so tearDown can put it back, because Locale.setDefault applies
        // to the whole JVM and would reach later tests.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        TestSupport.resetApp();
    }

    private static String category(int id, String name, String nameEn) {
        // One member of the categories map, keyed idN as in a server answer, with each name also
        // used as its normalized form.
        return "\"id" + id + "\":{\"id\":" + id + ",\"name\":\"" + name + "\",\"name_en\":\"" + nameEn
                + "\",\"normalized\":\"" + name + "\",\"normalized_en\":\"" + nameEn + "\"}";
    }

    /**
     * lastMod completes the text 2016-05-0, so it supplies the day and time: 3 08:00:00.000
     * becomes 2016-05-03 08:00:00.000.
     */
    private static String shop(int id, String name, int categoryId, boolean good, String lastMod) {
        return "{\"server_id\":" + id + ",\"lat\":47.5,\"lng\":19.05,\"name\":\"" + name + "\",\"address\":\"Budapest\","
                + "\"category\":{\"id\":" + categoryId + "},\"opening_hours_zipped\":\"" + WEEK + "\",\"is_good\":" + good
                + ",\"version\":1,\"last_mod\":\"2016-05-0" + lastMod + "\"}";
    }

    private static ShopsResult answer(String categories, String... shops) {
        return GsonInstance.get().fromJson("{\"categories\":{" + categories + "},\"shops\":["
                + String.join(",", shops) + "]}", ShopsResult.class);
    }

    @Test
    public void updateShopsUpsertsAndDeletesByServerIdAndKeepsTheLatestModification() {
        ShopsDAO shops = ShopsDAO.getInstance(context);
        CategoryDAO categories = CategoryDAO.getInstance(context);
        // An empty table gives Settings.DEFAULT_LATEST_UPDATE_TIME rather than null.
        assertEquals(Settings.DEFAULT_LATEST_UPDATE_TIME, shops.getLatestShopMod());

        // A one-element array so the callback lambda can change a count held by this method.
        int[] inserts = {0};
        shops.updateShops(answer(category(5, "Élelmiszer", "Food") + "," + category(2, "Dohánybolt", "Tobacco")
                        + "," + category(12, "Pékség", "Bakery"),
                shop(1, "Sarok", 5, true, "1 10:00:00.000"), shop(2, "Trafik", 2, true, "3 08:00:00.000"),
                shop(3, "Pék", 12, true, "2 09:00:00.000")), () -> inserts[0]++);
        assertEquals(3, inserts[0]);
        assertEquals(3, shops.getShopsCount());
        // Shop 2 has the latest day, the 3rd, though it is not last in the answer, so the value is
        // a maximum, not the last one written.
        assertEquals("2016-05-03 08:00:00.000", shops.getLatestShopMod());
        // sorted by the English name in an English locale
        assertEquals(Arrays.asList("id12", "id5", "id2"), new ArrayList<>(categories.getCategories().keySet()));

        // the next answer renames a category and a shop and removes another shop
        shops.updateShops(answer(category(5, "Élelmiszerbolt", "Grocery"),
                shop(1, "Új Sarok", 5, true, "4 10:00:00.000"), shop(2, "Trafik", 2, false, "5 08:00:00.000")),
                () -> inserts[0]++);
        // Two more callback calls, one for each shop in this answer, although shop 1 was only
        // updated and shop 2 is removed.
        assertEquals(5, inserts[0]);
        // Shop 2 came back with is_good false and is deleted, while shop 3, absent from this
        // answer, is kept: 3 minus 1 gives 2.
        assertEquals(2, shops.getShopsCount());
        assertEquals("Új Sarok", shops.getShopName(1));
        assertNull(shops.getShopName(2));
        // The 5th from the deleted shop 2 does not count; the newest remaining row, shop 1 on the
        // 4th, gives the value.
        assertEquals("2016-05-04 10:00:00.000", shops.getLatestShopMod());
        // Categories missing from an answer are kept, and the one that is present is renamed in
        // place.
        assertEquals(3, categories.getCategories().size());
        assertEquals("Élelmiszerbolt", categories.getCategories().get("id5").getNameHu());
    }

    /**
     * Every field is set and only id, place and category vary, so the bounds test depends on
     * nothing else.
     */
    private static Shop shop(int id, float lat, float lng, Category category) {
        return new Shop(id, lat, lng, "Bolt", "Budapest", 0, 0, category, WEEK, 1, "x");
    }

    @Test
    public void boundsReadGivesTheShopsStrictlyInsideWithTheirCategories() {
        ShopsDAO dao = ShopsDAO.getInstance(context);
        // Both categories come from parsed answers, so they are built as from the server.
        Category food = answer(category(5, "Élelmiszer", "Food")).getCategories().get("id5");
        Category bakery = answer(category(12, "Pékség", "Bakery")).getCategories().get("id12");
        // a single shop brings its category along unless told it is stored already
        dao.updateOrInsertShop(new Shop(1, 47.5f, 19.05f, "Pék", "Budapest", 2, 1, bakery, WEEK, 1, "x"), false);
        // Food is stored here first because its shops below are written with true and so do not
        // store it themselves.
        CategoryDAO.getInstance(context).updateOrInsertCategory(food);
        // Against the view read below (latitude 47.4 to 47.6, longitude 19.0 to 19.2), shop 2
        // starts inside, while shops 3, 4 and 5 start outside by latitude, longitude and
        // longitude.
        float[][] places = {{47.55f, 19.15f}, {47.65f, 19.05f}, {47.5f, 19.25f}, {47.45f, 18.95f}};
        for (int i = 0; i < places.length; i++) {
            dao.updateOrInsertShop(shop(i + 2, places[i][0], places[i][1], food), true);
        }
        // shop 5 moves into the view, shop 2 out of it
        dao.updateOrInsertShop(shop(5, 47.45f, 19.1f, food), true);
        dao.updateOrInsertShop(shop(2, 47.55f, 19.25f, food), true);
        // Still five rows, shop 1 plus shops 2 to 5, so the later writes replaced rows by server
        // id.
        assertEquals(5, dao.getShopsCount());

        ShopsResult result = dao.readUpDatabaseByBounds(new LatLngBounds(new LatLng(47.4, 19.0), new LatLng(47.6, 19.2)));
        HashSet<Integer> ids = new HashSet<>();
        for (Shop s : result.getShopsList()) {
            ids.add(s.getServerId());
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 5)), ids);
        assertTrue(result.containsShop(5));
        // The order of the rows read back is not fixed, so shop 1 is found by its id.
        Shop pek = result.getShopsList().get(result.getShopsList().get(0).getServerId() == 1 ? 0 : 1);
        assertEquals("Pékség", pek.getCategory().getNameHu());
        assertEquals(47.5f, (float) pek.getLat(), 0f);
        assertEquals(2, pek.getVoteUp());
        assertEquals(new OpeningHour(480, 1200), pek.getOpeningHours()[0]);
        assertTrue(pek.getOpeningHours()[2].isClosed());
        // Both bakery and food come back, the categories of the two shops read.
        assertEquals(2, result.getCategories().size());
        // longitudes of one and two digits compare as numbers
        dao.updateOrInsertShop(shop(6, 47.5f, 9.5f, food), true);
        // The bounds 8.5 to 10.5 contain 9.5 as numbers; compared as text, 9.5 would sort after
        // 10.5 and the shop would be lost.
        assertEquals(1, dao.readUpDatabaseByBounds(new LatLngBounds(new LatLng(47.4, 8.5), new LatLng(47.6, 10.5))).getShopsList().size());
    }
}
