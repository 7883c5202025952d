/*
 * Drives the app's old find-car and use-car screens under Robolectric against the stub server,
 * starting each test from the fresh server and model that setUp prepares. MainActivity is always
 * reached through openMain, which replays a tapped push notification; a logon, where a test needs
 * a user, runs before it. Tests move between screens by clicking views, take the screen that was
 * started with TestSupport.next or by building it from the started intent, and hand results back
 * with receiveResult. Asynchronous loading is awaited with TestSupport.waitFor on what the views
 * show, and the helpers at the end turn list rows, popups, dialogs and wheel pickers into plain
 * strings for the assertions.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.ui.ActivityAuthRenter;
import com.bravario.car.ui.ActivityCarDetail;
import com.bravario.car.ui.ActivityCarDetailLocation;
import com.bravario.car.ui.ActivityCarListSearch;
import com.bravario.car.ui.ActivityCarPhotos;
import com.bravario.car.ui.ActivityCoupon;
import com.bravario.car.ui.ActivityFavorite;
import com.bravario.car.ui.ActivityGasType;
import com.bravario.car.ui.ActivityLogon;
import com.bravario.car.ui.ActivityOrderDetail;
import com.bravario.car.ui.ActivityOrderSubmit;
import com.bravario.car.ui.ActivityOwnerComments;
import com.bravario.car.ui.ActivityWebView;
import com.bravario.car.ui.MainActivity;
import com.bravario.car.ui.main.ActivityLeadingPage;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.unionpay.uppay.PayActivity;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The old generation's find-car and use-car tabs, from MainActivity opened as a tapped push
 * notification opens it: finding a car, its detail, ordering and paying it, the user's orders and
 * favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class OldFindCarTest {

    /**
     * Runs before every test, so each one meets the server and model that TestSupport prepares;
     * the leading page is built through setup before any MainActivity exists.
     */
    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.model();
        Robolectric.buildActivity(ActivityLeadingPage.class).setup();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, ahead of the next test's setUp.
        TestSupport.settle();
    }

    /**
     * Find car: the first frame lists the city's cars nearest first and pages on; a category
     * opens the list frame; the area, the filters, the map and the search change what is asked
     * and shown.
     */
    @Test
    public void findCarListsPagesFiltersMapsAndSearches() {
        // The model hands back its global config item, which is cast so the Gson field it holds
        // can be polled below.
        Item_GlobalConfig config = (Item_GlobalConfig) TestSupport.model().getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
        TestSupport.waitFor(() -> config.mGson_GlobalConfig.server_version == 2); // the city's areas come with it
        MainActivity main = openMain();
        // Comparing the whole list checks both the first page's size of five and the order the
        // cars come in.
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B12345", "粤B23456", "粤B56789", "粤B67890", "粤B78901")));
        assertEquals("深圳", text(main, R.id.title_city_text));
        // loadMore taps the footer that the adapter's last position builds, so the second page is
        // asked for.
        loadMore(main);
        // The second page adds three cars after the first five, which is why positions 5 to 7 are
        // exactly that page.
        TestSupport.waitFor(() -> cars(main).size() == 8);
        assertEquals(Arrays.asList("粤B89012", "粤B34567", "粤B45678"), cars(main).subList(5, 8));

        GridView categories = (GridView) main.findViewById(R.id.gridview);
        // The category at grid position 0 swaps the first frame for the list frame, which shows
        // only that category's two cars.
        categories.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B34567", "粤B45678")));
        assertEquals("机场专区", text(main, R.id.title_city_text));
        // In a category list the area chooser is hidden, so the title shows the category name in
        // place of the city.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.title_location_text).getVisibility());

        // Tapping the city title brings back the first frame; the grid is found again because the
        // frame was rebuilt.
        main.findViewById(R.id.title_city_text).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.gridview) != null && cars(main).size() == 5);
        ((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 5, 0);
        // Grid position 5 opens the list frame with all five cars and its filter bar, which the
        // wait checks for before any filter is tapped.
        TestSupport.waitFor(() -> main.findViewById(R.id.filter_price) != null && cars(main).size() == 5);
        main.findViewById(R.id.title_location_text).performClick();
        // The area chooser opens as a popup whose content view is itself the list of areas.
        ListView areas = (ListView) latestPopup().getContentView();
        assertEquals("Nanshan", areas.getAdapter().getItem(1));
        // Picking Nanshan leaves the same five cars, so the area changes what is asked without
        // dropping any of them.
        areas.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B12345", "粤B23456", "粤B56789", "粤B67890", "粤B78901")));

        main.findViewById(R.id.filter_price).performClick();
        // The second preset range keeps three cars; the search screen later sums it up as ¥101 to
        // ¥200.
        latestPopup().getContentView().findViewById(R.id.price_range_2).performClick();
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B12345", "粤B23456", "粤B56789")));
        main.findViewById(R.id.filter_price).performClick();
        // The popup's view is kept so the same popup can be driven again after its confirm button,
        // without reopening it.
        View price = latestPopup().getContentView();
        // filter_define switches the popup from the preset ranges to the typed bounds.
        price.findViewById(R.id.filter_define).performClick();
        ((EditText) price.findViewById(R.id.edit_price_from)).setText("200");
        ((EditText) price.findViewById(R.id.edit_price_to)).setText("12345678901"); // the field keeps 123456
        price.findViewById(R.id.price_confirm_button).performClick();
        // From 200 up to 123456 leaves the three dearer cars.
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B67890", "粤B78901", "粤B89012")));
        // Switching back to the ranges inside the same popup is needed before a range can be
        // marked again.
        price.findViewById(R.id.filter_range).performClick();
        price.findViewById(R.id.price_range_2).performClick(); // the marked range takes back its bounds
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B12345", "粤B23456", "粤B56789")));
        main.findViewById(R.id.filter_order).performClick();
        latestPopup().getContentView().findViewById(R.id.order_by_price_lowest).performClick();
        // Lowest price first reorders the three cars of the second range.
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B12345", "粤B56789", "粤B23456")));
        // A row is built straight from the adapter at position 1, with no layout pass, so its
        // model and price text can be read.
        View row = ((ListView) main.findViewById(R.id.listview_find_car)).getAdapter().getView(1, null, null);
        assertEquals("Volkswagen Lavida", text(row, R.id.view_car_model));
        assertEquals("168/day", text(row, R.id.view_car_price));

        // The map toggle replaces the list; the store markers sit beside the map view in its
        // parent.
        main.findViewById(R.id.title_map).performClick();
        ViewGroup map = (ViewGroup) main.findViewById(R.id.map).getParent();
        TextView store = (TextView) map.getChildAt(1);
        assertEquals("Store: Nanshan", store.getText().toString());
        // A store marker opens a popup listing that store's three cars.
        store.performClick();
        ListView storeCars = (ListView) latestPopup().getContentView();
        assertEquals(3, storeCars.getAdapter().getCount());
        storeCars.performItemClick(null, 2, 2);
        // The detail screen is not built here; its intent is only read, and the car number travels
        // inside the bundle under "bundle_extra_activity".
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("粤B23456", detail.getBundleExtra("bundle_extra_activity")
                .getString(ActivityCarDetail.ACTIVITYCARDETAIL_CARNO_KEY));
        // The second tap on the map toggle brings back the list before the search is opened.
        main.findViewById(R.id.title_map).performClick();

        main.findViewById(R.id.title_search).performClick();
        // The search is started for a result, and building it from that same intent lets it see
        // the filters chosen so far.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        ActivityCarListSearch search = Robolectric.buildActivity(ActivityCarListSearch.class, asked.intent).setup().get();
        // The summary shows the second range marked earlier, so the search screen starts from the
        // list's current filters.
        assertEquals("¥101 to ¥200", text(search, R.id.search_price_summary));
        // Clearing drops the carried-over filters, so only the gear box picked next narrows the
        // search.
        search.findViewById(R.id.title_clear).performClick();
        search.findViewById(R.id.bar_gearbox).performClick();
        // The gear box dialog's item 1 is chosen; with it alone only one car is left.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        search.findViewById(R.id.view_search).performClick();
        // Robolectric does not return the result on its own, so the search's result code and
        // intent are fed back to the main screen by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B78901")));
    }

    /** Without the server the tab shows the error frame; its refresh lists the cars once it is back. */
    @Test
    public void findCarRecoversFromNetworkError() {
        // The server is made unreachable before the tab loads, so the first request fails and the
        // error frame with its refresh button appears.
        StubServer.setReachable(false);
        MainActivity main = openMain();
        TestSupport.waitFor(() -> main.findViewById(R.id.button_refresh) != null);
        StubServer.setReachable(true);
        // Reachability is restored before the refresh, so the refresh request is the one that
        // succeeds.
        main.findViewById(R.id.button_refresh).performClick();
        TestSupport.waitFor(() -> cars(main).size() == 5);
    }

    /** The distance and "more" filters (price range, gear box) narrow what the list frame shows. */
    @Test
    public void findCarDistanceAndMoreFiltersNarrowTheList() {
        MainActivity main = openMain();
        TestSupport.waitFor(() -> cars(main).size() == 5);
        ((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 5, 0);
        // Grid position 5 opens the list frame; the wait checks that its "more" filter exists and
        // that the cars have loaded.
        TestSupport.waitFor(() -> main.findViewById(R.id.filter_more) != null && cars(main).size() == 5);

        // The "more" popup holds its own price bounds and gear box choice, applied together by its
        // confirm button.
        main.findViewById(R.id.filter_more).performClick();
        View more = latestPopup().getContentView();
        ((EditText) more.findViewById(R.id.edit_price_from)).setText("200");
        ((EditText) more.findViewById(R.id.edit_price_to)).setText("250");
        more.findViewById(R.id.gearbox_manual).performClick();
        more.findViewById(R.id.button_confirm).performClick();
        // From 200 to 250 with a manual gear box leaves two cars.
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B89012", "粤B34567")));

        // the test position is some 11 km from the Nanshan store, 25 km from the airport
        main.findViewById(R.id.filter_location).performClick();
        // Within 5 km leaves neither the store 11 km off nor the airport 25 km off, so no car
        // remains.
        latestPopup().getContentView().findViewById(R.id.location_5km).performClick();
        // The empty view has to exist and be shown, as it only shows once the narrowed answer has
        // come back with nothing.
        TestSupport.waitFor(() -> main.findViewById(R.id.view_empty) != null && main.findViewById(R.id.view_empty).isShown());
        // The filter's label takes on the chosen distance.
        assertEquals("Within 5 km", text(main, R.id.filter_location));
    }

    /** A search for pick-up and return times leaves out the car booked then. */
    @Test
    public void findCarSearchByTimesLeavesOutBookedCar() {
        MainActivity main = openMain(); // 粤B67890 is booked from day 3, 9:00, to day 4, 9:00
        TestSupport.waitFor(() -> cars(main).contains("粤B67890"));
        main.findViewById(R.id.title_search).performClick();
        ActivityCarListSearch search = TestSupport.next(main, ActivityCarListSearch.class);
        // Day 3 at hour 10 sets pick-up to 10:00 three days from today.
        wheelTime(search, R.id.bar_gettime, 3, 10);
        // The return day counts from the pick-up day, so 1 puts it at day 4, 10:00; that period
        // overlaps the booking from day 3, 9:00 to day 4, 9:00.
        wheelTime(search, R.id.bar_backtime, 1, 10);
        // The expected summary is built from today's date, so the test holds whatever day it runs
        // on.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(String.format("%d-%02d-%02d 10:00", from.get(Calendar.YEAR), from.get(Calendar.MONTH) + 1,
                from.get(Calendar.DAY_OF_MONTH)), text(search, R.id.search_gettime_summary));
        search.findViewById(R.id.view_search).performClick();
        // The result is matched to the intent the search screen was built from.
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Only 粤B67890 is missing from the answer, which lists the other five cars including
        // 粤B89012.
        TestSupport.waitFor(() -> cars(main).equals(Arrays.asList("粤B12345", "粤B23456", "粤B56789", "粤B78901", "粤B89012")));
    }

    /**
     * Car detail: the car with three of its four comments and the rest on the
     * owner comments screen, its photos, its place on the map, from where it is rented.
     */
    @Test
    public void carDetailShowsCommentsPhotosAndPlace() {
        // Logging on first makes the main screen and the detail load as this renter, which renting
        // from the location screen needs.
        logon(TestSupport.RENTER);
        MainActivity main = openMain();
        TestSupport.waitFor(() -> cars(main).size() == 5);
        // Position 6 lies in the second page, so loadMore must come before the click.
        loadMore(main);
        TestSupport.waitFor(() -> cars(main).size() == 8);
        ((ListView) main.findViewById(R.id.listview_find_car)).performItemClick(null, 6, 6);
        ActivityCarDetail detail = TestSupport.next(main, ActivityCarDetail.class);
        // The loading bar is gone once the detail has been filled in, so the checks below don't
        // read an empty screen.
        TestSupport.waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals("248", text(detail, R.id.text_price_daily));
        assertEquals("Comments (4)", text(detail, R.id.text_comments_title));
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.bar_comments_below);
        // Four comments exist, but the detail shows three of them inline; the rest are reached
        // through "more comments".
        assertEquals(3, comments.getChildCount());
        assertEquals("Trip 1: smooth and clean.", text(comments.getChildAt(0), R.id.text_content));

        detail.findViewById(R.id.bar_more_comments).performClick();
        ActivityOwnerComments all = TestSupport.next(detail, ActivityOwnerComments.class);
        ListView allComments = (ListView) all.findViewById(R.id.listview);
        // The owner comments list counts six adapter positions, and the comment first on the
        // detail sits at position 4 here.
        TestSupport.waitFor(() -> allComments.getAdapter().getCount() == 6);
        assertEquals("Trip 1: smooth and clean.", text(allComments.getAdapter().getView(4, null, allComments), R.id.text_content));

        ((ViewGroup) detail.findViewById(R.id.pager)).getChildAt(0).performClick();
        ActivityCarPhotos photos = TestSupport.next(detail, ActivityCarPhotos.class);
        assertEquals(3, ((ViewPager) photos.findViewById(R.id.pager)).getAdapter().getCount());

        // The location screen is titled with the car's model and has its own rent button.
        detail.findViewById(R.id.bar_location).performClick();
        ActivityCarDetailLocation place = TestSupport.next(detail, ActivityCarDetailLocation.class);
        assertEquals("Honda Accord", text(place, R.id.title_text));
        place.findViewById(R.id.rent_now).performClick();
        ActivityOrderSubmit order = TestSupport.next(place, ActivityOrderSubmit.class);
        // The order screen shows the car number masked, with only the province character, the
        // letter and the last digit left.
        assertEquals("Honda Accord 粤B****2", text(order, R.id.view_carno));
    }

    /** A user not logged in sees the car, and renting it sends him to the logon screen. */
    @Test
    public void carDetailSendsLoggedOffUserToLogon() {
        MainActivity main = openMain();
        TestSupport.waitFor(() -> cars(main).size() == 5);
        ((ListView) main.findViewById(R.id.listview_find_car)).performItemClick(null, 1, 1);
        ActivityCarDetail detail = TestSupport.next(main, ActivityCarDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals("168", text(detail, R.id.text_price_daily));
        // With no user logged on, the rent button opens the logon screen rather than the order
        // screen.
        detail.findViewById(R.id.button_render_now).performClick();
        TestSupport.next(detail, ActivityLogon.class);
    }

    /**
     * Order a car: times from the wheel pickers, the gas type, a coupon and the agreement, then
     * the order's detail at the deposit the server asks for. UnionPay answers unpaid, and a
     * payment the user gives up is called off; once the provider's notice has come the car is
     * waiting, and the pick-up acknowledgement moves the order on.
     */
    @Test
    public void orderSubmittedPaidAndPickedUp() {
        logon(TestSupport.RENTER);
        MainActivity main = openMain();
        TestSupport.waitFor(() -> cars(main).size() == 5);
        ((ListView) main.findViewById(R.id.listview_find_car)).performItemClick(null, 1, 1);
        ActivityCarDetail detail = TestSupport.next(main, ActivityCarDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        detail.findViewById(R.id.button_render_now).performClick();
        ActivityOrderSubmit submit = TestSupport.next(detail, ActivityOrderSubmit.class);
        // The coupon summary reads "2 available" only once the coupons have loaded, so the wait
        // keeps the later choice from racing the load.
        TestSupport.waitFor(() -> text(submit, R.id.view_coupon_summary).equals("2 available"));

        Calendar day = Calendar.getInstance();
        // Pick-up is tomorrow at 10:00.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickTime(submit, R.id.bar_gettime, day, 10);
        // Two days are added on top, so the return is at 10:00 three days from today, a period of
        // exactly two days.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickTime(submit, R.id.bar_backtime, day, 10);
        ShadowDialog.getLatestDialog().dismiss(); // what the insurance covers
        assertEquals("2 days 0 hours 0 minutes", text(submit, R.id.view_period_summary));
        submit.findViewById(R.id.bar_gastype).performClick();
        ActivityGasType gas = TestSupport.next(submit, ActivityGasType.class);
        gas.findViewById(R.id.bar_by_gas).performClick();
        // The gas type screen's result is fed back by hand, as Robolectric does not deliver it.
        shadowOf(submit).receiveResult(gas.getIntent(), shadowOf(gas).getResultCode(), shadowOf(gas).getResultIntent());
        assertEquals("Return with the same fuel level", text(submit, R.id.view_gastype_summary));
        submit.findViewById(R.id.bar_coupon).performClick();
        ActivityCoupon coupons = TestSupport.next(submit, ActivityCoupon.class);
        ListView couponList = (ListView) coupons.findViewById(R.id.listview_coupon);
        // The coupon list is waited on until it has six positions, and the one at position 1 is
        // chosen.
        TestSupport.waitFor(() -> couponList.getAdapter().getCount() == 6);
        couponList.performItemClick(null, 1, 1);
        shadowOf(submit).receiveResult(coupons.getIntent(), shadowOf(coupons).getResultCode(),
                shadowOf(coupons).getResultIntent());
        assertEquals("¥20 off", text(submit, R.id.view_coupon_summary));
        submit.findViewById(R.id.view_agreement_text).performClick();
        ActivityWebView agreement = TestSupport.next(submit, ActivityWebView.class);
        assertEquals("http://www.rental-app.example/app/protocal.html",
                shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl());
        // Paying the deposit stays disabled until the agreement box is ticked.
        assertFalse(submit.findViewById(R.id.view_pay_deposite).isEnabled());
        submit.findViewById(R.id.bar_checkbox_agreement).performClick();
        submit.findViewById(R.id.view_pay_deposite).performClick();

        ActivityOrderDetail order = TestSupport.next(submit, ActivityOrderDetail.class);
        TestSupport.waitFor(() -> order.findViewById(R.id.deposite_button) != null);
        // The order detail screen opens from the submit and shows the ordered car.
        assertEquals("Volkswagen Lavida", text(order, R.id.order_car_model));
        // 2 days of 168, 10% service and 2 days of insurance at 30, less the coupon's 20
        assertEquals("409.6", text(order, R.id.deposite_total_summary));
        // The order number is cut from the label after its fixed prefix, for the payment queries
        // below.
        String orderNo = text(order, R.id.order_no).substring("Order no.: ".length());

        order.findViewById(R.id.deposite_button).performClick();
        PayActivity unionPay = TestSupport.next(order, PayActivity.class);
        // The payment screen answers as soon as it starts, so its own result is passed back
        // without anything being done on it.
        shadowOf(order).receiveResult(unionPay.getIntent(), shadowOf(unionPay).getResultCode(),
                shadowOf(unionPay).getResultIntent());
        // That answer is "fail", and the server still waits for the full 409.60, written with two
        // decimals.
        assertEquals("fail", shadowOf(unionPay).getResultIntent().getStringExtra("pay_result"));
        assertEquals("409.60", paymentPending(orderNo));
        // A "cancel" result calls the payment off, and the server's pending amount drops to 0.00.
        shadowOf(order).receiveResult(unionPay.getIntent(), Activity.RESULT_OK, payResult("cancel"));
        TestSupport.waitFor(() -> paymentPending(orderNo).equals("0.00"));

        order.findViewById(R.id.deposite_button).performClick();
        unionPay = TestSupport.next(order, PayActivity.class);
        // The stub server is told the provider has confirmed this order's payment before "success"
        // is handed back, so the order reloads as paid.
        assertTrue(StubServer.confirmPayment(orderNo));
        shadowOf(order).receiveResult(unionPay.getIntent(), Activity.RESULT_OK, payResult("success"));
        // The pick-up button shows only once the order is paid, and nothing of the deposit is
        // left.
        TestSupport.waitFor(() -> order.findViewById(R.id.getcar_button) != null);
        assertEquals("0.0", text(order, R.id.deposite_left_summary));
        order.findViewById(R.id.getcar_button).performClick();
        // After the pick-up acknowledgement the order reloads, and its using-car bar must be
        // present and visible.
        TestSupport.waitFor(() -> order.findViewById(R.id.bar_using_car) != null
                && order.findViewById(R.id.bar_using_car).getVisibility() == View.VISIBLE);
    }

    /** A period within six hours of a booking, and a return before the pick-up, are refused. */
    @Test
    public void orderTimesOverlappingABookingOrReversedAreRefused() {
        logon(TestSupport.OWNER); // who has booked 粤B67890 from day 3, 9:00, to day 4, 9:00
        MainActivity main = openMain();
        TestSupport.waitFor(() -> cars(main).size() == 5);
        ((ListView) main.findViewById(R.id.listview_find_car)).performItemClick(null, 4, 4);
        ActivityCarDetail detail = TestSupport.next(main, ActivityCarDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        detail.findViewById(R.id.button_render_now).performClick();
        ActivityOrderSubmit submit = TestSupport.next(detail, ActivityOrderSubmit.class);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 4);
        // Pick-up on day 4 at 14:00 is five hours after the booking ends at 9:00, inside the six
        // hours kept free after it.
        pickTime(submit, R.id.bar_gettime, day, 14);
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickTime(submit, R.id.bar_backtime, day, 14);
        // The refusal comes as a dialog, and the return time is dropped, so its summary asks for
        // it again.
        assertEquals("Time not available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("Please choose the return time", text(submit, R.id.view_backtime_summary));

        day.add(Calendar.DAY_OF_MONTH, 1);
        // Day 6 at 14:00 is well clear of the booking, so only the order of the two times is
        // tested.
        pickTime(submit, R.id.bar_gettime, day, 14);
        // A return at 9:00 on the same day comes before the pick-up, which a toast refuses.
        pickTime(submit, R.id.bar_backtime, day, 9);
        assertEquals("The return time must be after the pick-up time", ShadowToast.getTextOfLatestToast());
        assertEquals("Please choose the return time", text(submit, R.id.view_backtime_summary));
    }

    /**
     * Use car: the user's orders by category with the step each is at; an ongoing one opened and
     * cancelled moves to the cancelled ones.
     */
    @Test
    public void useCarListsOrdersByCategoryAndCancels() {
        logon(TestSupport.OWNER); // who rents 粤B67890, paid, and has returned 粤B89012 four times
        MainActivity main = openMain();
        // The use-car tab opens on the ongoing orders, where this user has one.
        main.findViewById(R.id.tab_use_car).performClick();
        TestSupport.waitFor(() -> orders(main).size() == 1);
        assertEquals("Tesla Model 3: Pick-up and use", orders(main).get(0));

        ((ListView) main.findViewById(R.id.listview_use_car)).performItemClick(null, 1, 1);
        ActivityOrderDetail order = TestSupport.next(main, ActivityOrderDetail.class);
        // The wait for the pick-up button makes sure the order has loaded before it is cancelled.
        TestSupport.waitFor(() -> order.findViewById(R.id.getcar_button) != null);
        order.findViewById(R.id.title_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(order::isFinishing);

        main.findViewById(R.id.title_car_cancelled).performClick();
        // The cancelled order now shows under the cancelled category with its new status.
        TestSupport.waitFor(() -> orders(main).equals(Arrays.asList("Tesla Model 3: Canceled")));
        main.findViewById(R.id.title_car_done).performClick();
        // The done category lists the four returns of 粤B89012.
        TestSupport.waitFor(() -> orders(main).size() == 4);
        assertEquals("Honda Accord: Completed", orders(main).get(0));
        main.findViewById(R.id.title_car_going).performClick();
        // With the only ongoing order cancelled, the ongoing category shows its "use now" view.
        TestSupport.waitFor(() -> main.findViewById(R.id.view_use_now) != null
                && main.findViewById(R.id.view_use_now).isShown());
    }

    /**
     * An unverified renter is sent from the use-car tab to verify himself: both photos uploaded
     * and submitted, he waits for the check and the tab lists his orders.
     */
    @Test
    public void useCarSendsUnverifiedRenterToVerify() throws Exception {
        logon(TestSupport.NEWCOMER);
        MainActivity main = openMain();
        main.findViewById(R.id.tab_use_car).performClick();
        // The tab view's tag holds its fragment, whose own view holds the renter's content and is
        // searched from here on.
        View useCar = ((Fragment) main.findViewById(R.id.tab_use_car).getTag()).getView();
        TestSupport.waitFor(() -> useCar.findViewById(R.id.view_rent_car_now) != null);
        useCar.findViewById(R.id.view_rent_car_now).performClick();
        ActivityAuthRenter auth = TestSupport.next(main, ActivityAuthRenter.class);
        // Submitting with no photos only shows a toast; the screen stays open.
        auth.findViewById(R.id.view_submit).performClick();
        assertEquals("请上传身份证照片先", ShadowToast.getTextOfLatestToast());

        // The Rows provider is registered under the media store's authority, so the gallery answer
        // below is looked up in it.
        Robolectric.buildContentProvider(TestSupport.Rows.class).create(MediaStore.AUTHORITY);
        pickPhoto(auth, R.id.bar_user_id);
        pickPhoto(auth, R.id.bar_driver_license);
        String uploaded = auth.getString(R.string.upload_uploaded);
        // Both slots must read as uploaded before the submit, which waits for each upload's
        // progress title.
        TestSupport.waitFor(() -> uploaded.equals(text(auth.findViewById(R.id.bar_user_id), R.id.upload_progress_title))
                && uploaded.equals(text(auth.findViewById(R.id.bar_driver_license), R.id.upload_progress_title)));
        auth.findViewById(R.id.view_submit).performClick();
        // The submit closes the verify screen, and the tab then shows the renter's order list in
        // place of the verify button.
        TestSupport.waitFor(auth::isFinishing);
        TestSupport.waitFor(() -> useCar.findViewById(R.id.listview_use_car) != null);
    }

    /** Favourites: a car marked on its detail is listed with the user's others, and opens its detail. */
    @Test
    public void favouritesListMarkedCars() {
        logon(TestSupport.RENTER); // whose favourite is 粤B12345
        MainActivity main = openMain();
        TestSupport.waitFor(() -> cars(main).size() == 5);
        ((ListView) main.findViewById(R.id.listview_find_car)).performItemClick(null, 2, 2);
        ActivityCarDetail detail = TestSupport.next(main, ActivityCarDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertFalse(detail.findViewById(R.id.image_favor).isSelected());
        detail.findViewById(R.id.image_favor).performClick();
        // The favourite mark is selected only once the server has taken it, so the wait covers
        // that request.
        TestSupport.waitFor(() -> detail.findViewById(R.id.image_favor).isSelected());

        main.findViewById(R.id.tab_more).performClick();
        main.findViewById(R.id.view_favorite_bar).performClick();
        ActivityFavorite favourites = TestSupport.next(main, ActivityFavorite.class);
        // The newly marked car is listed before the one that was there already.
        TestSupport.waitFor(() -> cars(favourites, R.id.listview_favorite_cars).equals(Arrays.asList("粤B23456", "粤B12345")));
        ListView list = (ListView) favourites.findViewById(R.id.listview_favorite_cars);
        assertEquals("Toyota Corolla", text(list.getAdapter().getView(1, null, list), R.id.view_car_model));
        list.performItemClick(null, 1, 1);
        ActivityCarDetail marked = TestSupport.next(favourites, ActivityCarDetail.class);
        TestSupport.waitFor(() -> marked.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals("198", text(marked, R.id.text_price_daily));
        // The detail opened from favourites shows the car as marked.
        assertTrue(marked.findViewById(R.id.image_favor).isSelected());
    }

    /** The orders the use-car list shows, as "model: status". */
    private static List<String> orders(Activity main) {
        List<String> orders = new ArrayList<>();
        ListView list = (ListView) main.findViewById(R.id.listview_use_car);
        // A list or adapter that does not exist yet gives an empty list, so waitFor can poll
        // before the tab has loaded.
        if (list != null && list.getAdapter() != null) {
            // Reading starts at 1 and stops before the last position, as those two positions are
            // not orders; an adapter of two positions or fewer gives an empty list.
            for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
                View row = list.getAdapter().getView(i, null, list);
                orders.add(text(row, R.id.view_order_car_model) + ": " + text(row, R.id.view_order_status));
            }
        }
        return orders;
    }

    /** Taps the photo slot, picks "from gallery" and answers with a picture from the photo store. */
    private static void pickPhoto(Activity screen, int slot) throws Exception {
        screen.findViewById(slot).findViewById(R.id.upload_photo).performClick();
        // The dialog's item 1 is the gallery, which starts an activity for a picture.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The started intent is kept so the result below can be matched to it.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // A small temporary file stands for the picture the gallery would return.
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        // One row holding the file's path is set before the result is delivered, so it is in place
        // when the screen looks up the returned media uri.
        TestSupport.Rows.rows = new Object[][] {{photo.getPath()}};
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }


    /** What the payment provider waits for on the order, as the app's payment query reads it. */
    private static String paymentPending(String orderNo) {
        // The order action is taken from the model so the same payment query the app uses reads
        // the server.
        OrderAction orders = (OrderAction) TestSupport.model().getAction(AppModel.ActionType.OrderAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // The recorder is attached before the query is sent, so the answer tagged "payment_query"
        // can't arrive unheard.
        orders.attach(recorder);
        orders.getWeiXinPayStatus(orderNo, "", "payment_query");
        assertTrue(recorder.await("payment_query"));
        // Detaching keeps the recorder from hearing later actions once this query is done.
        orders.detach(recorder);
        // The fee is read as the server wrote it, for example "409.60" or "0.00".
        return orders.getWeiXinStatus().total_fee;
    }

    /** Picks the day (days after today, or after the pick-up day) and hour on the search's wheels. */
    private static void wheelTime(Activity search, int bar, int day, int hour) {
        search.findViewById(bar).performClick();
        // The time picker opens as an AlertDialog holding the three wheels.
        AlertDialog wheels = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.wheel_date)).setCurrentItem(day);
        ((WheelView) wheels.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        ((WheelView) wheels.findViewById(R.id.wheel_minute)).setCurrentItem(0);
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the screen update its summary before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the answer the payment screen gives, with its outcome under "pay_result", as read
     * from its own result.
     */
    private static Intent payResult(String result) {
        return new Intent().putExtra("pay_result", result);
    }

    /** Picks a day on the screen's calendar, then an hour (on the quarter past none) on its wheels. */
    private static void pickTime(Activity screen, int bar, Calendar day, int hour) {
        screen.findViewById(bar).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        ((CalendarPickerView) dates.findViewById(R.id.calendar_view)).scrollToDate(day.getTime());
        shadowOf(Looper.getMainLooper()).idle();
        // The cell is searched for from the dialog's decor view, since the calendar's cells sit
        // deep inside it.
        calendarCell(dates.getWindow().getDecorView(), day).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a day opens a second dialog with the hour and minute wheels, which is now the
        // latest one.
        AlertDialog wheels = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        ((WheelView) wheels.findViewById(R.id.wheel_minute)).setCurrentItem(0);
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calendar's cell of the day (its month's, not a neighbour's). */
    private static View calendarCell(View view, Calendar day) {
        // Only cells of the month they belong to are checked, since a month grid also shows days
        // of the months either side, and those cells carry the same dates.
        if (view instanceof CalendarCellView && ((CalendarCellView) view).isCurrentMonth()) {
            Calendar date = Calendar.getInstance();
            try {
                // The cell's date is read through a getDate method on its tag, looked up and made
                // accessible by reflection.
                Method getDate = view.getTag().getClass().getDeclaredMethod("getDate");
                getDate.setAccessible(true);
                date.setTime((Date) getDate.invoke(view.getTag()));
            } catch (ReflectiveOperationException e) {
                // Any reflection failure fails the test at once rather than skipping the cell.
                throw new AssertionError(e);
            }
            // Year and day of year are compared, so the time of day on either date plays no part.
            if (date.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return view;
            }
        }
        // The search goes depth first and returns the first match; if no cell matches, the result
        // is null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View cell = calendarCell(((ViewGroup) view).getChildAt(i), day);
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** The car numbers the find-car list shows. */
    private static List<String> cars(Activity screen) {
        return cars(screen, R.id.listview_find_car);
    }

    /** The car numbers a car list shows. */
    private static List<String> cars(Activity screen, int listId) {
        List<String> cars = new ArrayList<>();
        ListView list = (ListView) screen.findViewById(listId);
        // A list or adapter that does not exist yet gives an empty list, which lets waitFor poll
        // safely.
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object car = list.getAdapter().getItem(i);
                // Positions whose item is null are skipped, so only car items are cast and read.
                if (car != null) {
                    cars.add(((Gson_CarList.CarListItem) car).car_no);
                }
            }
        }
        return cars;
    }

    /** Taps the list's "Load more" footer. */
    private static void loadMore(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listview_find_car);
        // The adapter's last position builds the footer, and its first child is the button that
        // asks for more.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.getChildAt(0).performClick();
    }

    private static PopupWindow latestPopup() {
        // The latest popup window is read through the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(Activity screen, int id) {
        // A view missing from the screen makes this throw rather than return an empty string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void logon(String phone) {
        // The logon screen is built on its own and given the phone number; every account uses the
        // same password.
        ActivityLogon logon = Robolectric.buildActivity(ActivityLogon.class).setup().get();
        ((EditText) logon.findViewById(R.id.edit_phone_number)).setText(phone);
        ((EditText) logon.findViewById(R.id.edit_password)).setText("123456");
        logon.findViewById(R.id.view_logon).performClick();
        // The logon screen finishes only after a successful logon, so the wait means the user is
        // logged on.
        TestSupport.waitFor(logon::isFinishing);
    }

    /** MainActivity as a tapped push notification opens it. */
    private static MainActivity openMain() {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast carries the JPush notification-opened action with empty JSON extras, the
        // shape the receiver is given when a notification is tapped.
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
        opened.putExtra(JPushInterface.EXTRA_EXTRA, "{}");
        app.sendBroadcast(opened);
        // Idling runs the receiver, which starts the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // MainActivity is built from the intent the receiver started, so it opens with what that
        // intent carries.
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }
}
