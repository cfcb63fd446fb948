package hu.lantevio.android.sundayopen.restapi.beans;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The server id index of ShopsResult stays in step with its list through every change. */
public class ShopsResultTest {

    private static Shop shop(int serverId, String name) {
        return new Shop(serverId, 47.5f, 19.05f, name, "Budapest", new Category(5, "Élelmiszer", "Food"));
    }

    @Test
    public void shopsWithTheSameHashAreNotEqual() {
        // 1*31*31*31 == 31*31*31: server id 1 against server id 0 with 31 up votes
        assertFalse(shop(1, "A").equals(new Shop(0, 47.5f, 19.05f, "A", "Budapest", 31, 0, null, null, 0, null)));
    }

    @Test
    public void lookupsFollowAddReplaceAndRemove() {
        ShopsResult result = new ShopsResult();
        Shop a = shop(1, "A"), b = shop(2, "B"), c = shop(3, "C");
        assertTrue(result.addShop(a));
        assertTrue(result.addShop(b));
        assertTrue(result.addShop(c));
        assertFalse(result.addShop(shop(2, "B again")));

        // removing the first shop moves the others down; replace must find C at its new place
        result.removeShop(shop(1, "A"));
        Shop c2 = shop(3, "C2");
        result.replaceShop(c2);
        List<Shop> list = result.getShopsList();
        assertEquals(2, list.size());
        assertSame(b, list.get(0));
        assertSame(c2, list.get(1));
        assertFalse(result.containsShop(1));

        // a shop added after a removal is indexed at the end, and removal by id hits it
        Shop d = shop(4, "D");
        assertTrue(result.addShop(d));
        result.removeShop(shop(2, "B"));
        Shop d2 = shop(4, "D2");
        result.replaceShop(d2);
        assertEquals(2, list.size());
        assertSame(c2, list.get(0));
        assertSame(d2, list.get(1));
        result.removeShop(c2);
        assertSame(d2, list.get(0));
        assertFalse(result.containsShop(3));
        assertTrue(result.containsShop(4));
    }

    @Test
    public void aSetListIsIndexed() {
        ShopsResult result = new ShopsResult();
        result.setShopList(new ArrayList<>(Arrays.asList(shop(1, "A"), shop(2, "B"))));
        assertFalse(result.addShop(shop(1, "A again")));
        result.removeShop(shop(1, "A"));
        assertEquals(1, result.getShopsList().size());
    }
}
