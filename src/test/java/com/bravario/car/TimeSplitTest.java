package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.bravario.car.ui.car.ActivityTimeSplitStoreMap;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.order.ActivityRentTimeSplit;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.ui.other.ActivitySelectStoreByMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Time-split rent: cities and stores, renting by the hour, the order and its payment. */
@RunWith(RobolectricTestRunner.class)
public class TimeSplitTest {

    // Seed stores of the stand-in server.
    private static final LatLng TIANHE = new LatLng(23.137903, 113.330803);

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void cityAndStoresOnTheMapAndInTheList() {
        ActivityTimeSplitStoreMap map = openStoreMap();
        assertEquals("深圳", text(map, R.id.txt_city));

        map.findViewById(R.id.lyt_location).performClick();
        ActivitySelectCity cities = TestSupport.next(map, ActivitySelectCity.class);
        GridView grid = (GridView) cities.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        returnResult(map, cities);
        assertEquals("广州", text(map, R.id.txt_city));

        MapView mapView = (MapView) map.findViewById(R.id.aMap);
        TestSupport.waitFor(() -> mapView.findViewById(R.id.txt_subscribe) == null && tap(mapView, TIANHE)
                && mapView.findViewById(R.id.txt_subscribe) != null);
        assertEquals("Tianhe Store", text(mapView, R.id.txt_store_name));
        assertEquals("(2辆可租)", text(mapView, R.id.txt_car_number));
        mapView.findViewById(R.id.txt_subscribe).performClick();
        ActivityRentTimeSplit rent = TestSupport.next(map, ActivityRentTimeSplit.class);
        assertEquals("Tianhe Store", text(rent, R.id.txt_take_car_store));

        rent.findViewById(R.id.lyt_take_car_store).performClick();
        ActivitySelectStore list = TestSupport.next(rent, ActivitySelectStore.class);
        ListView stores = (ListView) list.findViewById(R.id.lv_store);
        assertEquals(4, stores.getAdapter().getCount()); // two districts, a store in each
        assertEquals("Baiyun Airport Store", text(shadowOf(stores).findItemContainingText("Baiyun Airport Store"), R.id.store));
        shadowOf(stores).clickFirstItemContainingText("Baiyun Airport Store");
        returnResult(rent, list);
        assertEquals("Baiyun Airport Store", text(rent, R.id.txt_take_car_store));

        rent.findViewById(R.id.lyt_take_car_store).performClick();
        list = TestSupport.next(rent, ActivitySelectStore.class);
        list.findViewById(R.id.img_right_menu).performClick();
        ActivitySelectStoreByMap byMap = TestSupport.next(list, ActivitySelectStoreByMap.class);
        MapView storeMap = (MapView) byMap.findViewById(R.id.map);
        TestSupport.waitFor(() -> tap(storeMap, TIANHE, 10) && tap(storeMap, TIANHE, 32 + 15) && byMap.isFinishing());
        returnResult(list, byMap);
        returnResult(rent, list);
        assertEquals("Tianhe Store", text(rent, R.id.txt_take_car_store));
    }

    // ---- helpers ----

    /** From the main screen's time-split tab, logged in, to the store map past its guide. */
    private static ActivityTimeSplitStoreMap openStoreMap() {
        TestSupport.login(TestSupport.RENTER);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list_time_split_car);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        ActivityTimeSplitStoreMap map = TestSupport.next(main, ActivityTimeSplitStoreMap.class);
        map.findViewById(R.id.btn_i_know).performClick();
        TestSupport.waitFor(() -> map.findViewById(R.id.lyt_subscribe).getVisibility() == View.VISIBLE);
        return map;
    }

    /** Taps the map where it draws the position (a marker stands on it); true when the map took the tap. */
    private static boolean tap(MapView mapView, LatLng position) {
        return tap(mapView, position, 10);
    }

    /** Taps the map the given pixels above where it draws the position. */
    private static boolean tap(MapView mapView, LatLng position, int above) {
        Point p = mapView.getMap().getProjection().toScreenLocation(position);
        p.y -= above;
        long t = SystemClock.uptimeMillis();
        boolean down = mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        boolean up = mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return down && up;
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
