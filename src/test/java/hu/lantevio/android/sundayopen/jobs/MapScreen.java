package hu.lantevio.android.sundayopen.jobs;

import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.TestSupport;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.view.AMainHolderFragment;
import hu.lantevio.android.sundayopen.view.MainActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the map and list job tests: the main screen with data, the map and its markers, list rows. */
final class MapScreen {

    private MapScreen() { }

    /** Starts the app on the server stub's data and waits until shops are loaded, filtered and listed. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("the filtered shops", () -> holder(activity) != null
                && ShopProvider.getInstance().getMemoryState() == ShopProvider.MemoryState.LOADED
                && ShopFilter.getInstance().isCollected() && list(activity).getAdapter().getItemCount() > 0);
        TestSupport.idleFor(1000);
        return activity;
    }

    static Fragment holder(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(AMainHolderFragment.class.getName());
    }

    /** The main screen's map, or null while it is not shown. */
    static GoogleMap map(MainActivity activity) {
        SupportMapFragment fragment = ShopSteps.mapFragment(activity.getSupportFragmentManager());
        return fragment != null ? fragment.getMap() : null;
    }

    /** The map stand-in keeps its markers and circles private, so tests read them by reflection. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>((List<Marker>) read(map, "mMarkers"));
    }

    @SuppressWarnings("unchecked")
    static List<Circle> circles(GoogleMap map) {
        return (List<Circle>) read(map, "mCircles");
    }

    /** The resource id of a marker's icon, 0 for a drawn bitmap. */
    static int iconRes(Marker marker) {
        return (Integer) read(read(marker, "mIcon"), "mResId");
    }

    private static Object read(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Marker ownMarker(MainActivity activity) {
        String title = activity.getString(R.string.my_position);
        for (Marker m : markers(map(activity))) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    static Point toScreen(MainActivity activity, LatLng latLng) {
        return map(activity).getProjection().toScreenLocation(latLng);
    }

    /** A finger tap on the map view at the pixel (DOWN and UP at the same place). */
    static void tap(MainActivity activity, Point p) {
        dispatchTap(ShopSteps.mapFragment(activity.getSupportFragmentManager()).getView(), p);
        TestSupport.idleFor(100);
    }

    /** A finger's DOWN and UP at the same pixel of the map view. */
    static void dispatchTap(View mapView, Point p) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0);
        mapView.dispatchTouchEvent(down);
        mapView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Taps the middle of a marker's icon. */
    static void tapMarker(MainActivity activity, Marker marker) {
        Point p = toScreen(activity, marker.getPosition());
        android.graphics.RectF icon = marker.getIconBounds(p, activity);
        tap(activity, new Point((int) icon.centerX(), (int) icon.centerY()));
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.shops_list);
    }

    /** The shop name in the row at the adapter position, or "" while it is not shown or loading. */
    static String rowName(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(R.id.shop_name)).getText().toString();
    }

    /** The text of a view in a list row; shop names and addresses load from the database first. */
    static String rowText(View row, int id) {
        TextView view = row.findViewById(id);
        TestSupport.idleUntil("row text", () -> view.getText().length() > 0);
        return view.getText().toString();
    }

    static String rowDistance(View row) {
        return ((TextView) ((android.view.ViewGroup) row.findViewById(R.id.right_block)).getChildAt(0)).getText().toString();
    }

    static boolean near(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }
}
