/*
 * Drives the app's day-rent screens under Robolectric from end to end: the area list, a car's
 * detail, and submitting, paying, listing and cancelling orders. Each test checks both the views
 * and what the app's actions fetch back from StubServer. Screens are opened by clicking views and
 * handed on with TestSupport.next. A child screen's result is fed back to its caller with
 * receiveResult, because Robolectric does not carry activity results back by itself. Loads are
 * asynchronous, so every check after a load first waits with TestSupport.waitFor, and several
 * tests read orders already on the server instead of creating them.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.FavorCarListAction;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.bean.CarListConditionBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderListBean;
import com.bravario.car.ui.car.ActivityAreaCarList;
import com.bravario.car.ui.car.ActivityCarComments;
import com.bravario.car.ui.car.ActivityCarDetail;
import com.bravario.car.ui.car.ActivityCarPhotos;
import com.bravario.car.ui.car.ActivityMoreConditions;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.order.ActivityOrderCoupon;
import com.bravario.car.ui.order.ActivityOrderDetailForTenant;
import com.bravario.car.ui.order.ActivityOrderPay;
import com.bravario.car.ui.order.ActivitySubmitOrder;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.ui.other.ActivitySelectStoreByMap;
import com.bravario.car.ui.personal.ActivityLogin;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;
import stubserver.StubServer;

/**
 * The day-rent jobs of the new generation, driven from the main screen's day-rent and orders tabs
 * through the screens, the actions and the stand-in server: browse an area, a car's detail, submit
 * and cancel an order, pay it, and my orders.
 */
@RunWith(RobolectricTestRunner.class)
public class DayRentTest {

    @Before
    public void setUp() {
        // Runs before each test. Counts such as the single order in
        // myOrdersByStatusOpenTheirDetail hold only if orders submitted by other tests are gone by
        // then.
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, including one that failed.
        TestSupport.settle();
    }

