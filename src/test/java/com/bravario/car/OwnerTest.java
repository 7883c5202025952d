/*
 * Drives the owner side of the car-rental app under Robolectric. Each test logs a user in through
 * TestSupport, opens the my-cars screen from the main activity's navigation drawer, and moves from
 * screen to screen by tapping views and taking the activity each tap started. Renter-side steps
 * (fee calculation, submitting, paying, acknowledging) are posted as HTTP forms by the server
 * helper. Owner steps either go through the UI or call the app model's actions directly, with a
 * TestSupport.Recorder attached to wait for the callback tagged with the given name. Answers
 * arrive asynchronously, so the helpers wait on list counts, dialog contents and load counts
 * before asserting.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CommentAction;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.MyCarOrderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.mycar.ActivityAuthInfo;
import com.bravario.car.ui.mycar.ActivityMyCar;
import com.bravario.car.ui.mycar.ActivityMyCarBasicPassed;
import com.bravario.car.ui.mycar.ActivityMyCarDesc;
import com.bravario.car.ui.mycar.ActivityMyCarDetailPassed;
import com.bravario.car.ui.mycar.ActivityMyCarHowGet;
import com.bravario.car.ui.mycar.ActivityMyCarInfo;
import com.bravario.car.ui.mycar.ActivityMyCarPhotos;
import com.bravario.car.ui.mycar.ActivityMyCarPrice;
import com.bravario.car.ui.mycar.ActivityMyCarServerManage;
import com.bravario.car.ui.mycar.ActivityMyCarUnavailableTime;
import com.bravario.car.ui.mycar.ActivityOrderDetailForOwner;
import com.bravario.car.ui.mycar.ActivityOrderMgr;
import com.bravario.car.ui.mycar.ActivitySubmitCarInfo;
import com.bravario.car.ui.mycar.ActivityVerifyCar;
import com.bravario.car.ui.other.ActivityCarBrand;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.util.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import wheel.WheelView;

/**
 * The owner's jobs of the new generation, from the drawer's my-car entry: my cars, submitting and
 * verifying a car, a passed car's settings and available days, its orders, and how to get it.
 * Tenants' orders are placed with the stand-in server as a renter's app would.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods even when the test fails, so TestSupport.settle is reached
        // after every test.
        TestSupport.settle();
    }

    @Test
    public void myCarsListsTheOwnersCarsWithTheirStatus() {
        TestSupport.login(TestSupport.OWNER);
        ActivityMyCar myCar = openMyCars();
        // Six adapter rows means five cars plus the footer, following carList's counting; row 0 is
        // the car the assertions describe.
        ListView list = carList(myCar, 6);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Toyota Camry", text(row, R.id.tv_car_name));
        assertEquals("Verified", text(row, R.id.tv_status));
        // The owner-initial page is hidden once the owner has cars; the newcomer tests below wait
        // for it to become visible instead.
        assertEquals(View.GONE, myCar.findViewById(R.id.frame_owner_init_page).getVisibility());
    }

    @Test
    public void aNewOwnerSubmitsACar() {
        TestSupport.login(TestSupport.NEWCOMER);
        ActivityMyCar myCar = openMyCars();
        // The page is shown only after the car list answer arrives, so the test waits for it
        // before tapping the rent-now button inside it.
        TestSupport.waitFor(() -> myCar.findViewById(R.id.frame_owner_init_page) != null
                && myCar.findViewById(R.id.frame_owner_init_page).getVisibility() == View.VISIBLE);
        myCar.findViewById(R.id.view_rent_car_now).performClick();
        ActivitySubmitCarInfo submit = TestSupport.next(myCar, ActivitySubmitCarInfo.class);

        // The plate prefix is chosen in a wheel dialog; the letter picked here plus the typed text
        // later appears in the plate the model lookup uses.
        submit.findViewById(R.id.tv_car_num_front).performClick();
        Dialog plate = ShadowDialog.getLatestDialog();
        ((WheelView) plate.findViewById(R.id.wheelInitial)).setCurrentItem(18); // S
        plate.findViewById(R.id.btnConfirm).performClick();
        ((TextView) submit.findViewById(R.id.et_car_num)).setText("t1234");

        // Row 0 of the info list is the model row; its choose text opens the brand screen instead
        // of a dialog.
        choose(submit, 0);
        ActivityCarBrand brands = TestSupport.next(submit, ActivityCarBrand.class);
        ListView brandList = (ListView) brands.findViewById(R.id.view_listview);
        // The brand is found by text rather than a fixed index, so a change in the brand list's
        // order does not break the test.
        int toyota = position(brandList.getAdapter(), "Toyota");
        brandList.performItemClick(brandList.getAdapter().getView(toyota, null, brandList), toyota, toyota);
        ListView models = (ListView) brands.findViewById(R.id.model_listview);
        // Tapping a brand loads its models asynchronously; two entries mean the answer has arrived
        // and index 1 can be tapped.
        TestSupport.waitFor(() -> models.getAdapter().getCount() == 2);
        models.performItemClick(models.getAdapter().getView(1, null, models), 1, 1);
        TestSupport.waitFor(brands::isFinishing);
        // Robolectric does not hand a finished activity's result back to its caller, so the test
        // delivers it with the brand screen's own intent, result code and result data.
        shadowOf(submit).receiveResult(brands.getIntent(),
                shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());

        // Each pick opens the row's choice dialog and clicks one item; the row and item indices
        // match the trailing notes.
        pick(submit, 1, 0); // automatic
        pick(submit, 2, 1); // 1.6 to 2.0 L
        pick(submit, 3, 2); // two years ago
        pick(submit, 4, 2); // 5 seats
        pick(submit, 5, 1); // 10,000 to 30,000 km
        submit.findViewById(R.id.tv_submit).performClick();
        // A complete submission opens the verify screen with only its first progress segment lit.
        ActivityVerifyCar verify = TestSupport.next(submit, ActivityVerifyCar.class);
        assertEquals(1, litSegments(verify));
        verify.findViewById(R.id.rl_car_info).performClick();
        // Reopening the info row shows the saved choices; row 5 holds the mileage picked above.
        ListView info = (ListView) TestSupport.next(verify, ActivitySubmitCarInfo.class).findViewById(R.id.lv_car_info);
        assertEquals("10,000 to 30,000 km", text(info.getAdapter().getView(5, null, info), R.id.tv_choose));

        // The list action is asked directly, so the test checks the data the app holds and not
        // only what a row displays.
        MyCarListAction cars = (MyCarListAction) TestSupport.model().getAction(AppModel.ActionType.MyCarListAction);
        MyCarBean car = cars.findByCarNO("粤ST1234");
        assertEquals("Toyota", car.brand);
        assertEquals("Camry", car.model);
        // A freshly built my-cars screen loads the list again; two rows are the new car plus the
        // footer.
        ActivityMyCar again = Robolectric.buildActivity(ActivityMyCar.class).setup().get();
        ListView list = carList(again, 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Toyota Camry", text(row, R.id.tv_car_name));
        assertEquals("Not verified", text(row, R.id.tv_status));
    }

    @Test
    public void theOwnerCompletesAnIdleCarAndItGoesUnderReview() throws Exception {
        UserAction user = TestSupport.login(TestSupport.NEWCOMER);
        MyCarAction action = (MyCarAction) TestSupport.model().getAction(AppModel.ActionType.MyCarAction);
        // A car in the IDLE state is saved straight through the model, so the test can start from
        // a half-finished car without going through the submit screen.
        MyCarBean idle = new MyCarBean();
        idle.car_no = "粤BK5678";
        idle.owner_phone = TestSupport.NEWCOMER;
        idle.verify_status = "IDLE";
        idle.brand = "Honda";
        idle.model = "Civic";
        idle.gear_box = "1";
        idle.volume = "2";
        idle.reg_time = "2014";
        idle.carriable = "5";
        idle.mileage = "2";
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        action.attach(recorder);
        // The last argument is the tag; the Recorder's await returns true once the callback with
        // that tag has succeeded.
        action.updateMyCar(idle, user.getUser(), "setup");
        assertTrue(recorder.await("setup"));

        ActivityMyCar myCar = openMyCars();
        ListView list = carList(myCar, 2);
        // A car that has not passed opens the verify screen rather than the passed-car detail.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityVerifyCar verify = TestSupport.next(myCar, ActivityVerifyCar.class);
        assertEquals(1, litSegments(verify));

        verify.findViewById(R.id.rl_certify_info).performClick();
        ActivityAuthInfo auth = TestSupport.next(verify, ActivityAuthInfo.class);
        // Each upload waits until its slot reads "Uploaded" before the next one starts, so the
        // three uploads never overlap.
        upload(auth, R.id.lyt_identity, () -> "Uploaded".equals(text(auth, R.id.txt_identity)));
        upload(auth, R.id.lyt_driving_license, () -> "Uploaded".equals(text(auth, R.id.txt_driving_license)));
        upload(auth, R.id.lyt_insurance, () -> "Uploaded".equals(text(auth, R.id.txt_insurance)));
        // The verify screen only recounts its progress when it comes back to the front; after the
        // three certificate uploads it goes from 1 to 4 lit segments.
        resume(verify);
        assertEquals(4, litSegments(verify));

        verify.findViewById(R.id.rl_add_photo).performClick();
        ActivityMyCarPhotos photos = TestSupport.next(verify, ActivityMyCarPhotos.class);
        // The cover photo, description and service steps are checked together: after resume the
        // count moves from 4 to 6.
        upload(photos, R.id.img_cover, () -> "Uploaded".equals(text(photos, R.id.txt_progress_cover)));

        verify.findViewById(R.id.rl_car_describe).performClick();
        ActivityMyCarDesc desc = TestSupport.next(verify, ActivityMyCarDesc.class);
        ((TextView) desc.findViewById(R.id.edit_desc)).setText("Clean and quiet.");
        desc.findViewById(R.id.view_save).performClick();
        TestSupport.waitFor(desc::isFinishing);

        verify.findViewById(R.id.rl_service_style).performClick();
        ActivityMyCarServerManage service = TestSupport.next(verify, ActivityMyCarServerManage.class);
        service.findViewById(R.id.txt_city_select).performClick();
        // The city screen is never really run; its result is handed straight to the service screen
        // with the code and extra that the service screen reads.
        shadowOf(service).receiveResult(started(service, ActivitySelectCity.class), 10,
                new Intent().putExtra("city", "深圳"));
        service.findViewById(R.id.txt_store_select).performClick();
        shadowOf(service).receiveResult(started(service, ActivitySelectStore.class), 29,
                new Intent().putExtra("store", "Nanshan Store"));
        // Saving needs both the city and the store to have been delivered above.
        service.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(service::isFinishing);
        resume(verify);
        // Photos, description and service together light two more segments, 4 to 6.
        assertEquals(6, litSegments(verify));

        verify.findViewById(R.id.rl_rental_price).performClick();
        ActivityMyCarPrice price = TestSupport.next(verify, ActivityMyCarPrice.class);
        // Before any price is entered the screen shows the market price for this car.
        assertEquals("190/day", text(price, R.id.view_price));
        ((TextView) price.findViewById(R.id.edit_price_input)).setText("240");
        price.findViewById(R.id.view_save).performClick();
        TestSupport.waitFor(price::isFinishing);
        resume(verify);
        // The price step lights the last of the seven segments.
        assertEquals(7, litSegments(verify));

        ActivityMyCar again = Robolectric.buildActivity(ActivityMyCar.class).setup().get();
        // A null parent is enough for the row view; only its text views are read.
        View row = carList(again, 2).getAdapter().getView(0, null, null);
        assertEquals("Under review", text(row, R.id.tv_status));
        // After every step is done the car's status changes to under review and the row shows the
        // new daily price.
        assertEquals("\uffe5240/day", text(row, R.id.tv_per_day_price));
    }

    @Test
    public void aPassedCarsSettingsAreKeptAndShown() {
        TestSupport.login(TestSupport.OWNER);
        // Row 0 of the owner's list is a passed car, so the tap opens the passed-car detail.
        ActivityMyCarDetailPassed detail = openCar(openMyCars(), 0);
        assertEquals("Toyota Camry", text(detail, R.id.mycar_model));
        assertEquals("298/day", text(detail, R.id.mycar_price));
        assertEquals("Listed for rent", text(detail, R.id.txt_rent_status));

        detail.findViewById(R.id.btn_rent_switch).performClick();
        // The rent switch goes through the server, so the status text changes only after the
        // answer.
        TestSupport.waitFor(() -> "Not for rent".equals(text(detail, R.id.txt_rent_status)));

        detail.findViewById(R.id.bar_cover).performClick();
        ActivityMyCarBasicPassed basic = TestSupport.next(detail, ActivityMyCarBasicPassed.class);
        // The summary joins each chosen configuration item, each one followed by a semicolon.
        assertEquals("GPS navigation;MP3 player;", text(basic, R.id.config_summary));
        basic.findViewById(R.id.bar_config).performClick();
        AlertDialog config = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's list lays out its children only after it is shown, so the test waits for
        // both rows before tapping one.
        TestSupport.waitFor(() -> config.getListView().getChildCount() == 2);
        // Tapping item 1 unchecks it, which drops the second entry from the summary below.
        config.getListView().performItemClick(config.getListView().getChildAt(1), 1, 1);
        TestSupport.Recorder saved = new TestSupport.Recorder();
        // The Recorder is attached before the positive button is tapped, so it cannot miss the
        // update callback.
        TestSupport.model().getAction(AppModel.ActionType.MyCarAction).attach(saved);
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is reported under the action's own tag, not a tag chosen by the test.
        assertTrue(saved.await("MyCarAction_updateMyCar"));
        assertEquals("GPS navigation;", text(basic, R.id.config_summary));
        basic.findViewById(R.id.bar_info).performClick();
        ActivityMyCarInfo info = TestSupport.next(basic, ActivityMyCarInfo.class);
        // The info screen shows the passed car's plate and gearbox as read-only summaries.
        assertEquals("粤A22222", text(info, R.id.carno_summary));
        assertEquals("Manual", text(info, R.id.gearbox_summary));

        ActivityMyCar again = Robolectric.buildActivity(ActivityMyCar.class).setup().get();
        // The list is loaded again so the list action holds the server's view of the car,
        // including the switch and config saved above.
        carList(again, 6);
        MyCarListAction cars = (MyCarListAction) TestSupport.model().getAction(AppModel.ActionType.MyCarListAction);
        assertEquals("1", cars.findByCarNO("粤A22222").config);
        assertFalse(cars.findByCarNO("粤A22222").isRentable());
    }

    @Test
    public void takingSaturdaysOutOfTheAvailableTimeIsKept() {
        TestSupport.login(TestSupport.OWNER);
        // The Recorder is attached before the car is opened, because the detail page already loads
        // the time list and that load counts toward openTimes.
        TestSupport.Recorder loads = new TestSupport.Recorder();
        TestSupport.model().getAction(AppModel.ActionType.MyCarAction).attach(loads);
        ActivityMyCarDetailPassed detail = openCar(openMyCars(), 0);
        // Two loads: one started by the detail page and one by the time screen itself.
        ActivityMyCarUnavailableTime time = openTimes(detail, loads, 2);
        CalendarPickerView calendar = (CalendarPickerView) time.findViewById(R.id.calendar_view);
        int days = calendar.getSelectedDates().size();
        // The starting selection must include Saturdays, or removing them would prove nothing.
        assertTrue(saturdays(calendar.getSelectedDates()) > 0);

        // Two taps on the Saturday bar leave no Saturday selected; the drop in the count is the
        // number removed.
        time.findViewById(R.id.bar_weekend_saturday).performClick();
        time.findViewById(R.id.bar_weekend_saturday).performClick();
        // For example, 60 selected days with 8 Saturdays give saturdays = 8, and the reopened
        // screen must show 52.
        int saturdays = days - calendar.getSelectedDates().size();
        assertTrue(saturdays > 0);
        assertEquals(0, saturdays(calendar.getSelectedDates()));
        time.findViewById(R.id.button_save).performClick();
        TestSupport.waitFor(time::isFinishing);

        // The third load is the reopened screen's own, which shows what was saved rather than the
        // earlier state.
        ActivityMyCarUnavailableTime again = openTimes(detail, loads, 3);
        CalendarPickerView shown = (CalendarPickerView) again.findViewById(R.id.calendar_view);
        assertEquals(days - saturdays, shown.getSelectedDates().size());
        assertEquals(0, saturdays(shown.getSelectedDates()));
    }

    @Test
    public void ordersPlacedOnTheCarAreListedAndARefusedOneMovesToCanceled() throws Exception {
        // Orders starting five and nine days ahead; the first one is refused later and its number
        // is kept.
        String refused = placeOrder("粤A22222", 5);
        placeOrder("粤A22222", 9);
        UserAction user = TestSupport.login(TestSupport.OWNER);
        ActivityMyCar myCar = openMyCars();
        ActivityMyCarDetailPassed detail = openCar(myCar, 0);
        detail.findViewById(R.id.order_ongoing).performClick();
        ActivityOrderMgr mgr = TestSupport.next(detail, ActivityOrderMgr.class);
        // Three rows on the ongoing tab: the two orders plus the footer.
        ListView ongoing = orderList(mgr, 0, 3);
        assertEquals("2", badge(mgr, R.id.tab_ongoing));
        // Row 1 is the order placed for day 5, as the order number assertion below confirms.
        View row = ongoing.getAdapter().getView(1, null, ongoing);
        assertEquals("Waiting for payment", text(row, R.id.text_status));
        ongoing.performItemClick(row, 1, 1);
        ActivityOrderDetailForOwner order = TestSupport.next(mgr, ActivityOrderDetailForOwner.class);
        TestSupport.waitFor(() -> order.findViewById(R.id.tv_order_num) != null);
        assertEquals(refused, text(order, R.id.tv_order_num));
        assertEquals("Toyota Camry", text(order, R.id.tv_car_name_brand));
        // The cancel message stays hidden while the order is still waiting for payment.
        assertEquals(View.GONE, order.findViewById(R.id.lyt_cancel_order_msg).getVisibility());

        MyCarOrderAction orders = (MyCarOrderAction) TestSupport.model().getAction(AppModel.ActionType.MyCarOrderAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        orders.attach(recorder);
        // The refusal goes through the model with the owner's token; the test does not use the
        // detail screen's buttons.
        orders.rejectOrder(refused, TestSupport.OWNER, user.getUser().getToken(), "refuse");
        assertTrue(recorder.await("refuse"));
        // A new detail screen is built from the same intent, so it loads the order again and shows
        // the cancel message.
        ActivityOrderDetailForOwner again = Robolectric.buildActivity(ActivityOrderDetailForOwner.class,
                order.getIntent()).setup().get();
        TestSupport.waitFor(() -> again.findViewById(R.id.lyt_cancel_order_msg) != null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.lyt_cancel_order_msg).getVisibility());

        TestSupport.Recorder badges = new TestSupport.Recorder();
        // The badge count is loaded when the car page opens; the Recorder waits for that load
        // before the tab is read.
        TestSupport.model().getAction(AppModel.ActionType.MyCarAction).attach(badges);
        ActivityMyCarDetailPassed back = openCar(myCar, 0);
        assertTrue(badges.await("MyCarAction_badgeMyCarOrder"));
        back.findViewById(R.id.order_cancel).performClick();
        ActivityOrderMgr mgrAgain = TestSupport.next(back, ActivityOrderMgr.class);
        // Only the day-9 order is still ongoing, so the badge drops from 2 to 1.
        assertEquals("1", badge(mgrAgain, R.id.tab_ongoing));
        // Tab 2 is the canceled tab; two rows are the refused order and the footer.
        ListView canceled = orderList(mgrAgain, 2, 2);
        assertEquals(refused, ((OrderBean) canceled.getAdapter().getItem(0)).order_no);
        assertEquals("Canceled", text(canceled.getAdapter().getView(0, null, canceled), R.id.text_status));
    }

    @Test
    public void anAcceptedOrderIsReturnedAndTheOwnerCommentsOnTheRenter() throws Exception {
        String orderNo = placeOrder("粤A22222", 5);
        // The renter pays first, because the owner accepts only a paid order in this flow.
        server("Order/pay", "order_no", orderNo, "isApp", "1", "category", "BRAVARIO");
        UserAction user = TestSupport.login(TestSupport.OWNER);
        String token = user.getUser().getToken();
        MyCarOrderAction orders = (MyCarOrderAction) TestSupport.model().getAction(AppModel.ActionType.MyCarOrderAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        orders.attach(recorder);
        orders.acceptOrder(orderNo, TestSupport.OWNER, token, "accept");
        assertTrue(recorder.await("accept"));
        // The renter acknowledges the return before the owner confirms it, and the order then
        // counts as done.
        server("Order/acknowledge", "order_no", orderNo, "category", "RENTER");
        // The same Recorder collects every tag, so each await names the step it waits for.
        orders.sendBackCarAck(orderNo, token, "returned");
        assertTrue(recorder.await("returned"));

        ActivityMyCarDetailPassed detail = openCar(openMyCars(), 0);
        detail.findViewById(R.id.order_done).performClick();
        ActivityOrderMgr mgr = TestSupport.next(detail, ActivityOrderMgr.class);
        // Tab 1 is the done tab; two rows are the one order and the footer.
        ListView done = orderList(mgr, 1, 2);
        View row = done.getAdapter().getView(0, null, done);
        assertEquals("Completed", text(row, R.id.text_status));
        done.performItemClick(row, 0, 0);
        ActivityOrderDetailForOwner order = TestSupport.next(mgr, ActivityOrderDetailForOwner.class);
        // The detail loads asynchronously; the take-back text exists only once the answer has been
        // shown.
        TestSupport.waitFor(() -> order.findViewById(R.id.txt_take_back_car) != null);
        assertEquals("The renter has returned the car", text(order, R.id.txt_take_back_car));
        assertEquals("The renter has not commented yet", text(order, R.id.txt_comment));

        CommentAction comments = (CommentAction) TestSupport.model().getAction(AppModel.ActionType.CommentAction);
        // Attaching the same Recorder to the comment action lets it also see the comment tags.
        comments.attach(recorder);
        comments.commentRenter(orderNo, "Brought it back clean.", 50, token, "comment");
        assertTrue(recorder.await("comment"));
        // The renter's comments are listed with the owner's token, and the newest one is expected
        // at index 0.
        comments.listComments(TestSupport.RENTER, token, null, CommentAction.CATEGORY_RENTER, "renter comments");
        assertTrue(recorder.await("renter comments"));
        assertEquals(orderNo, comments.commentAt(CommentAction.CATEGORY_RENTER, 0).order_no);
        assertEquals("Brought it back clean.", comments.commentAt(CommentAction.CATEGORY_RENTER, 0).content);
        // The rating is passed and read back as the same integer, 50.
        assertEquals(50, comments.commentAt(CommentAction.CATEGORY_RENTER, 0).rating);
    }

    @Test
    public void howToGetTheCarOpensFromAnExplicitIntentAndIsSaved() {
        TestSupport.login(TestSupport.OWNER);
        ActivityMyCar myCar = openMyCars();
        // The intent below carries no car extras, yet the screen shows this car's text, so the car
        // must be opened first.
        openCar(myCar, 0);
        ActivityMyCarHowGet howGet = Robolectric.buildActivity(ActivityMyCarHowGet.class,
                new Intent(myCar, ActivityMyCarHowGet.class)).setup().get();
        assertEquals("Ask at the desk of Baiyun Airport Store.", text(howGet, R.id.edit_howget));
        ((TextView) howGet.findViewById(R.id.edit_howget)).setText("Parked at gate 8, level B2.");
        howGet.findViewById(R.id.view_save).performClick();
        // Saving closes the screen only after the server answers.
        TestSupport.waitFor(howGet::isFinishing);

        // Reloading the list refreshes the list action, whose copy of the car then holds the saved
        // text.
        carList(Robolectric.buildActivity(ActivityMyCar.class).setup().get(), 6);
        MyCarListAction cars = (MyCarListAction) TestSupport.model().getAction(AppModel.ActionType.MyCarListAction);
        assertEquals("Parked at gate 8, level B2.", cars.findByCarNO("粤A22222").how_get);
    }

    @Test
    public void theSubmitScreenWantsAValidPlateAndEveryItem() {
        TestSupport.login(TestSupport.NEWCOMER);
        ActivityMyCar myCar = openMyCars();
        TestSupport.waitFor(() -> myCar.findViewById(R.id.frame_owner_init_page) != null
                && myCar.findViewById(R.id.frame_owner_init_page).getVisibility() == View.VISIBLE);
        myCar.findViewById(R.id.view_rent_car_now).performClick();
        ActivitySubmitCarInfo submit = TestSupport.next(myCar, ActivitySubmitCarInfo.class);

        ((TextView) submit.findViewById(R.id.et_car_num)).setText("T12");
        submit.findViewById(R.id.tv_submit).performClick();
        assertEquals("Please enter a valid plate number", ShadowToast.getTextOfLatestToast());
        ((TextView) submit.findViewById(R.id.et_car_num)).setText("T1-34");
        submit.findViewById(R.id.tv_submit).performClick();
        assertEquals("Please enter a valid plate number", ShadowToast.getTextOfLatestToast());
        ((TextView) submit.findViewById(R.id.et_car_num)).setText("T1234");
        submit.findViewById(R.id.tv_submit).performClick();
        assertEquals("Please choose the model", ShadowToast.getTextOfLatestToast());
        // Choosing the gearbox and volume does not help; the model row is still empty, so the same
        // toast appears.
        pick(submit, 1, 0);
        pick(submit, 2, 0);
        submit.findViewById(R.id.tv_submit).performClick();
        assertEquals("Please choose the model", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());
        // No activity was started, which shows that failed validation never leaves the screen.
        assertEquals(null, shadowOf(submit).getNextStartedActivity());
    }

    @Test
    public void thePriceScreenComparesWithTheMarketAndSavesOnlyAChange() {
        TestSupport.login(TestSupport.OWNER);
        ActivityMyCarDetailPassed detail = openCar(openMyCars(), 0);
        detail.findViewById(R.id.btn_price_manage).performClick();
        ActivityMyCarPrice price = TestSupport.next(detail, ActivityMyCarPrice.class);
        // The market price is 260/day while the car's own price is 298.
        assertEquals("260/day", text(price, R.id.view_price));
        assertEquals("298", text(price, R.id.edit_price_input));
        assertEquals("Hourly price: \u00a537, weekly price: \u00a51788", text(price, R.id.price_how_calc));
        // Only the start of the message is checked, because the rest of the text is not asserted
        // here.
        assertTrue(text(price, R.id.price_highlight).startsWith("Your price is 10% above"));
        TextView input = (TextView) price.findViewById(R.id.edit_price_input);
        // 520 is twice the market price of 260, which is over the 80% mark.
        input.setText("520");
        assertEquals("Your price is more than 80% above the market price. Few renters will book it.",
                text(price, R.id.price_highlight));
        // 130 is half of 260, which gets the below-market message.
        input.setText("130");
        assertEquals("Your price is more than 50% below the market price.", text(price, R.id.price_highlight));
        // 262 is close to 260, so no highlight is shown at all.
        input.setText("262");
        assertEquals(View.GONE, price.findViewById(R.id.price_highlight).getVisibility());

        input.setText("298");
        // Saving the unchanged 298 only shows a toast and keeps the screen open.
        price.findViewById(R.id.view_save).performClick();
        assertEquals("Nothing has changed", ShadowToast.getTextOfLatestToast());
        assertFalse(price.isFinishing());
        input.setText("240");
        price.findViewById(R.id.view_save).performClick();
        TestSupport.waitFor(price::isFinishing);
        // The detail screen shows the new price as soon as the price screen has finished.
        assertEquals("240/day", text(detail, R.id.mycar_price));
    }

    @Test
    public void rentedDaysCannotBeTakenOutOfTheAvailableTime() throws Exception {
        String orderNo = placeOrder("粤A22222", 5);
        // A paid order makes day 5 a rented day in the car's schedule.
        server("Order/pay", "order_no", orderNo, "isApp", "1", "category", "BRAVARIO");
        TestSupport.login(TestSupport.OWNER);
        TestSupport.Recorder loads = new TestSupport.Recorder();
        TestSupport.model().getAction(AppModel.ActionType.MyCarAction).attach(loads);
        ActivityMyCarDetailPassed detail = openCar(openMyCars(), 0);
        ActivityMyCarUnavailableTime time = openTimes(detail, loads, 2);
        CalendarPickerView calendar = (CalendarPickerView) time.findViewById(R.id.calendar_view);
        Calendar rented = Calendar.getInstance();
        rented.add(Calendar.DAY_OF_MONTH, 5);
        // Selected dates are compared by equals, so the day must be set to midnight the same way
        // to match.
        Utils.Time.setMidnight(rented);
        assertFalse(calendar.getSelectedDates().contains(rented.getTime()));
        // selectDate returns false, so the rented day cannot be chosen.
        assertFalse(calendar.selectDate(rented.getTime()));

        // Tapping each weekday and weekend bar twice clears every choosable day.
        for (int bar : new int[] {R.id.bar_working_day, R.id.bar_weekend_saturday, R.id.bar_weekend_sunday}) {
            time.findViewById(bar).performClick();
            time.findViewById(bar).performClick();
        }
        assertEquals(0, calendar.getSelectedDates().size());
        time.findViewById(R.id.button_save).performClick();
        TestSupport.waitFor(time::isFinishing);
        ActivityMyCarUnavailableTime again = openTimes(detail, loads, 3);
        assertEquals(0, ((CalendarPickerView) again.findViewById(R.id.calendar_view)).getSelectedDates().size());
        MyCarBean car = ((MyCarAction) TestSupport.model().getAction(AppModel.ActionType.MyCarAction)).getMyCar();
        // Saving an empty selection still keeps one entry, the rented day, whose start matches the
        // day the order holds.
        assertEquals(1, car.available_time_list.size());
        assertEquals(Utils.Time.stringFrom(rented), car.available_time_list.get(0).time_from);
    }

    private static ActivityMyCar openMyCars() {
        // The main activity is set up fully, so its drawer fragment and its view exist before the
        // tap.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()
                .findViewById(R.id.txt_publish_my_car).performClick();
        // TestSupport.next returns the my-cars activity started by the drawer's tap.
        return TestSupport.next(main, ActivityMyCar.class);
    }

    private static ActivityMyCarDetailPassed openCar(ActivityMyCar myCar, int row) {
        ListView list = carList(myCar, 6);
        // The row index is used as both position and id, as a plain ListView tap would pass them.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return TestSupport.next(myCar, ActivityMyCarDetailPassed.class);
    }

    /**
     * Opens the available days of the car, once the times were loaded as often as given (the car's
     * page loads them too, and its answer may come after this screen opened).
     */
    private static ActivityMyCarUnavailableTime openTimes(ActivityMyCarDetailPassed detail,
            TestSupport.Recorder loads, int times) {
        detail.findViewById(R.id.bar_time).performClick();
        ActivityMyCarUnavailableTime time = TestSupport.next(detail, ActivityMyCarUnavailableTime.class);
        // The count must equal times exactly, so an earlier screen's late answer cannot satisfy
        // the wait before this screen's own load arrives.
        TestSupport.waitFor(() -> time.findViewById(R.id.bar_content).getVisibility() == View.VISIBLE
                && Collections.frequency(loads.successes, "MyCarAction_mycarTimeList") == times);
        return time;
    }

    /** The order list of a tab of the order manager once it holds rows rows (the footer counted). */
    private static ListView orderList(ActivityOrderMgr mgr, int tab, int rows) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // finds the tab's fragment without touching the adapter.
        String tag = "android:switcher:" + R.id.pager + ":" + tab;
        // The fragment and its view may not exist yet while the pager lays out, so both are
        // checked before the list is read.
        TestSupport.waitFor(() -> {
            Fragment f = mgr.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null
                    && ((ListView) f.getView().findViewById(R.id.listview)).getAdapter().getCount() == rows;
        });
        return (ListView) mgr.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listview);
    }

    /** The number a tab's badge shows, or "" when it shows none. */
    private static String badge(ActivityOrderMgr mgr, int tab) {
        // The badge is added next to the tab's content inside the tab's first child, so that
        // child's children are searched.
        ViewGroup container = (ViewGroup) ((ViewGroup) mgr.findViewById(tab)).getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BadgeView) {
                BadgeView badge = (BadgeView) container.getChildAt(i);
                // An invisible badge counts as no badge, so a cleared count reads "" rather than
                // its last number.
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        return "";
    }

    /** A renter's day-rent order on the car, from the given day on for one day, placed with the server. */
    private static String placeOrder(String carNo, int day) throws Exception {
        Calendar from = Calendar.getInstance();
        // day counts from today; with day 5 the order runs from five days ahead at 10:00 to six
        // days ahead at 10:00.
        from.add(Calendar.DAY_OF_MONTH, day);
        from.set(Calendar.HOUR_OF_DAY, 10);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 1);
        // The pattern writes the minutes and seconds as zeros, so any minutes left over from now
        // are dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
        // The fee calculation creates the order and returns its number; submitting with that
        // number places it.
        String orderNo = server("Order/calcfee", "renter", TestSupport.RENTER, "car_no", carNo,
                "time_from", format.format(from.getTime()), "time_to", format.format(to.getTime()))
                .get("order_no").getAsString();
        server("Order/submit", "order_no", orderNo, "renter", TestSupport.RENTER, "car_no", carNo);
        return orderNo;
    }

    /** Posts a form to the stand-in server as a renter's app would, and checks it passed. */
    private static JsonObject server(String service, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params are key, value pairs; only the values are URL-encoded, and an odd count makes
        // params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.carrental.example/app/" + service).openConnection();
        // setDoOutput makes the connection send the form as the request body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The whole answer is the failure message, so a rejected call shows the server's
            // reason.
            assertEquals(answer.toString(), "PASS", answer.get("result").getAsString());
            return answer;
        }
    }

    /** The list of my cars once it holds rows rows (the footer counted). */
    private static ListView carList(ActivityMyCar myCar, int rows) {
        // The list view exists only after the layout with it is shown, so it is checked for null
        // before the count.
        TestSupport.waitFor(() -> myCar.findViewById(R.id.lv_my_car_list) != null
                && ((ListView) myCar.findViewById(R.id.lv_my_car_list)).getAdapter().getCount() == rows);
        return (ListView) myCar.findViewById(R.id.lv_my_car_list);
    }

    /** Taps the choose text of a row of the car info list. */
    private static void choose(ActivitySubmitCarInfo submit, int row) {
        ListView rows = (ListView) submit.findViewById(R.id.lv_car_info);
        // A fresh row view is built from the adapter and its choose text clicked, which runs the
        // listener the adapter sets on it.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.tv_choose).performClick();
    }

    /** Taps a row, then an item of the dialog it opens. */
    private static void pick(ActivitySubmitCarInfo submit, int row, int item) {
        choose(submit, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opened by the row is the latest one; clickOnItem runs its item listener.
        shadowOf(dialog).clickOnItem(item);
    }

    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching by contains on toString lets a brand match even when the item carries more
            // than its name.
            if (adapter.getItem(i).toString().contains(name)) {
                return i;
            }
        }
        // A missing name fails the test with the name as the message.
        throw new AssertionError(name);
    }

    private static int saturdays(List<Date> dates) {
        int n = 0;
        // Days are read in the default time zone, the same one the calendar uses for its dates.
        Calendar c = Calendar.getInstance();
        for (Date d : dates) {
            c.setTime(d);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                n++;
            }
        }
        return n;
    }

    private static int litSegments(ActivityVerifyCar verify) {
        int[] ids = {R.id.progress_view_one, R.id.progress_view_two, R.id.progress_view_three, R.id.progress_view_four,
                R.id.progress_view_five, R.id.progress_view_six, R.id.progress_view_seven};
        int lit = 0;
        for (int id : ids) {
            // Segments are told apart by background colour, and each background is cast to
            // ColorDrawable; any colour but white counts as lit.
            if (((ColorDrawable) verify.findViewById(id).getBackground()).getColor() != Color.WHITE) {
                lit++;
            }
        }
        return lit;
    }

    /** Brings a screen back to the front, as when the user comes back to it. */
    private static void resume(Activity activity) {
        // Calling onPause and then onResume by reflection runs the activity's own code for coming
        // back, without a second activity.
        ReflectionHelpers.callInstanceMethod(activity, "onPause");
        ReflectionHelpers.callInstanceMethod(activity, "onResume");
    }

    /** The intent the screen started for a result, checked to go to the expected screen. */
    private static Intent started(Activity from, Class<?> expected) {
        // The recorded start is consumed here, so each call reads the next start-for-result.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a photo slot, chooses the gallery and picks a picture, then waits until done holds. */
    private static void upload(Activity screen, int slot, Callable<Boolean> done) throws Exception {
        screen.findViewById(slot).performClick();
        // Item 1 of the choice dialog opens the gallery, which the ACTION_PICK check below
        // confirms.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("photo", ".png");
        // A small temp file is enough for the screen to read and upload; its file Uri is returned
        // as the picked data.
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // done is polled until it holds, since the upload answers asynchronously.
        TestSupport.waitFor(done);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
