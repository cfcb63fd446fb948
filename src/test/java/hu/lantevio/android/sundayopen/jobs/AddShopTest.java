/*
 * Drives one new shop end to end through the app's screens, with the REST server stub answering
 * and a shadowed geocoder giving the address. The click on the main activity's add item records an
 * intent, and the test builds the form activity from it, pausing the main activity before and
 * stopping it after, as a real switch would. The form's map step refuses a missing marker and one
 * outside Hungary, and the data step checks the name and fills a week of hours. The post is then
 * checked on the server, on the main map, in the local database and in the list. pickTime and
 * turnTo work the form's time dialog.
 */
package hu.lantevio.android.sundayopen.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.sql.ShopsDAO;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.ShopFormActivity;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A new shop through the two-step form, posted to the server, then on map and list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopSteps.FixedGeocoder.class)
public class AddShopTest {

    @After
    public void tearDown() {
        // Frees the stub's port and static reference after each test.
        TestSupport.stopServer();
    }

    @Test
    public void addsShopThroughMapStepAndForm() throws Exception {
        RestServer server = TestSupport.startServer();
        // The shadowed geocoder is set to answer with these parts; the data step later expects
        // them joined as "Budapest, Próba utca 5".
        ShopSteps.FixedGeocoder.answer("Budapest", "Próba utca", "5");
        ActivityController<MainActivity> main = ShopSteps.startMain();
        shadowOf(main.get()).clickMenuItem(R.id.add_shop_item);
        // Robolectric does not start the form by itself, so the intent the menu click recorded is
        // taken and the form is built from it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<ShopFormActivity> formController = Robolectric.buildActivity(ShopFormActivity.class, intent).setup();
        main.stop();
        ShopFormActivity form = formController.get();
        assertEquals(form.getString(R.string.new_shop), form.getSupportActionBar().getTitle());

        // map step: no marker, then a marker in Kassa (Slovakia), then one in Budapest
        SupportMapFragment map = ShopSteps.mapFragment(form.getSupportFragmentManager());
        // A new shop's form opens its map at zoom 15; the test waits for the map to exist and
        // reach that zoom before any tap.
        TestSupport.idleUntil("the form's map", () -> map.getMap() != null && map.getMap().getCameraPosition().zoom == 15f);
        // Next with no marker only toasts, and the form stays on the map step.
        form.findViewById(R.id.button_positive).performClick();
        assertEquals(form.getString(R.string.put_marker_first_please), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 10; i++) {
            form.findViewById(R.id.zoom_out).performClick();
        }
        // The counter is made before the first tap, so it sees the lookups for both markers;
        // waiting for two keeps the test from moving on before the Budapest address is in.
        ShopSteps.GeocodeCounter geocodes = new ShopSteps.GeocodeCounter();
        ShopSteps.tapMap(map, new LatLng(48.72, 21.26));
        form.findViewById(R.id.button_positive).performClick();
        // The Kassa marker at 48.72 N, 21.26 E is refused with the outside-Hungary toast, and the
        // map step stays.
        assertEquals(form.getString(R.string.marker_is_outside_of_hungary), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 10; i++) {
            form.findViewById(R.id.zoom_in).performClick();
        }
        LatLng place = new LatLng(47.508, 19.044);
        ShopSteps.tapMap(map, place);
        TestSupport.idleUntil("the addresses of both markers", () -> geocodes.count == 2);
        form.findViewById(R.id.button_positive).performClick();

        // data step
        TestSupport.idleUntil("the data step", () -> TestSupport.isShown(form.findViewById(R.id.open_hour_list)));
        assertEquals("Budapest, Próba utca 5", ShopSteps.text(form.getWindow().getDecorView(), R.id.shop_address));
        EditText name = form.findViewById(R.id.shop_name);
        // An empty name puts an error on the field, and the data step stays.
        form.findViewById(R.id.button_positive).performClick();
        assertEquals(form.getString(R.string.empty_field), name.getError().toString());
        name.setText("Teszt Bolt");
        // Bakery is the category the server later reports as id 12.
        ShopSteps.selectCategory(form.findViewById(R.id.category_spinner), "Bakery");

        ViewGroup days = form.findViewById(R.id.open_hour_list);
        // Rows are days, child 0 for Monday to 6 for Sunday; ticking a day's box gives it 08:00 to
        // 20:00 before any picking.
        ShopSteps.checkBox(days, 0).performClick();                          // Monday 08:00 - 20:00
        pickTime(ShopSteps.from(days, 0), "09", "30", false);                // Monday 09:30 - 20:00
        days.getChildAt(0).findViewById(R.id.copy_hours).performClick();    // Tuesday the same
        days.getChildAt(2).findViewById(R.id.closed_unknown).performClick(); // Wednesday ticked
        pickTime(ShopSteps.from(days, 2), null, null, true);                 // Wednesday closed
        days.getChildAt(2).findViewById(R.id.copy_hours).performClick();    // Thursday closed too
        ShopSteps.checkBox(days, 5).performClick();                          // Saturday 08:00 - 20:00
        ShopSteps.checkBox(days, 4).performClick();
        pickTime(ShopSteps.to(days, 4), "09", "00", false);
        // Friday's opening is set after its closing, so Friday runs overnight from 22:00 to 09:00;
        // the checks below expect Saturday's start pushed from 08:00 to 09:00.
        pickTime(ShopSteps.from(days, 4), "22", "00", false);                // Friday 22:00 - 09:00 next day
        assertEquals("09:30", ShopSteps.from(days, 1).getText().toString());
        assertEquals(form.getString(R.string.closed), ((TextView) days.getChildAt(2).findViewById(R.id.closed_unknown)).getText().toString());
        assertEquals("09:00", ShopSteps.from(days, 5).getText().toString()); // Saturday opens when Friday's night ends

        form.findViewById(R.id.button_positive).performClick();
        TestSupport.idleUntil("the form to close", form::isFinishing);
        // With 20 seed shops the posted one is looked up as 21, the same id the local database is
        // asked for below.
        RestServer.Shop posted = server.getShops().get(21);
        assertEquals("Teszt Bolt", posted.name);
        assertEquals("Budapest, Próba utca 5", posted.address);
        assertEquals(12, posted.category.id);
        // Two values per day, Monday first, in minutes after midnight: -1 marks closed and _ a day
        // never ticked. Monday's 570,1200 is 09:30 to 20:00 (9*60+30 = 570) and Tuesday copies it.
        // Wednesday and Thursday are closed, Friday's 1320,540 is 22:00 to 09:00, Saturday is
        // 540,1200 and Sunday is unknown.
        assertEquals("570,1200,570,1200,-1,-1,-1,-1,1320,540,540,1200,_,_", posted.openingHoursZipped);
        // Coordinates are compared within 1e-4 degrees, so small rounding in what the server
        // stored passes.
        assertEquals(place.latitude, posted.lat, 1e-4);
        assertEquals(place.longitude, posted.lng, 1e-4);

        // The main activity restarts and resumes before the form is stopped and destroyed, the
        // order of a real return from the form.
        main.restart().resume();
        formController.stop().destroy();
        // back on the main screen the map pans to the new shop and opens it; its marker opens it too
        MainActivity activity = main.get();
        assertEquals("Teszt Bolt", ShopSteps.text(ShopSteps.dialog(activity).getView(), R.id.shop_name));
        ShopSteps.dismissDialog(activity);
        // The marker is tapped at the position the server stored, not at the tapped place.
        ShopSteps.tapMarker(ShopSteps.mapFragment(activity.getSupportFragmentManager()), new LatLng(posted.lat, posted.lng));
        assertEquals("Teszt Bolt", ShopSteps.text(ShopSteps.dialog(activity).getView(), R.id.shop_name));
        assertEquals("Teszt Bolt", ShopsDAO.getInstance(activity).getShopName(21));
        ShopSteps.dismissDialog(activity);
        // The toggle switches the main screen to the list, where the row shows the category.
        shadowOf(activity).clickMenuItem(R.id.toggle);
        assertEquals("Bakery", ShopSteps.text(ShopSteps.listRow(activity, "Teszt Bolt"), R.id.category));
    }

    /** Opens the time picker of the given time, turns the wheels to the given hour and minute (or ticks closed), then done. */
    private static void pickTime(TextView time, String hour, String minute, boolean closed) {
        // Idling before the click and after done lets the looper handle the click and the dialog's
        // result before the next step.
        TestSupport.idleFor(100);
        time.performClick();
        // The latest alert dialog the shadow recorded is the one the click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With closed ticked, hour and minute are never read, so callers pass null for them.
        if (closed) {
            dialog.findViewById(R.id.close_check).performClick();
        } else {
            turnTo(dialog.findViewById(R.id.hour_picker), hour);
            turnTo(dialog.findViewById(R.id.time_picker), minute);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
    }

    private static void turnTo(NumberPicker picker, String label) {
        // The picker's value is an index into its displayed labels, so the label is searched for
        // there; a label not on the wheel fails the test instead of leaving the old value.
        String[] labels = picker.getDisplayedValues();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                picker.setValue(i);
                return;
            }
        }
        throw new AssertionError("no " + label + " on the picker");
    }
}
