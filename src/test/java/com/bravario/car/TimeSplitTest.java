/*
 * Walks time-split rental through the real screens under Robolectric, against the StubServer reset
 * before each test. Most tests reach the rent screen through openRent: log in the seed renter,
 * open the main screen's first time-split entry, pick the second city, tap the Tianhe marker and
 * its rent button. Each move goes through TestSupport.next for a started screen and returnResult
 * to hand a finished screen's result back by hand, since every screen here is built on its own.
 * Map taps are synthetic touch events at the screen point of a known position, repeated inside
 * waitFor until the map reacts. Fee checks rest on the seed store's price of 40 an hour, the 80%
 * rate and a night fee of 50.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.bravario.car.ui.car.ActivityTimeSplitStoreMap;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.order.ActivityOrderCoupon;
import com.bravario.car.ui.order.ActivityOrderPay;
import com.bravario.car.ui.order.ActivityRentTimeSplit;
import com.bravario.car.ui.order.ActivityRentTimeSplit1;
import com.bravario.car.ui.order.ActivityTimeSplitOrderDetail;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.ui.other.ActivitySelectStoreByMap;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.ui.personal.ActivityTenantAuth;
import com.bravario.car.util.Utils;
import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import wheel.WheelView;

/** Time-split rent: cities and stores, renting by the hour, the order and its payment. */
@RunWith(RobolectricTestRunner.class)
public class TimeSplitTest {

