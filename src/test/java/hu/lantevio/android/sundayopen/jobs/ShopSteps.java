package hu.lantevio.android.sundayopen.jobs;

import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.restapi.beans.Category;
import hu.lantevio.android.sundayopen.service.ReverseGeocoder;
import hu.lantevio.android.sundayopen.util.Ottobus;
import hu.lantevio.android.sundayopen.view.AMainHolderFragment;
import hu.lantevio.android.sundayopen.view.MainActivity;
import hu.lantevio.android.sundayopen.view.ShopDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the shop dialog and shop form tests: the main screen, list rows, the map, the dialog. */
final class ShopSteps {

    private ShopSteps() { }

    /**
     * The device's geocoder answering every position with the one address set here (Robolectric's
     * own ShadowGeocoder keeps its addresses per instance, and the app makes a new one per lookup).
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static volatile List<Address> sAddresses = new ArrayList<>();

        static void answer(String city, String street, String number) {
            Address address = new Address(new Locale("en", "hu"));
            address.setLocality(city);
            address.setThoroughfare(street);
            address.setFeatureName(number);
            sAddresses = Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return sAddresses;
        }
    }

    /** Counts the geocoder's answers that reach the bus. */
    static final class GeocodeCounter {
        volatile int count;

        GeocodeCounter() {
            Ottobus.getBus().register(this);
        }

        @Subscribe
        public void onGeocode(ReverseGeocoder.GeocodeResult result) {
            if (!result.produced) {
                count++;
            }
        }
    }

    /** The main activity after the first download, with the list filled. */
    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.idleUntil("the main screen with shops in the list", () -> {
            RecyclerView list = activity.findViewById(R.id.shops_list);
            return activity.getSupportFragmentManager().findFragmentByTag(AMainHolderFragment.class.getName()) != null
                    && list != null && list.getChildCount() > 0;
        });
        return controller;
    }

    /** The list row showing the shop of the given name, scrolling the list to it. */
    static View listRow(FragmentActivity activity, String name) {
        View[] row = new View[1];
        TestSupport.idleUntil("the list row of " + name, () -> {
            RecyclerView list = activity.findViewById(R.id.shops_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shopName = list.getChildAt(i).findViewById(R.id.shop_name);
                if (name.equals(shopName.getText().toString())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            if (list.canScrollVertically(1)) {
                list.scrollBy(0, list.getHeight() / 2);
            } else {
                list.scrollToPosition(0);
            }
            return false;
        });
        return row[0];
    }

    /** The open shop dialog, waiting for it to show. */
    static ShopDialogFragment dialog(FragmentActivity activity) {
        TestSupport.idleUntil("the shop dialog", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_key");
            return f != null && f.getView() != null && f.getView().isShown();
        });
        return (ShopDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_key");
    }

    static void dismissDialog(FragmentActivity activity) {
        dialog(activity).dismiss();
        TestSupport.idleUntil("the dialog to close", () -> activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_key") == null);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first map fragment anywhere under the given fragment manager. */
    static SupportMapFragment mapFragment(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportMapFragment) {
                return (SupportMapFragment) f;
            }
            SupportMapFragment inner = f.isAdded() ? mapFragment(f.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** A finger tap on the map view at the pixel of the given position. */
    static void tapMap(SupportMapFragment fragment, LatLng latLng) {
        tap(fragment, latLng, 0);
    }

    /** A finger tap on the icon of the marker at the given position (the icon stands above its point). */
    static void tapMarker(SupportMapFragment fragment, LatLng latLng) {
        tap(fragment, latLng, -10);
    }

    private static void tap(SupportMapFragment fragment, LatLng latLng, int dy) {
        Point p = fragment.getMap().getProjection().toScreenLocation(latLng);
        p.offset(0, dy);
        MapScreen.dispatchTap(fragment.getView(), p);
    }

    /** Picks the item of the given title in the popup menu shown last. */
    static void clickPopupItem(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Waits for a snackbar with the given text in the window of the given view. */
    static void awaitSnackbar(View inWindow, String text) {
        TestSupport.idleUntil("the message " + text, () -> hasSnackbar(inWindow.getRootView(), text));
    }

    private static boolean hasSnackbar(View v, String text) {
        if (v.getId() == android.support.design.R.id.snackbar_text && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void selectCategory(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(((Category) spinner.getItemAtPosition(i)).getName())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    // the form's opening-hour rows (day 0 is Monday): the row's views get new ids, so they are found by place

    static CheckBox checkBox(ViewGroup days, int day) {
        return (CheckBox) ((ViewGroup) days.getChildAt(day)).getChildAt(0);
    }

    static TextView from(ViewGroup days, int day) {
        return (TextView) ((ViewGroup) days.getChildAt(day).findViewById(R.id.open_hour_row_wrap)).getChildAt(0);
    }

    static TextView to(ViewGroup days, int day) {
        return (TextView) ((ViewGroup) days.getChildAt(day).findViewById(R.id.open_hour_row_wrap)).getChildAt(2);
    }
}
