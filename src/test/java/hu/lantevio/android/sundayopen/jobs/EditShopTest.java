/*
 * Edits an existing seed shop through the same two-step form that adds shops, then checks the
 * server and every place the app shows the shop. The shop's list row opens its dialog, the
 * dialog's more menu records the form intent, and the test builds the form from that intent. The
 * form hands back to the main activity in the same lifecycle order the add test uses. The second
 * test builds the form straight from a Shop serialized with GsonInstance under EXTRA_MAP and
 * checks one derived opening time.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.util.GsonInstance;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.ShopFormActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The form opens filled in with a shop; the server's answer updates dialog, map, list and database. */
@RunWith(RobolectricTestRunner.class)
public class EditShopTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void editsShopThroughFilledForm() throws Exception {
        RestServer server = TestSupport.startServer();
        ActivityController<MainActivity> main = ShopSteps.startMain();
        MainActivity activity = main.get();
        // The toggle switches to the list, where the shop's row is clicked.
        shadowOf(activity).clickMenuItem(R.id.toggle);
        ShopSteps.listRow(activity, "Kávé Pont").performClick();
        View dialog = ShopSteps.dialog(activity).getView();
        // The edit item sits in the dialog's more popup; clicking it records the form's intent.
        dialog.findViewById(R.id.more_menu).performClick();
        ShopSteps.clickPopupItem(activity.getString(R.string.menu_edit_shop));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        main.pause();
        ActivityController<ShopFormActivity> formController = Robolectric.buildActivity(ShopFormActivity.class, intent).setup();
        main.stop();
        ShopFormActivity form = formController.get();
        assertEquals(form.getString(R.string.editing), form.getSupportActionBar().getTitle());

        // the marker already stands on the shop
        SupportMapFragment map = ShopSteps.mapFragment(form.getSupportFragmentManager());
        // An edited shop's map opens at zoom 18 on the shop, not at the new shop's 15; the
        // latitude check confirms the camera is on 47.505.
        TestSupport.idleUntil("the form's map", () -> map.getMap() != null && map.getMap().getCameraPosition().zoom == 18f);
        assertEquals(47.505, map.getMap().getCameraPosition().target.latitude, 1e-5);
        form.findViewById(R.id.button_positive).performClick();
        TestSupport.idleUntil("the data step", () -> TestSupport.isShown(form.findViewById(R.id.open_hour_list)));
        EditText name = form.findViewById(R.id.shop_name);
        Spinner category = form.findViewById(R.id.category_spinner);
        ViewGroup days = form.findViewById(R.id.open_hour_list);
        assertEquals("Kávé Pont", name.getText().toString());
        assertEquals("Budapest, Budai lejtő 4.", ShopSteps.text(form.getWindow().getDecorView(), R.id.shop_address));
        assertEquals("Coffee", ((Category) category.getSelectedItem()).getName());
        // Every day of this seed shop arrives ticked with 08:00 to 20:00.
        for (int day = 0; day < 7; day++) {
            assertTrue(ShopSteps.checkBox(days, day).isChecked());
            assertEquals("08:00", ShopSteps.from(days, day).getText().toString());
            assertEquals("20:00", ShopSteps.to(days, day).getText().toString());
        }

        // a name longer than 100 characters is refused
        name.setText(new String(new char[101]).replace('\0', 'x'));
        form.findViewById(R.id.button_positive).performClick();
        // The error message is built from a format string with the limit of 100; 101 characters is
        // one past it.
        assertEquals(form.getString(R.string.too_long_field_max_length_x, 100), name.getError().toString());
        name.setText("Kávé Pont Plusz");
        ShopSteps.selectCategory(category, "Bakery");
        // Unticking Sunday makes it unknown, which is sent as _,_.
        ShopSteps.checkBox(days, 6).performClick();            // Sunday unknown
        TestSupport.idleFor(100);
        // The negative button goes back to the map step; on return through next, Sunday must keep
        // its unticked state and not be reloaded from the shop.
        form.findViewById(R.id.button_negative).performClick(); // to the map and back: Sunday stays unknown
        TestSupport.idleFor(100);
        form.findViewById(R.id.button_positive).performClick();
        TestSupport.idleUntil("the data step again", () -> TestSupport.isShown(form.findViewById(R.id.open_hour_list)));
        form.findViewById(R.id.button_positive).performClick();
        TestSupport.idleUntil("the form to close", form::isFinishing);
        // Shop 8 is also the id the local database is checked on below.
        RestServer.Shop edited = server.getShops().get(8);
        assertEquals("Kávé Pont Plusz", edited.name);
        assertEquals(12, edited.category.id);
        // The edit is expected to leave the shop at version 4 on the server.
        assertEquals(4, edited.version);
        // Six pairs of 480,1200 are 08:00 to 20:00 (8*60 = 480, 20*60 = 1200), Monday to Saturday;
        // Sunday is _,_.
        assertEquals("480,1200,480,1200,480,1200,480,1200,480,1200,480,1200,_,_", edited.openingHoursZipped);

        main.restart().resume();
        formController.stop().destroy();
        assertEquals("Kávé Pont Plusz", ShopsDAO.getInstance(activity).getShopName(8));
        // The dialog view was taken before the form opened; the same view is expected to show the
        // new name after the server's answer.
        assertEquals("Kávé Pont Plusz", ShopSteps.text(dialog, R.id.shop_name));
        View row = ShopSteps.listRow(activity, "Kávé Pont Plusz");
        assertEquals("Bakery", ShopSteps.text(row, R.id.category));

        // the shop's marker on the map carries the new category
        ShopSteps.dismissDialog(activity);
        shadowOf(activity).clickMenuItem(R.id.toggle);
        SupportMapFragment mainMap = ShopSteps.mapFragment(activity.getSupportFragmentManager());
        TestSupport.idleUntil("the map", () -> mainMap.getView().isShown());
        // The marker is tapped at the shop's coordinates, and the dialog it opens must show the
        // new category.
        ShopSteps.tapMarker(mainMap, new LatLng(47.505, 19.035));
        assertEquals("Bakery", ShopSteps.text(ShopSteps.dialog(activity).getView(), R.id.category_name));
    }

    @Test
    public void formOfShopOpenPastNextOpeningMovesThatOpening() {
        // Monday runs from 22:00 to 09:00 (1320, 540) and Tuesday from 08:00 to 20:00 (480, 1200),
        // the rest unknown. Monday's night ends after Tuesday's 08:00 opening, so the form is
        // expected to show Tuesday from 09:00.
        Shop shop = new Shop(8, 47.505f, 19.035f, "Kávé Pont", "", 0, 0, new Category(10, "Kávézó", "Coffee"), "1320,540,480,1200,_,_,_,_,_,_,_,_,_,_", 3, null);
        // No main activity is built here; the form gets the shop as JSON in the intent extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopFormActivity.class).putExtra(ShopFormActivity.EXTRA_MAP, GsonInstance.get().toJson(shop));
        ShopFormActivity form = Robolectric.buildActivity(ShopFormActivity.class, intent).setup().get();
        SupportMapFragment map = ShopSteps.mapFragment(form.getSupportFragmentManager());
        TestSupport.idleUntil("the form's map", () -> map.getMap() != null && map.getMap().getCameraPosition().zoom == 18f);
        form.findViewById(R.id.button_positive).performClick();
        TestSupport.idleUntil("the data step", () -> TestSupport.isShown(form.findViewById(R.id.open_hour_list)));
        assertEquals("09:00", ShopSteps.from(form.findViewById(R.id.open_hour_list), 1).getText().toString());
    }
}