    // Where the stand-in server's seed puts the Tianhe store of 广州.
    private static final LatLng TIANHE = new LatLng(23.137903, 113.330803);

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void cityAndStoresOnTheMapAndInTheList() {
        ActivityTimeSplitStoreMap map = openStoreMap();
        // The renter's default city shows before any choice.
        assertEquals("深圳", text(map, R.id.txt_city));

        map.findViewById(R.id.lyt_location).performClick();
        ActivitySelectCity cities = TestSupport.next(map, ActivitySelectCity.class);
        GridView grid = (GridView) cities.findViewById(R.id.gridview);
        // Two seed cities; index 1 is 广州, which pickGuangzhou also relies on.
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        returnResult(map, cities);
        assertEquals("广州", text(map, R.id.txt_city));

        MapView mapView = showTianhe(map);
        assertEquals("Tianhe Store", text(mapView, R.id.txt_store_name));
        // The car count the seed gives the Tianhe store, as the map window shows it.
        assertEquals("(2辆可租)", text(mapView, R.id.txt_car_number));
        mapView.findViewById(R.id.txt_subscribe).performClick();
        ActivityRentTimeSplit rent = TestSupport.next(map, ActivityRentTimeSplit.class);
        assertEquals("Tianhe Store", text(rent, R.id.txt_take_car_store));
        // The map proposes the next ten-minute slot in the stores' hours, Monday to Friday.
        Calendar pickUp = Utils.Time.calendarFrom(rent.getIntent().getStringExtra("time"));
        // Minutes since midnight: 09:30 gives 570, inside 480 to 1260 and a multiple of ten.
        int minutes = pickUp.get(Calendar.HOUR_OF_DAY) * 60 + pickUp.get(Calendar.MINUTE);
        assertTrue(pickUp.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && pickUp.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        assertTrue(minutes >= 8 * 60 && minutes <= 21 * 60 && minutes % 10 == 0);
        // The 60000 ms slack accepts a slot that began up to a minute before the check.
        assertTrue(pickUp.getTimeInMillis() > System.currentTimeMillis() - 60000);

        rent.findViewById(R.id.lyt_take_car_store).performClick();
        ActivitySelectStore list = TestSupport.next(rent, ActivitySelectStore.class);
        ListView stores = (ListView) list.findViewById(R.id.lv_store);
        // The count includes district rows, so stores are found by their text, not by position.
        assertEquals(4, stores.getAdapter().getCount()); // two districts, a store in each
        assertEquals("Baiyun Airport Store", text(shadowOf(stores).findItemContainingText("Baiyun Airport Store"), R.id.store));
        shadowOf(stores).clickFirstItemContainingText("Baiyun Airport Store");
        returnResult(rent, list);
        assertEquals("Baiyun Airport Store", text(rent, R.id.txt_take_car_store));

        rent.findViewById(R.id.lyt_take_car_store).performClick();
        list = TestSupport.next(rent, ActivitySelectStore.class);
        // The right menu button switches to choosing the store on a map.
        list.findViewById(R.id.img_right_menu).performClick();
        ActivitySelectStoreByMap byMap = TestSupport.next(list, ActivitySelectStoreByMap.class);
        MapView storeMap = (MapView) byMap.findViewById(R.id.map);
        // The marker (a 32 px icon standing on the store), then the window the map opens above it.
        TestSupport.waitFor(() -> tap(storeMap, TIANHE, 10) && tap(storeMap, TIANHE, 32 + 15) && byMap.isFinishing());
        // Results go back in order: map screen to list, then list to rent screen.
        returnResult(list, byMap);
        returnResult(rent, list);
        assertEquals("Tianhe Store", text(rent, R.id.txt_take_car_store));
    }

    @Test
    public void rentCarsOfTheStoreByTheHour() {
        ActivityRentTimeSplit rent = openRent();
        // The offer notice opens with the rent screen; its negative button declines it.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Hourly electric offer", ((TextView) offer.findViewById(R.id.txt_title)).getText().toString());
        offer.findViewById(R.id.negative).performClick();
        // 40 an hour times 0.8 is 32, halved to 16.0 per half hour.
        assertEquals(getString(R.string.per_half_hour_fee, 16.0), text(rent, R.id.txt_fee_per_hour)); // 40 an hour at 80%
        // A second rent screen from the same intent, built only to see whether it opens the notice
        // again.
        Robolectric.buildActivity(ActivityRentTimeSplit.class, rent.getIntent()).setup();
        assertSame(offer, ShadowDialog.getLatestDialog()); // the notice, declined, is not shown again

        // Two cars chosen; the grid holds exactly the store's two.
        GridView cars = fillRent(rent, 2);
        assertEquals(2, cars.getAdapter().getCount());
        String fee = text(rent, R.id.txt_rent_car_fee);
        rent.findViewById(R.id.btn_submit).performClick();
        ActivityTimeSplitOrderDetail detail = TestSupport.next(rent, ActivityTimeSplitOrderDetail.class);
        waitForOrder(detail);
        assertEquals("2辆", text(detail, R.id.txt_car_number));
        assertEquals("Tianhe Store", text(detail, R.id.txt_back_car_store));
        // substring(1) drops the currency sign, so "¥130.00" is compared as "130.00元".
        assertEquals(fee.substring(1) + "元", text(detail, R.id.txt_rent_car_fee)); // the server's fee is the screen's
    }

    @Test
    public void aNightOutChargesTheOpenHalfHoursAtTheDiscountAndTheNightFee() {
        ActivityRentTimeSplit rent = openRent();
        // Closes the offer notice with its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        rent.findViewById(R.id.lyt_take_car_time).performClick();
        // Hour index 12 gives 20:00, so the hour wheel starts at 08:00; the minute wheel steps by
        // ten, index 1 being 10.
        pickTime(1, 12, 0); // the next day at 20:00
        // The car grid appears only once a pick-up time is set.
        TestSupport.waitFor(() -> rent.findViewById(R.id.lyt_car_select).getVisibility() == View.VISIBLE);
        rent.findViewById(R.id.lyt_back_car_time).performClick();
        pickTime(1, 1, 1); // the day after at 09:10
        rent.findViewById(R.id.lyt_back_car_store).performClick();
        ActivitySelectStore list = TestSupport.next(rent, ActivitySelectStore.class);
        shadowOf((ListView) list.findViewById(R.id.lv_store)).clickFirstItemContainingText("Tianhe Store");
        returnResult(rent, list);
        GridView cars = (GridView) rent.findViewById(R.id.grd_car_list);
        // Both cars of the store. Per car, 20:00-21:00 is 2 half hours and 08:00-09:10 is 3, so 5
        // × 16 = 80, plus 50 for the night is 130; two cars give 260.
        cars.getChildAt(0).performClick();
        cars.getChildAt(1).performClick();
        // Each car: 20:00-21:00 and 08:00-09:10 (a started half hour counts) at 40 x 80%, and a night at 50.
        assertEquals("¥260.00", text(rent, R.id.txt_rent_car_fee));

        rent.findViewById(R.id.btn_submit).performClick();
        ActivityTimeSplitOrderDetail detail = TestSupport.next(rent, ActivityTimeSplitOrderDetail.class);
        waitForOrder(detail);
        // The server's total for the order matches the screen's 260.00.
        assertEquals("260.00元", text(detail, R.id.txt_total));
    }

    @Test
    public void payTheOrderWithACouponAndTheBalance() {
        ActivityRentTimeSplit rent = openRent();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        fillRent(rent, 1);
        rent.findViewById(R.id.btn_submit).performClick();
        ActivityTimeSplitOrderDetail detail = TestSupport.next(rent, ActivityTimeSplitOrderDetail.class);
        waitForOrder(detail);
        // The total without its unit: "130.00元" gives 130.0.
        double fee = Double.parseDouble(text(detail, R.id.txt_total).replace("元", ""));

        detail.findViewById(R.id.btn_pay_immediately).performClick();
        ActivityOrderPay pay = TestSupport.next(detail, ActivityOrderPay.class);
        // The coupon count arrives from the server after the screen opens.
        TestSupport.waitFor(() -> text(pay, R.id.tv_discount_num).length() > 0);
        assertEquals("可用2张优惠券", text(pay, R.id.tv_discount_num));
        pay.findViewById(R.id.ll_discount).performClick();
        ActivityOrderCoupon coupons = TestSupport.next(pay, ActivityOrderCoupon.class);
        TestSupport.waitFor(() -> coupons.findViewById(R.id.lv_coupon) != null); // loaded
        // coupon_title formatted with 20 picks the 20-off coupon.
        shadowOf((ListView) coupons.findViewById(R.id.lv_coupon)).findItemContainingText(getString(R.string.coupon_title, 20))
                .performClick(); // C1001
        returnResult(pay, coupons);
        // The discount is shown as a double, hence "20.0".
        TestSupport.waitFor(() -> text(pay, R.id.tv_discount).equals("20.0"));
        // Concatenating a double: a fee of 130.0 gives "110.0元", so the screen must format the
        // same way.
        assertEquals((fee - 20) + "元", text(pay, R.id.tv_pay_money));
        // Choosing the balance covers the rest, leaving 0.0元 to pay.
        pay.findViewById(R.id.ll_account_balance).performClick();
        assertEquals("0.0元", text(pay, R.id.tv_pay_money));
        pay.findViewById(R.id.tv_submit).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirms the payment dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(detail, pay);

        // The detail reloads after the result, so it is waited for again before checking the paid
        // state.
        waitForOrder(detail);
        assertEquals(View.GONE, detail.findViewById(R.id.btn_pay_immediately).getVisibility());
        assertEquals("20元", text(detail, R.id.txt_voucher));
        // The balance share is the fee less 20, to two decimals: 110.00元 for a fee of 130.
        assertEquals(String.format("%.2f元", fee - 20), text(detail, R.id.txt_balance));
    }

    @Test
    public void aCardPaymentTheProviderDoesNotConfirmLeavesTheOrderUnpaid() {
        ActivityRentTimeSplit rent = openRent();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        fillRent(rent, 1);
        rent.findViewById(R.id.btn_submit).performClick();
        ActivityTimeSplitOrderDetail detail = TestSupport.next(rent, ActivityTimeSplitOrderDetail.class);
        waitForOrder(detail);
        detail.findViewById(R.id.btn_pay_immediately).performClick();
        ActivityOrderPay pay = TestSupport.next(detail, ActivityOrderPay.class);

        // Selects card payment before submitting.
        pay.findViewById(R.id.rl_upmp).performClick();
        pay.findViewById(R.id.tv_submit).performClick();
        PayActivity card = TestSupport.next(pay, PayActivity.class);
        // PayActivity sets no result here, so the pay screen gets one without the provider's
        // confirmation.
        returnResult(pay, card);
        assertEquals(getString(R.string.pay_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());

        // A new detail screen from only the shown order number, so it reads the order from the
        // server, not from the earlier screen.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), ActivityTimeSplitOrderDetail.class)
                .putExtra("order_no", text(detail, R.id.tv_order_num));
        ActivityTimeSplitOrderDetail reopened = Robolectric.buildActivity(ActivityTimeSplitOrderDetail.class, again).setup().get();
        waitForOrder(reopened);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.btn_pay_immediately).getVisibility());
    }