    /** The area's cars a page at a time, and the more-conditions screen narrowing them. */
    @Test
    public void browseAnAreaPageByPageAndFilter() throws Exception {
        // Index 1 is the city stores card, as the title check below confirms.
        ActivityAreaCarList list = openArea(1);
        ListView cars = (ListView) list.findViewById(R.id.lv_car_list);
        TestSupport.waitFor(() -> rows(cars) > 0);
        assertEquals("City stores area", ((TextView) list.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("深圳", ((TextView) list.findViewById(R.id.tv_take_car_city)).getText().toString());
        // The first page is five rows; the sixth car comes only with the next page.
        assertEquals(5, rows(cars));

        StubServer.setReachable(false); // the next page fails first; scrolling again asks for it anew
        scrollToEnd(cars);
        // The loading footer going INVISIBLE marks that the failed request has ended, so the
        // scroll after reachability returns makes a second, separate request.
        TestSupport.waitFor(() -> list.findViewById(R.id.lyt_load_more_ing).getVisibility() == View.INVISIBLE);
        StubServer.setReachable(true);
        scrollToEnd(cars);
        // 5 + 1 = 6 rows. txt_load_all showing means the list expects no further page.
        TestSupport.waitFor(() -> rows(cars) == 6);
        assertEquals(View.VISIBLE, list.findViewById(R.id.txt_load_all).getVisibility());

        list.findViewById(R.id.tv_more_conditions).performClick();
        ActivityMoreConditions conditions = TestSupport.next(list, ActivityMoreConditions.class);
        conditions.findViewById(R.id.tv_take_car_store).performClick();
        ActivitySelectStore stores = TestSupport.next(conditions, ActivitySelectStore.class);
        ListView storeList = (ListView) stores.findViewById(R.id.lv_store);
        storeList.performItemClick(storeList.getAdapter().getView(1, null, storeList), 1, 1); // under "Nanshan"
        // Robolectric does not hand a finished activity's result to its caller, so the store pick
        // is delivered to the conditions screen here; the same is done after every child screen
        // below.
        shadowOf(conditions).receiveResult(stores.getIntent(), shadowOf(stores).getResultCode(),
                shadowOf(stores).getResultIntent());
        ListView rows = (ListView) conditions.findViewById(R.id.lv_more_conditions);
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.tv_choose).performClick(); // Gearbox
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Automatic
        conditions.findViewById(R.id.btn_submit).performClick();
        // The result goes back with no data intent, yet the list narrows below, so the list takes
        // the store and gearbox without reading extras from this result.
        shadowOf(list).receiveResult(conditions.getIntent(), shadowOf(conditions).getResultCode(), null);
        // The Nanshan store combined with an automatic gearbox leaves exactly one car.
        TestSupport.waitFor(() -> rows(cars) == 1);
        assertEquals("Nanshan Store", text(list, R.id.tv_take_car_store));
        assertEquals("Toyota Camry", text(row(cars, 0), R.id.tv_car_name_brand));
        assertEquals("Automatic", text(row(cars, 0), R.id.tv_gear_box));

        list.findViewById(R.id.img_right_menu).performClick(); // the map; its pick answers as below
        // The map screen is never worked; only its intent is reused, and the list receives code 29
        // and a "store" extra directly.
        shadowOf(list).receiveResult(TestSupport.next(list, ActivitySelectStoreByMap.class).getIntent(), 29,
                new Intent().putExtra("store", "Bao'an Airport Store"));
        TestSupport.waitFor(() -> rows(cars) == 0); // its cars are airport-service ones
        assertEquals("Bao'an Airport Store", text(list, R.id.tv_take_car_store));
    }

    /** Without a login, a tapped car and the orders tab's rent-now both lead to the login screen. */
    @Test
    public void loggedOutUsersAreSentToLogIn() {
        // Index 0 is the airport area, which holds two cars.
        ActivityAreaCarList list = openArea(0);
        ListView cars = (ListView) list.findViewById(R.id.lv_car_list);
        TestSupport.waitFor(() -> rows(cars) == 2);
        // No login happens in this test, so tapping a car must start ActivityLogin rather than the
        // detail.
        cars.performItemClick(row(cars, 0), 0, 0);
        TestSupport.next(list, ActivityLogin.class);

        ActivityMain main = mainTab(R.id.order);
        // While logged out, the orders tab shows its initial page in place of the order list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_renter_init_page).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.frame_renter_order_list).getVisibility());
        main.findViewById(R.id.view_rent_car_now).performClick();
        TestSupport.next(main, ActivityLogin.class);
    }

    /** The car's data, its photos, its comments, and favourite on and off. */
    @Test
    public void carDetailWithPhotosCommentsAndFavourite() {
        TestSupport.login(TestSupport.RENTER);
        ActivityAreaCarList list = openArea(0);
        ListView cars = (ListView) list.findViewById(R.id.lv_car_list);
        TestSupport.waitFor(() -> rows(cars) == 2);
        // The two airport cars may come in either order, so the Civic's index is found by its name
        // before tapping.
        int civic = text(row(cars, 0), R.id.tv_car_name_brand).equals("Honda Civic") ? 0 : 1;
        cars.performItemClick(row(cars, civic), civic, civic);
        ActivityCarDetail detail = TestSupport.next(list, ActivityCarDetail.class);
        TextView name = (TextView) detail.findViewById(R.id.tv_car_name);
        TestSupport.waitFor(() -> name.getText().length() > 0);
        assertEquals("Honda Civic 粤B****7", name.getText().toString());
        assertEquals("￥228/天", text(detail, R.id.text_price_daily));
        assertEquals("2条评论", text(detail, R.id.tv_comment_num));
        // The detail itself lists two comments, matching the 2 in the comment count above.
        assertEquals(2, ((ListView) detail.findViewById(R.id.lv_comment)).getAdapter().getCount());

        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Tapping the first page of the three-photo pager opens the photo viewer, which holds the
        // same three photos.
        pager.getChildAt(0).performClick();
        ActivityCarPhotos photos = TestSupport.next(detail, ActivityCarPhotos.class);
        assertEquals(3, ((ViewPager) photos.findViewById(R.id.pager)).getAdapter().getCount());

        detail.findViewById(R.id.tv_comment_more).performClick();
        ActivityCarComments comments = TestSupport.next(detail, ActivityCarComments.class);
        ListView commentList = (ListView) comments.findViewById(R.id.listview);
        TestSupport.waitFor(() -> rows(commentList) == 2);
        assertTrue(text(row(commentList, 0), R.id.text_content).length() > 0);

        View favour = detail.findViewById(R.id.image_favor);
        assertFalse(favour.isSelected());
        favour.performClick();
        // The test waits for image_favor to be visible again before it reads the selected state.
        TestSupport.waitFor(() -> favour.getVisibility() == View.VISIBLE);
        assertTrue(favour.isSelected());
        // favouriteCars asks the server with the logged-in user's phone and token, so the toggle
        // is checked both on the view and in the stored list.
        assertTrue(favouriteCars().contains("粤B34567"));
        favour.performClick();
        TestSupport.waitFor(() -> favour.getVisibility() == View.VISIBLE);
        assertFalse(favour.isSelected());
        assertFalse(favouriteCars().contains("粤B34567"));
    }

    /**
     * Times picked on the wheels (an end before the start refused), the fee computed by the
     * server, the order submitted and shown, then cancelled.
     */
    @Test
    public void submitAnOrderThenCancelIt() {
        TestSupport.login(TestSupport.RENTER);
        ActivitySubmitOrder submit = submitScreen("粤B12345");
        // This picks a start on day 4 and a return on day 2, both at 10, so the end falls before
        // the start. The screen shows the half-hour toast and puts the placeholder back in the
        // return field.
        pickTime(submit, R.id.tv_take_car_time, 4, 10);
        pickTime(submit, R.id.tv_back_car_time, 2, 10);
        assertEquals(submit.getString(R.string.rent_car_should_not_less_than_half_hour), ShadowToast.getTextOfLatestToast());
        assertEquals(submit.getString(R.string.str_please_back_car_time), text(submit, R.id.tv_back_car_time));

        // A return on day 6 at 10 is exactly 2 days after the start on day 4 at 10, which matches
        // the duration text below.
        pickTime(submit, R.id.tv_back_car_time, 6, 10);
        TextView total = (TextView) submit.findViewById(R.id.tv_total);
        // The total reads 0.00元 until the server's fee arrives. Here 2 × 168 = 336, a 10% fee adds
        // 33.60 and 2 × 30 adds 60, giving 429.60.
        TestSupport.waitFor(() -> !total.getText().toString().equals("0.00元"));
        // 2 days at 168, a 10% service fee and 30 a day of insurance
        assertEquals("429.60元", total.getText().toString());
        assertEquals("2 days 0 hours 0 minutes", text(submit, R.id.tv_time_duration));

        submit.findViewById(R.id.tv_submit).performClick();
        // Submitting opens the tenant's order detail for the new order, which is still unpaid, so
        // the pay button shows.
        ActivityOrderDetailForTenant order = TestSupport.next(submit, ActivityOrderDetailForTenant.class);
        TextView orderTotal = waitLoaded(order);
        assertEquals("429.60元", orderTotal.getText().toString());
        assertEquals(View.VISIBLE, order.findViewById(R.id.btn_pay_immediately).getVisibility());
        String orderNo = text(order, R.id.tv_order_num);
        // orders() queries the server directly; get(0) assumes this order is the renter's first
        // going order.
        assertEquals(OrderBean.ORDER_SELF, orders(OrderListAction.ORDER_CATEGORY_GOING).get(0).order_type);

        // The right menu asks to cancel. The dialog's positive button sends the cancel, and the
        // detail screen finishes itself once the cancel succeeds.
        order.findViewById(R.id.txt_right_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.waitFor(() -> order.isFinishing());
        assertEquals(order.getString(R.string.cancel_order_success), ShadowToast.getTextOfLatestToast());
        // The same order number now comes first among the cancelled orders.
        assertEquals(orderNo, orders(OrderListAction.ORDER_CATEGORY_CANCELLED).get(0).order_no);
    }

    /**
     * A coupon and the balance taken off, UnionPay and WeChat answer unpaid and the screen
     * says so; only after the provider's notice does the order show paid.
     */
    @Test
    public void payStaysUnpaidUntilTheProviderConfirms() {
        TestSupport.login(TestSupport.RENTER);
        // Day 2 to day 6 at 10 is 4 days: 4 × 178 = 712, plus 71.20 service and 120 insurance,
        // gives 903.20. The pay screen writes it with one decimal, the detail screen with two.
        ActivityOrderDetailForTenant order = tenantDetail(submittedOrder("粤B56789", 6));
        order.findViewById(R.id.btn_pay_immediately).performClick();
        ActivityOrderPay pay = TestSupport.next(order, ActivityOrderPay.class);
        TextView payMoney = (TextView) pay.findViewById(R.id.tv_pay_money);
        assertEquals("903.2元", payMoney.getText().toString()); // 4 days at 178, 10% service, 30 a day insurance

        pay.findViewById(R.id.ll_discount).performClick();
        ActivityOrderCoupon coupons = TestSupport.next(pay, ActivityOrderCoupon.class);
        // the list is in the screen once the coupons have loaded
        TestSupport.waitFor(() -> coupons.findViewById(R.id.lv_coupon) != null
                && rows((ListView) coupons.findViewById(R.id.lv_coupon)) == 2);
        ListView couponList = (ListView) coupons.findViewById(R.id.lv_coupon);
        row(couponList, 0).performClick(); // C1001, 20 off
        // The chosen coupon goes back to the pay screen through its result intent.
        shadowOf(pay).receiveResult(coupons.getIntent(), shadowOf(coupons).getResultCode(),
                shadowOf(coupons).getResultIntent());
        // The total drops from 903.2 to 883.2 once the 20-off coupon applies.
        TestSupport.waitFor(() -> payMoney.getText().toString().equals("883.2元"));
        pay.findViewById(R.id.ll_account_balance).performClick(); // 500 of the balance
        // This is read with no wait, so the balance is taken off on the click itself: 883.2 − 500
        // = 383.2.
        assertEquals("383.2元", payMoney.getText().toString());

        // UnionPay is chosen. PayActivity's result is passed back as it stands, and the pay screen
        // reports it with the pay_fail toast.
        pay.findViewById(R.id.rl_upmp).performClick();
        pay.findViewById(R.id.tv_submit).performClick();
        PayActivity unionPay = TestSupport.next(pay, PayActivity.class);
        shadowOf(pay).receiveResult(unionPay.getIntent(), shadowOf(unionPay).getResultCode(),
                shadowOf(unionPay).getResultIntent());
        assertEquals(pay.getString(R.string.pay_fail), ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.rl_weixin).performClick();
        // The WeChat package is registered with Robolectric's package manager before submitting,
        // so a check for the installed app finds it.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(pay.getPackageManager()).installPackage(weixin);
        pay.findViewById(R.id.tv_submit).performClick();
        // The dialog shown by submit is kept, so its closing marks the end of the request.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing());
        assertEquals("Payment result: 订单支付失败", weixinResult(pay));

        // confirmPayment plays the provider's notice. The same broadcast with result_code 0 now
        // yields the success text, so the screen's verdict follows the server and not the code in
        // the broadcast.
        assertTrue(StubServer.confirmPayment(text(order, R.id.tv_order_num)));
        assertEquals("Payment result: 订单支付成功", weixinResult(pay));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping the success dialog's positive button finishes the pay screen.
        TestSupport.waitFor(pay::isFinishing);
        shadowOf(order).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
        // The detail reloads after the result arrives; the null check covers the view not being in
        // the screen yet.
        TestSupport.waitFor(() -> order.findViewById(R.id.btn_pay_immediately) != null
                && order.findViewById(R.id.btn_pay_immediately).getVisibility() == View.GONE);
        // The total shown is after the coupon but before the balance: 903.20 − 20 = 883.20. The
        // 500 taken from the balance is listed separately.
        assertEquals("20元", text(order, R.id.txt_voucher));
        assertEquals("500.00元", text(order, R.id.txt_platform_pay));
        assertEquals("883.20元", text(order, R.id.txt_total));
    }

    /** A balance that covers the total pays the order at once. */
    @Test
    public void aBalanceThatCoversTheTotalPaysAtOnce() {
        TestSupport.login(TestSupport.RENTER);
        // Day 2 to day 4 on this car is 2 days at 168, the same 429.60 as in
        // submitAnOrderThenCancelIt.
        ActivityOrderDetailForTenant order = tenantDetail(submittedOrder("粤B12345", 4));
        order.findViewById(R.id.btn_pay_immediately).performClick();
        ActivityOrderPay pay = TestSupport.next(order, ActivityOrderPay.class);
        assertEquals("500.00元", text(pay, R.id.tv_account_balance));
        // The 500 balance covers 429.60, so nothing is left to pay and the UnionPay row stops
        // taking clicks.
        pay.findViewById(R.id.ll_account_balance).performClick();
        assertEquals("0.0元", text(pay, R.id.tv_pay_money));
        assertFalse(pay.findViewById(R.id.rl_upmp).isClickable());
        // Submitting now pays from the balance alone, with no provider screen; the result dialog
        // follows the progress dialog.
        pay.findViewById(R.id.tv_submit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pay.getString(R.string.pay_success), shadowOf(result).getMessage().toString());
        OrderBean paid = orders(OrderListAction.ORDER_CATEGORY_GOING).get(0);
        assertEquals(2, paid.getStepInt());
        // The full 429.60 is recorded on the paid order.
        assertEquals("429.60", paid.available);
    }

    /** The user's orders by status; opening one shows its detail. */
    @Test
    public void myOrdersByStatusOpenTheirDetail() {
        TestSupport.login(TestSupport.RENTER);
        // This makes one unpaid order for the renter, which the orders tab lists as waiting for
        // payment.
        submittedOrder("粤B12345", 4);
        ActivityMain main = mainTab(R.id.order);
        ListView orders = (ListView) main.findViewById(R.id.lv_order_list);
        TestSupport.waitFor(() -> rows(orders) == 1);
        assertEquals("Waiting for payment", text(row(orders, 0), R.id.tv_order_status));
        assertEquals("日租", text(row(orders, 0), R.id.txt_order_type));

        // The cancelled tab's one row is not the unpaid order submitted above, so it comes from
        // data already on the server.
        main.findViewById(R.id.tv_order_cancel).performClick();
        TestSupport.waitFor(() -> rows(orders) == 1 && text(row(orders, 0), R.id.tv_order_status).equals("Canceled"));

        // The completed tab holds one finished order, whose detail carries its comment and offers
        // no cancel menu.
        main.findViewById(R.id.tv_order_done).performClick();
        TestSupport.waitFor(() -> rows(orders) == 1 && text(row(orders, 0), R.id.tv_order_status).equals("Completed"));
        row(orders, 0).performClick();
        ActivityOrderDetailForTenant detail = TestSupport.next(main, ActivityOrderDetailForTenant.class);
        waitLoaded(detail);
        assertEquals("Toyota Corolla", text(detail, R.id.tv_car_name_brand));
        assertEquals("Clean car and an easy pick-up.", text(detail, R.id.txt_comment));
        assertEquals(View.GONE, detail.findViewById(R.id.txt_right_menu).getVisibility());
    }

    /** The list's price range, sort order and time span go to the server, which answers by them. */
    @Test
    public void priceSortAndTimeConditionsReachTheServer() {
        CarListConditionBean cheapFirst = new CarListConditionBean();
        cheapFirst.city = "深圳";
        cheapFirst.price_to = 230;
        cheapFirst.order_by_level = 3; // by price per day
        // Cars at 230 or less come back cheapest first. The 398 car is left out here and is the
        // only one returned for price_from 300.
        assertEquals(Arrays.asList(168, 178, 198), cityCarPrices(cheapFirst));

        CarListConditionBean dear = new CarListConditionBean();
        dear.city = "深圳";
        dear.price_from = 300;
        assertEquals(Arrays.asList(398), cityCarPrices(dear));
        // The span runs from day 3 at 10:00 to 12:00, inside a rental of the 398 car.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, 3);
        from.set(Calendar.HOUR_OF_DAY, 10);
        dear.setGetTime(from);
        from.add(Calendar.HOUR_OF_DAY, 2);
        dear.setBackTime(from);
        assertEquals(Arrays.asList(), cityCarPrices(dear)); // 粤B67890 is rented then
    }

    /** The submit screen refuses a span that overlaps a rental of the car, before any fee is asked. */
    @Test
    public void aSpanOverlappingARentalIsRefused() {
        TestSupport.login(TestSupport.OWNER); // who rents 粤B67890 from day 3, 9:00, to day 4, 9:00
        ActivitySubmitOrder submit = submitScreen("粤B67890");
        // Day 2 at 10 to day 4 at 10 overlaps the owner's rental from day 3 9:00 to day 4 9:00.
        // The return pick raises the conflict dialog, clears the return field and requests no fee,
        // so the total stays 0.00元.
        pickTime(submit, R.id.tv_take_car_time, 2, 10);
        pickTime(submit, R.id.tv_back_car_time, 4, 10); // a day only partly free
        AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(conflict.isShowing());
        assertEquals(submit.getString(R.string.order_time_conflict_title), shadowOf(conflict).getTitle().toString());
        assertEquals(submit.getString(R.string.str_please_back_car_time), text(submit, R.id.tv_back_car_time));
        assertEquals("0.00元", text(submit, R.id.tv_total));
    }

    /**
     * The tenant's order detail follows the order's status: cancelled, paid (still cancellable,
     * with the warning), and its cancel gives the payment back.
     */
    @Test
    public void orderDetailFollowsTheOrderStatus() {
        TestSupport.login(TestSupport.RENTER);
        // The renter's cancelled order is read from the server, not made here. It shows the cancel
        // message and neither the pay button nor the cancel menu.
        ActivityOrderDetailForTenant cancelled = tenantDetail(
                orders(OrderListAction.ORDER_CATEGORY_CANCELLED).get(0).order_no);
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.lyt_cancel_order_msg).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.btn_pay_immediately).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.txt_right_menu).getVisibility());

        // orders() reads the user from UserAction, so logging in as the owner switches whose
        // orders it returns.
        TestSupport.login(TestSupport.OWNER);
        OrderBean seed = orders(OrderListAction.ORDER_CATEGORY_GOING).get(0);
        ActivityOrderDetailForTenant paid = tenantDetail(seed.order_no);
        assertEquals(View.GONE, paid.findViewById(R.id.btn_pay_immediately).getVisibility());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.lyt_voucher).getVisibility());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.txt_right_menu).getVisibility());
        // Cancelling a paid order first shows msg_cancel_order_warning in txt_caution; confirming
        // it cancels.
        paid.findViewById(R.id.txt_right_menu).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(paid.getString(R.string.msg_cancel_order_warning), text(warning.findViewById(R.id.txt_caution)));
        warning.findViewById(R.id.positive).performClick();
        TestSupport.waitFor(paid::isFinishing);
        // Afterwards the owner has no going orders, so the order read at the start of this part
        // was the only one.
        assertTrue(orders(OrderListAction.ORDER_CATEGORY_GOING).isEmpty());
        assertEquals(seed.order_no, orders(OrderListAction.ORDER_CATEGORY_CANCELLED).get(0).order_no);
    }

    // ---- helpers ----

    private static ActivityMain mainTab(int tab) {
        // A fresh ActivityMain is built on every call; btn_i_know is clicked before the tab's
        // button.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.btn_i_know).performClick();
        main.findViewById(tab).performClick();
        return main;
    }

    /** The day-rent tab's area card at index (0 airport, 1 city stores), tapped. */
    private static ActivityAreaCarList openArea(int index) {
        ActivityMain main = mainTab(R.id.day_rent);
        ListView areas = (ListView) main.findViewById(R.id.lv_fragment_main);
        // The wait covers both area cards loading. getView builds a new row whose click fires the
        // row's own listener, not the list's item click.
        TestSupport.waitFor(() -> areas.getAdapter().getCount() == 2);
        areas.getAdapter().getView(index, null, areas).performClick();
        return TestSupport.next(main, ActivityAreaCarList.class);
    }

    private static ActivitySubmitOrder submitScreen(String carNo) {
        // The car detail is opened directly by its car_no extra. The test waits until the name has
        // loaded before tapping submit.
        ActivityCarDetail detail = Robolectric.buildActivity(ActivityCarDetail.class,
                new Intent().putExtra("car_no", carNo)).setup().get();
        TestSupport.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_car_name)).getText().length() > 0);
        detail.findViewById(R.id.tv_submit).performClick();
        return TestSupport.next(detail, ActivitySubmitOrder.class);
    }

    /** An order for the car from 2 days ahead to the day given, submitted on the submit screen; its number. */
    private static String submittedOrder(String carNo, int lastDay) {
        // The start is always day 2 at 10, so lastDay 4 gives 2 days. The test waits for the fee
        // before submitting and reads the number from the started detail's "order_no" extra.
        ActivitySubmitOrder submit = submitScreen(carNo);
        pickTime(submit, R.id.tv_take_car_time, 2, 10);
        pickTime(submit, R.id.tv_back_car_time, lastDay, 10);
        TestSupport.waitFor(() -> !text(submit, R.id.tv_total).equals("0.00元"));
        submit.findViewById(R.id.tv_submit).performClick();
        TestSupport.waitFor(submit::isFinishing);
        return shadowOf(submit).getNextStartedActivity().getStringExtra("order_no");
    }

    private static ActivityOrderDetailForTenant tenantDetail(String orderNo) {
        // The detail is opened by order_no and is returned only after its data has loaded.
        ActivityOrderDetailForTenant order = Robolectric.buildActivity(ActivityOrderDetailForTenant.class,
                new Intent().putExtra("order_no", orderNo)).setup().get();
        waitLoaded(order);
        return order;
    }

    /** Waits until the tenant's order detail has loaded; its total. */
    private static TextView waitLoaded(ActivityOrderDetailForTenant order) {
        // The null check comes first, because tv_order_num may not be in the screen before the
        // load.
        TestSupport.waitFor(() -> order.findViewById(R.id.tv_order_num) != null
                && text(order, R.id.tv_order_num).length() > 0);
        return (TextView) order.findViewById(R.id.txt_total);
    }

    /** Picks a day (from today) on the screen's date picker, and an hour on its wheel. */
    private static void pickTime(ActivitySubmitOrder screen, int timeView, int day, int hour) {
        screen.findViewById(timeView).performClick();
        TestSupport.waitFor(() -> true);
        // Days count from today, keeping the current time of day; only year and day of year are
        // compared in cell.
        Calendar want = Calendar.getInstance();
        want.add(Calendar.DAY_OF_MONTH, day);
        Dialog dates = shown(R.id.calendar_view);
        ((CalendarPickerView) dates.findViewById(R.id.calendar_view)).scrollToDate(want.getTime());
        // The picker's cell for the date may not exist yet after scrolling, so the lookup is
        // repeated until it is found.
        TestSupport.waitFor(() -> cell(dates.getWindow().getDecorView(), want) != null);
        cell(dates.getWindow().getDecorView(), want).performClick();
        AlertDialog wheels = (AlertDialog) shown(R.id.wheel_hour);
        ((WheelView) wheels.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        wheels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // shown only returns dialogs still showing, so waiting for this one to close keeps the
        // next pick from finding it.
        TestSupport.waitFor(() -> !wheels.isShowing());
    }

    /** The dialog on screen that holds the view. */
    private static Dialog shown(int id) {
        // Returns the first showing dialog that contains the view. The error is thrown when none
        // does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private static CalendarCellView cell(View v, Calendar want) {
        if (v instanceof CalendarCellView) {
            try {
                // The cell's date is read through its tag's getDate by reflection, since the
                // method may not be public. Comparing year and day of year ignores the time of
                // day.
                Method date = v.getTag().getClass().getDeclaredMethod("getDate");
                date.setAccessible(true);
                Calendar c = Calendar.getInstance();
                c.setTime((Date) date.invoke(v.getTag()));
                if (c.get(Calendar.YEAR) == want.get(Calendar.YEAR)
                        && c.get(Calendar.DAY_OF_YEAR) == want.get(Calendar.DAY_OF_YEAR)) {
                    return (CalendarCellView) v;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The search is depth first; the first matching cell wins, and null means none was found.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CalendarCellView found = cell(((ViewGroup) v).getChildAt(i), want);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** WeChat's answer arriving as the broadcast its result screen sends; the dialog's text. */
    private static String weixinResult(ActivityOrderPay pay) {
        // The latest dialog is kept so the wait can tell when a new AlertDialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        // Both calls send the same result_code 0; which message comes back depends only on the
        // order's state on the server.
        pay.sendBroadcast(new Intent("com.expay.result").putExtra("result_code", 0));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The list scrolled to its end and left there, as a user's fling does. */
    private static void scrollToEnd(ListView list) throws Exception {
        // setSelection brings the last row into view, and the wait holds until it really is the
        // last visible one.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // The list's private scroll listener is fetched by reflection and called with
        // SCROLL_STATE_IDLE, as happens at the end of a user's scroll.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The prices of the Shenzhen city-store cars the car list action gets for the condition. */
    private static List<Integer> cityCarPrices(CarListConditionBean condition) {
        // The Recorder waits on the "cars" tag, and the recorder is detached again. The prices of
        // all loaded pages are joined in order.
        CarListAction list = (CarListAction) TestSupport.model().getAction(AppModel.ActionType.CarListAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        list.attach(recorder);
        list.setCondition(condition);
        list.listCars("2", "cars");
        assertTrue(recorder.await("cars"));
        list.detach(recorder);
        List<Integer> prices = new ArrayList<>();
        for (CarListBean page : list.getmCarLists()) {
            for (CarListBean.CarListItem car : page.car_list) {
                prices.add(car.price_per_day);
            }
        }
        return prices;
    }

    private static List<String> favouriteCars() {
        // This follows the same pattern with the "favourites" tag, using the logged-in user's
        // phone and token.
        FavorCarListAction favours = (FavorCarListAction) TestSupport.model().getAction(AppModel.ActionType.FavorCarListAction);
        UserAction user = (UserAction) TestSupport.model().getAction(AppModel.ActionType.UserAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        favours.attach(recorder);
        favours.listFavorCars(user.getUser().getPhone(), user.getUser().getToken(), "favourites");
        assertTrue(recorder.await("favourites"));
        favours.detach(recorder);
        List<String> cars = new ArrayList<>();
        for (CarListBean page : favours.getFavorCars()) {
            for (CarListBean.CarListItem car : page.car_list) {
                cars.add(car.car_no);
            }
        }
        return cars;
    }

    /** The user's orders of a category, as the order list loads them. */
    private static List<OrderBean> orders(String category) {
        // This follows the same pattern with the "orders" tag; all loaded pages of the category
        // are joined.
        OrderListAction list = (OrderListAction) TestSupport.model().getAction(AppModel.ActionType.OrderListAction);
        UserAction user = (UserAction) TestSupport.model().getAction(AppModel.ActionType.UserAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        list.attach(recorder);
        list.listOrders(user.getUser().getPhone(), user.getUser().getToken(), category, "orders");
        assertTrue(recorder.await("orders"));
        list.detach(recorder);
        List<OrderBean> orders = new ArrayList<>();
        for (OrderListBean page : list.getOrders(category)) {
            orders.addAll(page.order_list);
        }
        return orders;
    }

    private static int rows(ListView list) {
        // A ListView's adapter count includes header and footer views, such as the load-more
        // footer, so they are subtracted to count data rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
    }

    private static View row(ListView list, int i) {
        // A fresh view is built on each call with no view to reuse, so clicks on it reach only
        // listeners set in getView.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A separate overload exists because an Activity is not a View.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