    @Test
    public void theBareRentScreenOpensFromAnExplicitIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRentTimeSplit1.class);
        // A non-null match shows the screen is declared for an explicit intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ActivityRentTimeSplit1 bare = Robolectric.buildActivity(ActivityRentTimeSplit1.class, intent).setup().get();
        assertNotNull(bare.findViewById(R.id.lyt_back));
        // The first child of the base layout's content container, whose first child is the title
        // text.
        ViewGroup content = (ViewGroup) ((ViewGroup) bare.findViewById(R.id.lyt_content_base)).getChildAt(0);
        assertEquals("Hourly rental", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void aGuestIsSentToLoginAndAnUnverifiedRenterToTenantAuth() {
        // No login: the main screen as a guest sees it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list_time_split_car);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // next fails unless the login screen is what starts.
        TestSupport.next(main, ActivityLogin.class);

        TestSupport.login(TestSupport.NEWCOMER);
        // The overload without login reuses this main screen.
        ActivityTimeSplitStoreMap map = openStoreMap(main);
        pickGuangzhou(map);
        showTianhe(map).findViewById(R.id.txt_subscribe).performClick();
        // The latest dialog must also have a positive button before it is clicked.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Confirming sends the unverified user to tenant verification.
        TestSupport.next(map, ActivityTenantAuth.class);
    }

    // ---- helpers ----

    /** The store map, the city 广州, and its Tianhe store's "rent here". */
    private static ActivityRentTimeSplit openRent() {
        ActivityTimeSplitStoreMap map = openStoreMap();
        pickGuangzhou(map);
        // The button lives inside the map's window, so it is searched from the MapView.
        showTianhe(map).findViewById(R.id.txt_subscribe).performClick();
        return TestSupport.next(map, ActivityRentTimeSplit.class);
    }

    /** Picks 广州 in the store map's city list; the map then shows its stores. */
    private static void pickGuangzhou(ActivityTimeSplitStoreMap map) {
        map.findViewById(R.id.lyt_location).performClick();
        ActivitySelectCity cities = TestSupport.next(map, ActivitySelectCity.class);
        // Index 1 is 广州 among the two seed cities.
        shadowOf((GridView) cities.findViewById(R.id.gridview)).performItemClick(1);
        returnResult(map, cities);
    }

    /** Taps the Tianhe store's marker until the map shows its window; returns the map. */
    private static MapView showTianhe(ActivityTimeSplitStoreMap map) {
        MapView mapView = (MapView) map.findViewById(R.id.aMap);
        // Each pass taps once more and checks for the window's button.
        TestSupport.waitFor(() -> tap(mapView, TIANHE) && mapView.findViewById(R.id.txt_subscribe) != null);
        return mapView;
    }

    /**
     * Returns the cars to the Tianhe store at opening time the day after pick-up (a night out),
     * and selects that many cars of the store.
     */
    private static GridView fillRent(ActivityRentTimeSplit rent, int cars) {
        // Return store first, then time; the cars are clicked from the grid's first cell.
        rent.findViewById(R.id.lyt_back_car_store).performClick();
        ActivitySelectStore list = TestSupport.next(rent, ActivitySelectStore.class);
        shadowOf((ListView) list.findViewById(R.id.lv_store)).clickFirstItemContainingText("Tianhe Store");
        returnResult(rent, list);
        rent.findViewById(R.id.lyt_back_car_time).performClick();
        // Date index 1, hour index 0 (08:00), minute 0.
        pickTime(1, 0, 0);
        GridView grid = (GridView) rent.findViewById(R.id.grd_car_list);
        for (int i = 0; i < cars; i++) {
            grid.getChildAt(i).performClick();
        }
        return grid;
    }

    /** Picks the date, hour and minute at these places of the open time dialog's wheels. */
    private static void pickTime(int date, int hour, int minute) {
        // The latest dialog is the time dialog the click before opened.
        Dialog time = ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.wheelDate)).setCurrentItem(date);
        ((WheelView) time.findViewById(R.id.wheelHour)).setCurrentItem(hour);
        ((WheelView) time.findViewById(R.id.wheelMinute)).setCurrentItem(minute);
        // Confirm applies the three wheel positions.
        time.findViewById(R.id.btnConfirm).performClick();
    }

    private static String getString(int id, Object... args) {
        // Formats the arguments into the resource text through the application.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The seed renter, from the main screen's time-split tab to the store map past its guide. */
    private static ActivityTimeSplitStoreMap openStoreMap() {
        // Logs in before the main screen is built, so it shows that user.
        TestSupport.login(TestSupport.RENTER);
        return openStoreMap(Robolectric.buildActivity(ActivityMain.class).setup().get());
    }

    private static ActivityTimeSplitStoreMap openStoreMap(ActivityMain main) {
        ListView list = (ListView) main.findViewById(R.id.list_time_split_car);
        // Waits for the list to load before clicking item 0.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        ActivityTimeSplitStoreMap map = TestSupport.next(main, ActivityTimeSplitStoreMap.class);
        // Dismisses the guide; the subscribe bar becomes visible after it.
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
        // The position's screen point in the current projection; y grows downward, so subtracting
        // moves the tap up.
        Point p = mapView.getMap().getProjection().toScreenLocation(position);
        p.y -= above;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, a short press.
        boolean down = mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        boolean up = mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Advances the looper clock 600 ms so delayed handling of the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // True only when the map consumed both events.
        return down && up;
    }

    /** Waits until the order detail shows the order the server keeps. */
    private static void waitForOrder(ActivityTimeSplitOrderDetail detail) {
        // The view is null while absent, then empty until the order arrives; both are waited past.
        TestSupport.waitFor(() -> detail.findViewById(R.id.tv_order_num) != null
                && text(detail, R.id.tv_order_num).length() > 0);
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) {
        // The child must finish itself first; its result code and data are then delivered with its
        // intent as the request.
        TestSupport.waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // A condition already true: this only drains the looper so the parent's result handling
        // completes.
        TestSupport.waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
