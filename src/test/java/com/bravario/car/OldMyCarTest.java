/*
 * Drives the owner's side of the older my-car screens through Robolectric against the stub server.
 * Each test logs a user in through ActivityLogon, opens MainActivity from the logon screen and
 * taps through tabs, lists, dialogs and follow-on activities. Loads and saves finish later than
 * the taps that start them, so the tests poll with TestSupport.waitFor. Started activities are
 * never run for real: each started intent is read from the starting screen's shadow and built by
 * hand, and results are handed back with receiveResult. The server is reset before each test and
 * work is settled after it.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.ui.ActivityAuthOwner;
import com.bravario.car.ui.ActivityCarBrand;
import com.bravario.car.ui.ActivityCarLocation;
import com.bravario.car.ui.ActivityGasType;
import com.bravario.car.ui.ActivityLogon;
import com.bravario.car.ui.ActivityMyCarAutoAccept;
import com.bravario.car.ui.ActivityMyCarBasic;
import com.bravario.car.ui.ActivityMyCarBasicPassed;
import com.bravario.car.ui.ActivityMyCarDesc;
import com.bravario.car.ui.ActivityMyCarDetail;
import com.bravario.car.ui.ActivityMyCarDetailPassed;
import com.bravario.car.ui.ActivityMyCarHowGet;
import com.bravario.car.ui.ActivityMyCarInfo;
import com.bravario.car.ui.ActivityMyCarOrderDetail;
import com.bravario.car.ui.ActivityMyCarPhotos;
import com.bravario.car.ui.ActivityMyCarPrice;
import com.bravario.car.ui.ActivityMyCarTimeSetting;
import com.bravario.car.ui.ActivityMyCarUnavailableTime;
import com.bravario.car.ui.ActivityOrderMgr;
import com.bravario.car.ui.ActivityOrderSubmit;
import com.bravario.car.ui.ActivityRenterComments;
import com.bravario.car.ui.MainActivity;
import com.bravario.car.ui.RangeSeekBar;
import com.bravario.car.ui.main.ActivityLeadingPage;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;
import stubserver.StubServer;

/**
 * The old generation's my-car tab as the car's owner drives it: the cars and their order counts,
 * adding and completing a car, a passed car's settings and days, its orders and the renter.
 */
@RunWith(RobolectricTestRunner.class)
public class OldMyCarTest {

    @Before
    public void setUp() {
        // A fresh server for each test, so what one test saves (prices, days, order states) is not
        // seen by another.
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    /** The owner's cars, newest first, page by page; a passed car's page shows the counts the server gives. */
    @Test
    public void myCarTabShowsTheCarsAndTheirOrderCounts() {
        MainActivity main = mainAs(TestSupport.OWNER);
        ListView list = listCars(main, 6);
        // Position 1 is the first car, because position 0 is the header.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("粤A22222", text(first, R.id.mycar_carno));
        assertEquals(main.getString(R.string.mycar_status_pass), text(first, R.id.mycar_status));
        // The last position is the footer. Its first child loads the next page, which grows the
        // list to nine rows.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.getChildAt(0).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 9);
        assertEquals("粤B12345", text(list.getAdapter().getView(7, null, list), R.id.mycar_carno));

        // performItemClick with a null view passes 5 as both position and id, which is what the
        // list's item listener reads.
        list.performItemClick(null, 5, 5);
        View car = myCar(main);
        // The car page loads on its own, and the comment badge becomes visible only when the
        // counts arrive, so both the view and its visibility are waited on.
        TestSupport.waitFor(() -> car.findViewById(R.id.order_comment) != null
                && badge(car, R.id.order_comment).getVisibility() == View.VISIBLE);
        assertEquals("粤B34567", text(main.findViewById(R.id.title_bar), R.id.title_mycar));
        assertEquals("Honda Civic", text(car, R.id.mycar_model));
        assertEquals("2", badge(car, R.id.order_comment).getText().toString());
        assertEquals(View.GONE, badge(car, R.id.order_pending).getVisibility());
    }

    /** A tab that could not reach the server offers a retry, which lists the cars once it can. */
    @Test
    public void myCarTabRetriesAfterTheServerWasUnreachable() {
        ActivityLogon logon = logon(TestSupport.OWNER);
        // Made unreachable after logon but before MainActivity is built, so only the tab's car
        // list fails.
        StubServer.setReachable(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(logon, MainActivity.class)).setup().get();
        main.findViewById(R.id.tab_my_car).performClick();
        // The failed load puts a refresh button into the tab.
        TestSupport.waitFor(() -> myCar(main).findViewById(R.id.button_refresh) != null);
        StubServer.setReachable(true);
        myCar(main).findViewById(R.id.button_refresh).performClick();
        // With the server back, the retry fills the list as a first visit would.
        listCars(main, 6);
    }

    /**
     * A new owner is led from the empty tab to add a car: the plate from the wheels, the model
     * from the brand list, the choices; then the owner's papers, the place found by search, the
     * price, description, way to the car and cover complete it, and it goes to review.
     */
    @Test
    public void newOwnerAddsACarAndCompletesIt() {
        // Registers TestSupport.Rows under the media authority, so the gallery URI that the upload
        // helper answers with resolves to the file the helper writes.
        Robolectric.buildContentProvider(TestSupport.Rows.class).create(MediaStore.AUTHORITY);
        MainActivity main = mainAs(TestSupport.NEWCOMER);
        main.findViewById(R.id.tab_my_car).performClick();
        TestSupport.waitFor(() -> myCar(main).findViewById(R.id.view_rent_car_now) != null);
        myCar(main).findViewById(R.id.view_rent_car_now).performClick();
        ActivityMyCarBasic basic = TestSupport.next(main, ActivityMyCarBasic.class);

        basic.findViewById(R.id.bar_carno_hzabc).performClick();
        // The plate dialog's wheels are set by position, 25 on the first and 1 on the second.
        // Together with C8765 typed below, they give the plate the title later shows.
        AlertDialog plate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) plate.findViewById(R.id.wheel_hz)).setCurrentItem(25, false);
        ((WheelView) plate.findViewById(R.id.wheel_abc)).setCurrentItem(1, false);
        plate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((TextView) basic.findViewById(R.id.mycar_no_number)).setText("C8765");
        // Brand row 1 and then model row 1 pick the model the summary shows.
        pickModel(basic, 1, 1);
        assertEquals("Toyota Camry", text(basic, R.id.mycar_basic_model_summary));
        // Each choose call taps a bar and picks the item at that index in its dialog: gearbox,
        // registration time, seats, volume and mileage.
        choose(basic, R.id.bar_mycar_gearbox, 1);
        choose(basic, R.id.bar_mycar_regtime, 2);
        choose(basic, R.id.bar_mycar_carriable, 2);
        choose(basic, R.id.bar_mycar_volume, 1);
        choose(basic, R.id.bar_mycar_miles, 0);
        // Submitting a new car moves on to the owner's papers screen, and the my-car tab now shows
        // the new car at 14%.
        basic.findViewById(R.id.view_submit).performClick();
        ActivityAuthOwner auth = TestSupport.next(basic, ActivityAuthOwner.class);
        View car = myCar(main);
        assertEquals("粤BC8765", text(main.findViewById(R.id.title_bar), R.id.title_mycar));
        assertEquals("14%", text(car, R.id.progress_bar_percent));

        // The three papers are uploaded in turn, and each bar must read uploaded before the next
        // one starts.
        for (int bar : new int[] {R.id.bar_user_id, R.id.bar_driving_license, R.id.bar_insurance}) {
            upload(auth, auth.findViewById(bar).findViewById(R.id.upload_photo));
            TestSupport.waitFor(() -> auth.getString(R.string.upload_uploaded).equals(
                    text(auth.findViewById(bar), R.id.upload_progress_title)));
        }

        // Reopening the basic screen shows what was saved: the plate digits and 5 seats from
        // choice 2. Choice 3 changes the seats, which the end of the test reads back as 7 seats.
        car.findViewById(R.id.bar_mycar_basic).performClick();
        ActivityMyCarBasic edit = TestSupport.next(main, ActivityMyCarBasic.class);
        assertEquals("C8765", text(edit, R.id.mycar_no_number));
        assertEquals("5 seats", text(edit, R.id.mycar_basic_carriable_summary));
        choose(edit, R.id.bar_mycar_carriable, 3);
        edit.findViewById(R.id.view_submit).performClick();
        TestSupport.waitFor(edit::isFinishing);

        car.findViewById(R.id.bar_mycar_location).performClick();
        ActivityCarLocation location = TestSupport.next(main, ActivityCarLocation.class);
        // Picks the self tab and searches for the typed text; the stub server answers with one
        // place.
        location.findViewById(R.id.title_self).performClick();
        ((EditText) location.findViewById(R.id.edit_search)).setText("图书馆");
        location.findViewById(R.id.view_search).performClick();
        ListView places = (ListView) location.findViewById(R.id.listview);
        TestSupport.waitFor(() -> places.getAdapter().getCount() == 1);
        shadowOf(places).performItemClick(0);
        // Complete saves the place and finishes the screen, so waiting on isFinishing covers the
        // round trip.
        location.findViewById(R.id.title_complete).performClick();
        TestSupport.waitFor(location::isFinishing);

        car.findViewById(R.id.bar_mycar_price).performClick();
        ActivityMyCarPrice price = TestSupport.next(main, ActivityMyCarPrice.class);
        ((EditText) price.findViewById(R.id.edit_price_input)).setText("240");
        // Saving finishes the screen once the server has the price; it later shows on the car's
        // row as 240 plus the daily unit.
        price.findViewById(R.id.view_save).performClick();
        TestSupport.waitFor(price::isFinishing);

        car.findViewById(R.id.bar_mycar_desc).performClick();
        ActivityMyCarDesc desc = TestSupport.next(main, ActivityMyCarDesc.class);
        ((EditText) desc.findViewById(R.id.edit_desc)).setText("Quiet and clean.");
        desc.findViewById(R.id.view_save).performClick();
        TestSupport.waitFor(desc::isFinishing);

        car.findViewById(R.id.bar_mycar_howget).performClick();
        ActivityMyCarHowGet howGet = TestSupport.next(main, ActivityMyCarHowGet.class);
        ((EditText) howGet.findViewById(R.id.edit_howget)).setText("Call me at the library gate.");
        howGet.findViewById(R.id.view_save).performClick();
        TestSupport.waitFor(howGet::isFinishing);
        // After location, price, description and the way to the car, progress stands at 85%; the
        // cover photo brings it to 100%.
        assertEquals("85%", text(car, R.id.progress_bar_percent));

        car.findViewById(R.id.view_car_cover).performClick();
        ActivityMyCarPhotos photos = TestSupport.next(main, ActivityMyCarPhotos.class);
        upload(photos, photos.findViewById(R.id.image_cover));
        TestSupport.waitFor(() -> "100%".equals(text(car, R.id.progress_bar_percent)));
        // A completed car goes to review, which shows in the held car's verify_status.
        TestSupport.waitFor(() -> "PENDING".equals(shownCar().verify_status));
        TestSupport.settle(); // the upload checks the status twice, so a second PENDING update is on its way

        // The list the server gives back: the car, its price, under review.
        main.findViewById(R.id.title_all).performClick();
        ListView list = (ListView) car.findViewById(R.id.listview_my_car);
        // The list is pulled to refresh so that it reflects what the server now holds.
        pull(list);
        // Three rows are the header, this one car and the footer. The wait also requires the row's
        // status to read as under review.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3 && main.getString(R.string.mycar_status_authing)
                .equals(text(list.getAdapter().getView(1, null, list), R.id.mycar_status)));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("粤BC8765", text(row, R.id.mycar_carno));
        assertEquals("240" + main.getString(R.string.mycar_price_daily_unit), text(row, R.id.mycar_price));
        // Opening the car from the refreshed list and then its basic screen shows that the seat
        // change came back from the server.
        list.performItemClick(null, 1, 1);
        car.findViewById(R.id.bar_mycar_basic).performClick();
        assertEquals("7 seats", text(TestSupport.next(main, ActivityMyCarBasic.class), R.id.mycar_basic_carriable_summary));
    }

    /** The plate needs five characters after the region and a new car a model: nothing is sent without. */
    @Test
    public void basicScreenRefusesAShortPlateOrNoModel() {
        mainAs(TestSupport.NEWCOMER);
        // The activity is built directly rather than from a tap, since only its own checks are
        // tested.
        ActivityMyCarBasic basic = Robolectric.buildActivity(ActivityMyCarBasic.class).setup().get();
        ((TextView) basic.findViewById(R.id.mycar_no_number)).setText("C876");
        // Four characters after the region are refused with a toast.
        basic.findViewById(R.id.view_submit).performClick();
        assertEquals(basic.getString(R.string.mycar_pls_correct_carno), ShadowToast.getTextOfLatestToast());
        ((TextView) basic.findViewById(R.id.mycar_no_number)).setText("C8765");
        basic.findViewById(R.id.view_submit).performClick();
        assertEquals(basic.getString(R.string.mycar_pls_select_model), ShadowToast.getTextOfLatestToast());
        // A second of main-looper time gives any delayed start or finish a chance to run before
        // the test checks that none happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(basic).getNextStartedActivity());
        assertFalse(basic.isFinishing());
    }

    /** The renter's order screen asks for the fuel rule on the gas type screen and shows the choice. */
    @Test
    public void orderSubmitTakesTheGasTypeChosen() {
        mainAs(TestSupport.RENTER);
        // The car is fetched into the car item and awaited before the order screen is built.
        Item_Car cars = (Item_Car) TestSupport.model().getOrNewItem(IItem.ItemType.ITEM_CAR);
        cars.detailCar("粤B12345", TestSupport.RENTER);
        TestSupport.waitFor(() -> cars.getCar() != null);
        ActivityOrderSubmit order = Robolectric.buildActivity(ActivityOrderSubmit.class).setup().get();
        order.findViewById(R.id.bar_gastype).performClick();
        // The gas type screen is started for a result, and its intent is used to build that screen
        // by hand.
        Intent asked = shadowOf(order).getNextStartedActivityForResult().intent;
        ActivityGasType gas = Robolectric.buildActivity(ActivityGasType.class, asked).setup().get();
        gas.findViewById(R.id.bar_by_miles).performClick();
        assertTrue(gas.isFinishing());
        // Robolectric does not route results between activities built separately, so the gas
        // screen's result code and intent are handed to the order screen here.
        shadowOf(order).receiveResult(asked, shadowOf(gas).getResultCode(), shadowOf(gas).getResultIntent());
        assertEquals(order.getString(R.string.gastype_bymiles_title), text(order, R.id.view_gastype_summary));
    }

    /** A passed car's rent range, auto-accept hours and rent switch, as the server gives them back. */
    @Test
    public void passedCarTimeSettingsAreKept() {
        MainActivity main = mainAs(TestSupport.OWNER);
        // Position 5 opens a car that has passed review, which is the only kind that has these
        // time settings.
        openCar(main, 5);
        View car = myCar(main);

        car.findViewById(R.id.mycar_time_more).performClick();
        ActivityController<ActivityMyCarTimeSetting> timeScreen = nextController(main, ActivityMyCarTimeSetting.class);
        ActivityMyCarTimeSetting time = timeScreen.get();
        // The seek bar is the first child of its bar. Dragging its thumb from step 14 to step 10
        // changes the summary, and once the screens close the held car's long_rent_config reads
        // 10.
        drag((RangeSeekBar<?>) ((ViewGroup) time.findViewById(R.id.bar_seekbar)).getChildAt(0), 14, 10);
        assertEquals("1 hour - 2 weeks", text(time, R.id.time_min_max_summary));

        time.findViewById(R.id.bar_auto_accept).performClick();
        ActivityController<ActivityMyCarAutoAccept> autoScreen = nextController(time, ActivityMyCarAutoAccept.class);
        ActivityMyCarAutoAccept auto = autoScreen.get();
        auto.findViewById(R.id.bar_time_from).performClick();
        // The time picker's wheels are set by position: hour 9 and minute 1 give 09:15.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wheel_hour)).setCurrentItem(9, false);
        ((WheelView) picker.findViewById(R.id.wheel_minute)).setCurrentItem(1, false);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the dialog's callback update the summary.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09:15", text(auto, R.id.time_from_summary));
        // Closing the auto-accept screen through its controller runs its pause, stop and destroy
        // before the held values are waited on.
        autoScreen.pause().stop().destroy();

        // The not-rent button asks for confirmation; once it is confirmed, the range bar is
        // hidden.
        time.findViewById(R.id.button_not_rent_temp).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.not_rent_temp_confirm).performClick();
        TestSupport.waitFor(() -> time.findViewById(R.id.time_min_max).getVisibility() == View.GONE);
        timeScreen.pause().stop().destroy();
        // Both settings are waited on in the held car, which follows the server.
        TestSupport.waitFor(() -> "10".equals(shownCar().long_rent_config) && "09:15".equals(shownCar().start_time));
        assertEquals(View.VISIBLE, car.findViewById(R.id.bar_not_rent_temp).getVisibility());

        // Reopening reloads the car from the server, so the checks that follow read what was kept,
        // not what the screens still hold.
        reopenCar(main, 5);
        assertEquals(View.VISIBLE, car.findViewById(R.id.bar_not_rent_temp).getVisibility());
        car.findViewById(R.id.mycar_time_more).performClick();
        ActivityMyCarTimeSetting again = TestSupport.next(main, ActivityMyCarTimeSetting.class);
        assertEquals("1 hour - 2 weeks", text(again, R.id.time_min_max_summary));
        // The not-rent state comes back selected. Tapping it again makes the car rentable again
        // and shows the auto-accept bar.
        assertTrue(again.findViewById(R.id.button_not_rent_temp).isSelected());
        again.findViewById(R.id.button_not_rent_temp).performClick();
        TestSupport.waitFor(() -> again.findViewById(R.id.bar_auto_accept).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.bar_auto_accept).performClick();
        ActivityMyCarAutoAccept autoAgain = TestSupport.next(again, ActivityMyCarAutoAccept.class);
        assertEquals("09:15", text(autoAgain, R.id.time_from_summary));
        // 23:30 was not set here; it is the end time the car already had.
        assertEquals("23:30", text(autoAgain, R.id.time_to_summary));
    }

    /** A passed car's days to rent (weekdays taken off) and options, as the server gives them back. */
    @Test
    public void passedCarDaysAndOptionsAreKept() {
        MainActivity main = mainAs(TestSupport.OWNER);
        openCar(main, 5);
        View car = myCar(main);

        ActivityMyCarUnavailableTime days = openDays(main);
        // The calendar opens with 50 days selected from the server.
        assertEquals(50, ((CalendarPickerView) days.findViewById(R.id.calendar_view)).getSelectedDates().size());
        // Tapped twice. After the save and reload every offered day is a Saturday or Sunday, so
        // the pair of taps leaves the weekdays off.
        days.findViewById(R.id.bar_working_day).performClick();
        days.findViewById(R.id.bar_working_day).performClick();
        days.findViewById(R.id.button_save).performClick();
        // The save counts as done once the latest dialog is no longer showing.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        car.findViewById(R.id.bar_cover).performClick();
        ActivityMyCarBasicPassed basics = TestSupport.next(main, ActivityMyCarBasicPassed.class);
        assertEquals("Bao'an Airport Store", text(basics, R.id.location_summary));
        // Options are listed with a semicolon after each one.
        assertEquals("GPS navigation;MP3 player;", text(basics, R.id.config_summary));
        basics.findViewById(R.id.bar_config).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = options.getListView();
        // The dialog's list is measured and laid out, 480 wide and at most 800 high, before
        // clickOnItem, so that it has rows to click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        // Item 1 is unticked, leaving only the first option, which the server then holds as config
        // 1.
        shadowOf(options).clickOnItem(1);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS navigation;", text(basics, R.id.config_summary));
        TestSupport.waitFor(() -> "1".equals(shownCar().config));
        basics.findViewById(R.id.bar_location).performClick();
        ActivityCarLocation place = TestSupport.next(basics, ActivityCarLocation.class);
        // The shop tab comes preselected, with two shops to choose from.
        assertTrue(place.findViewById(R.id.title_shop).isSelected());
        ListView spots = (ListView) place.findViewById(R.id.listview_location);
        assertEquals(2, spots.getAdapter().getCount());
        // Row 1 is clicked with its own view passed in, so the list's listener receives the row.
        spots.performItemClick(spots.getAdapter().getView(1, null, spots), 1, 1);
        place.findViewById(R.id.title_complete).performClick();
        TestSupport.waitFor(place::isFinishing);
        assertEquals("Futian", text(basics, R.id.location_summary));

        reopenCar(main, 5);
        ActivityMyCarUnavailableTime again = openDays(main);
        List<Date> offered = ((CalendarPickerView) again.findViewById(R.id.calendar_view)).getSelectedDates();
        // At least 14 days stay and every one is a weekend day; a failing date is named in the
        // assertion message.
        assertTrue(offered.size() >= 14);
        Calendar day = Calendar.getInstance();
        for (Date d : offered) {
            day.setTime(d);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            assertTrue(d.toString(), weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY);
        }
        car.findViewById(R.id.bar_cover).performClick();
        ActivityMyCarBasicPassed basicsAgain = TestSupport.next(main, ActivityMyCarBasicPassed.class);
        assertEquals("GPS navigation;", text(basicsAgain, R.id.config_summary));
        assertEquals("Futian", text(basicsAgain, R.id.location_summary));
        basicsAgain.findViewById(R.id.bar_info).performClick();
        ActivityMyCarInfo info = TestSupport.next(basicsAgain, ActivityMyCarInfo.class);
        assertEquals("Honda Civic", text(info, R.id.model_summary));
        assertEquals("粤B34567", text(info, R.id.carno_summary));
    }

    /** A lone day after the run of rentable days is saved with it (the last range ends after its own day). */
    @Test
    public void aLoneLastRentableDayIsKept() {
        MainActivity main = mainAs(TestSupport.OWNER);
        openCar(main, 5);
        ActivityMyCarUnavailableTime days = openDays(main);
        CalendarPickerView calendar = (CalendarPickerView) days.findViewById(R.id.calendar_view);
        // The count before the Sunday bar is tapped. Tapping it must add days.
        int seeded = calendar.getSelectedDates().size();
        days.findViewById(R.id.bar_weekend_sunday).performClick();
        int chosen = calendar.getSelectedDates().size();
        assertTrue(chosen > seeded);
        days.findViewById(R.id.button_save).performClick();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        reopenCar(main, 5);
        // After reload the calendar offers exactly the days chosen, so the lone last day was saved
        // along with the rest.
        assertEquals(chosen, ((CalendarPickerView) openDays(main).findViewById(R.id.calendar_view)).getSelectedDates().size());
    }

    /** The detail screens the tab took the place of open, from their launchers, on a car the tab holds. */
    @Test
    public void detailScreensOpenOnACarTheTabHolds() {
        MainActivity main = mainAs(TestSupport.OWNER);
        // The cars are listed first, so the tab holds the plates the launchers are given.
        listCars(main, 6);

        // launchAt opens the passed car's detail by its plate.
        ActivityMyCarDetailPassed.launchAt(main, "粤B45678");
        ActivityMyCarDetailPassed passed = TestSupport.next(main, ActivityMyCarDetailPassed.class);
        assertEquals("粤B45678", text(passed, R.id.title_text));
        assertEquals("Buick Excelle", text(passed, R.id.mycar_model));
        passed.findViewById(R.id.bar_cover).performClick();
        // The price summary shows this car's daily price, 188 plus the daily unit.
        assertEquals("188" + main.getString(R.string.mycar_price_daily_unit),
                text(TestSupport.next(passed, ActivityMyCarBasicPassed.class), R.id.price_summary));

        ActivityMyCarDetail.launchAt(main, "粤B56789");
        ActivityMyCarDetail detail = TestSupport.next(main, ActivityMyCarDetail.class);
        assertEquals("100%", text(detail, R.id.progress_bar_percent));

        ActivityMyCarDetail.launchAt(main, "粤B67890");
        // The detail screen for this plate finishes at once.
        assertTrue(TestSupport.next(main, ActivityMyCarDetail.class).isFinishing());
    }

    /** The tenant's paid order waits for the owner; accepted, it waits for pick-up and leaves the pending tab. */
    @Test
    public void ownerAcceptsATenantsOrder() {
        MainActivity main = mainAs(TestSupport.RENTER);
        // The renter's car is at position 1, and it has one pending order.
        openCar(main, 1);
        View car = myCar(main);
        TestSupport.waitFor(() -> badge(car, R.id.order_pending).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(car, R.id.order_pending).getText().toString());
        car.findViewById(R.id.order_pending).performClick();
        ActivityOrderMgr orders = TestSupport.next(main, ActivityOrderMgr.class);
        // Tab 0 is pending. Its three rows are the header, the order and the footer.
        ListView pending = orderList(orders, 0);
        TestSupport.waitFor(() -> pending.getAdapter().getCount() == 3);
        assertEquals("Waiting for you to accept", text(pending.getAdapter().getView(1, null, pending), R.id.text_status));

        pending.performItemClick(null, 1, 1);
        ActivityMyCarOrderDetail detail = TestSupport.next(orders, ActivityMyCarOrderDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.bar_scroll).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.label_name, "Wang Fang"), text(detail, R.id.order_renter_name));
        // Accepting moves the detail to step 3, drops the order from pending and hides the pending
        // badge.
        detail.findViewById(R.id.accept_button).performClick();
        TestSupport.waitFor(() -> detail.findViewById(R.id.bar_step3).isSelected());
        TestSupport.waitFor(() -> pending.getAdapter().getCount() == 2);
        TestSupport.waitFor(() -> badge(car, R.id.order_pending).getVisibility() == View.GONE);
        // The ongoing tab, 1, then lists the order as waiting for pick-up.
        ListView ongoing = orderList(orders, 1);
        TestSupport.waitFor(() -> ongoing.getAdapter().getCount() == 3
                && "Waiting for pick-up".equals(text(ongoing.getAdapter().getView(1, null, ongoing), R.id.text_status)));
    }

    /** Refused, the tenant's order leaves the pending tab and is listed with the cancelled ones. */
    @Test
    public void ownerRefusesATenantsOrder() {
        MainActivity main = mainAs(TestSupport.RENTER);
        openCar(main, 1);
        myCar(main).findViewById(R.id.order_pending).performClick();
        ActivityOrderMgr orders = TestSupport.next(main, ActivityOrderMgr.class);
        ListView pending = orderList(orders, 0);
        TestSupport.waitFor(() -> pending.getAdapter().getCount() == 3);
        pending.performItemClick(null, 1, 1);
        ActivityMyCarOrderDetail detail = TestSupport.next(orders, ActivityMyCarOrderDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.bar_scroll).getVisibility() == View.VISIBLE);
        // Refusing removes the accept button from the detail, and the order leaves pending.
        detail.findViewById(R.id.reject_button).performClick();
        TestSupport.waitFor(() -> detail.findViewById(R.id.accept_button) == null);
        TestSupport.waitFor(() -> pending.getAdapter().getCount() == 2);

        // The cancelled tab is tapped before its list is read. orderList idles the looper so the
        // tab's page is built.
        orders.findViewById(R.id.tab_cancel).performClick();
        ListView cancelled = orderList(orders, 4);
        TestSupport.waitFor(() -> cancelled.getAdapter().getCount() == 3);
        assertEquals(orders.getString(R.string.order_status_rejected),
                text(cancelled.getAdapter().getView(1, null, cancelled), R.id.text_status));
    }

    /** The owner rates a returned rental's renter; the order is finished and the renter's comments show it. */
    @Test
    public void ownerCommentsOnTheRenter() {
        MainActivity main = mainAs(TestSupport.OWNER);
        openCar(main, 5);
        myCar(main).findViewById(R.id.order_comment).performClick();
        ActivityOrderMgr orders = TestSupport.next(main, ActivityOrderMgr.class);
        // Tab 2 holds orders awaiting a comment; its four rows are the header, two orders and the
        // footer.
        ListView toComment = orderList(orders, 2);
        TestSupport.waitFor(() -> toComment.getAdapter().getCount() == 4);
        toComment.performItemClick(null, 1, 1);
        ActivityMyCarOrderDetail detail = TestSupport.next(orders, ActivityMyCarOrderDetail.class);
        TestSupport.waitFor(() -> detail.findViewById(R.id.bar_scroll).getVisibility() == View.VISIBLE);
        // The step 7 bar holds the rating form. Submitting it moves the detail to step 8.
        View form = detail.findViewById(R.id.bar_step7);
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.edit_comment)).setText("Brought it back full and clean.");
        form.findViewById(R.id.comment_submit_button).performClick();
        TestSupport.waitFor(() -> detail.findViewById(R.id.bar_step8).isSelected());
        // The commented order leaves the to-comment list.
        TestSupport.waitFor(() -> toComment.getAdapter().getCount() == 3);

        detail.findViewById(R.id.bar_order_summary).performClick();
        // The summary bar opens the renter's comments, with the new one first after the header.
        ActivityRenterComments comments = TestSupport.next(detail, ActivityRenterComments.class);
        ListView list = (ListView) comments.findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Brought it back full and clean.", text(row, R.id.text_content));
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.ratingbarId)).getRating(), 0.01f);
        assertEquals("Chen Jie", text(comments, R.id.order_renter_name));
    }

    // ---- helpers ----

    /** Logs the user in through the old ActivityLogon and opens MainActivity as the push path does. */
    private static MainActivity mainAs(String phone) {
        ActivityLogon logon = logon(phone);
        return Robolectric.buildActivity(MainActivity.class, new Intent(logon, MainActivity.class)).setup().get();
    }

    private static ActivityLogon logon(String phone) {
        // The model is made, then the leading pages are passed through before logon, as a
        // returning user would have.
        TestSupport.model();
        Robolectric.buildActivity(ActivityLeadingPage.class).setup();
        ActivityLogon logon = Robolectric.buildActivity(ActivityLogon.class).setup().get();
        ((EditText) logon.findViewById(R.id.edit_phone_number)).setText(phone);
        ((EditText) logon.findViewById(R.id.edit_password)).setText("123456");
        logon.findViewById(R.id.view_logon).performClick();
        TestSupport.waitFor(logon::isFinishing);
        return logon;
    }

    /** The my-car tab's own view (the use-car tab has views of the same ids). */
    private static View myCar(MainActivity main) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, and position
        // 2 is the my-car tab. The page is looked up by that tag because the use-car tab reuses
        // the same view ids.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
    }

    /** Opens the my-car tab and waits for its list to hold rows (the header and footer count). */
    private static ListView listCars(MainActivity main, int rows) {
        main.findViewById(R.id.tab_my_car).performClick();
        // The list view exists only once the tab's fragment has its view, so the wait checks both.
        TestSupport.waitFor(() -> myCar(main).findViewById(R.id.listview_my_car) != null
                && ((ListView) myCar(main).findViewById(R.id.listview_my_car)).getAdapter().getCount() >= rows);
        return (ListView) myCar(main).findViewById(R.id.listview_my_car);
    }

    /** Taps the car at the list position (the list's header is position 0) and waits for its page. */
    private static void openCar(MainActivity main, int position) {
        // Waiting for position + 2 rows means the row exists with the footer after it; for
        // position 5 that is seven rows. The presence of order_pending then marks the car page.
        listCars(main, position + 2).performItemClick(null, position, position);
        TestSupport.waitFor(() -> myCar(main).findViewById(R.id.order_pending) != null);
    }

    /** Back to all cars, the list pulled again from the server, the car opened from it. */
    private static void reopenCar(MainActivity main, int position) {
        // A second of main-looper time lets the earlier screen's saves finish before going back to
        // all cars.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.title_all).performClick();
        pull((ListView) myCar(main).findViewById(R.id.listview_my_car));
        // Two more seconds give the pull's reload time to finish before the car is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        openCar(main, position);
    }

    /** Taps the open car's rentable days and waits for its calendar. */
    private static ActivityMyCarUnavailableTime openDays(MainActivity main) {
        myCar(main).findViewById(R.id.bar_time).performClick();
        ActivityMyCarUnavailableTime days = TestSupport.next(main, ActivityMyCarUnavailableTime.class);
        // bar_content becomes visible once the days have loaded.
        TestSupport.waitFor(() -> days.findViewById(R.id.bar_content).getVisibility() == View.VISIBLE);
        return days;
    }

    /** The car the my-car screens show, as the app holds it once the server has taken a change. */
    private static Gson_MyCar shownCar() {
        return ((Item_MyCar) TestSupport.model().getOrNewItem(IItem.ItemType.ITEM_MYCAR)).getMyCar();
    }

    private static TextView badge(View car, int order) {
        // The order view's tag holds its count badge, which is a TextView.
        return (TextView) car.findViewById(order).getTag();
    }

    /** The order list of the manager's tab (0 pending, 1 ongoing, 2 to comment, 3 done, 4 cancelled). */
    private static ListView orderList(ActivityOrderMgr orders, int tab) {
        // Idles first so the pager has built the tab's fragment and its view.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) orders.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.xlistview);
    }

    /** Picks the brand at one row of the brand list, then the model at a row of its models. */
    private static void pickModel(ActivityMyCarBasic basic, int brandRow, int modelRow) {
        Item_CarModelConfig config = (Item_CarModelConfig) TestSupport.model().getOrNewItem(IItem.ItemType.ITEM_CARMODELCONFIG);
        // Waits until all six brands are loaded, so the brand screen opens on a full list.
        TestSupport.waitFor(() -> config.getCarModels().brandSize() == 6);
        basic.findViewById(R.id.bar_mycar_model).performClick();
        ActivityCarBrand brand = TestSupport.next(basic, ActivityCarBrand.class);
        ListView brands = (ListView) brand.findViewById(R.id.view_listview);
        // The brand row's own view is passed to the listener. A second later the model list is
        // shown.
        brands.performItemClick(brands.getAdapter().getView(brandRow, null, brands), brandRow, brandRow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ListView) brand.findViewById(R.id.model_listview)).performItemClick(null, modelRow, modelRow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Picking a model finishes the brand screen with a result, which is handed back to the
        // basic screen by hand.
        assertTrue(brand.isFinishing());
        shadowOf(basic).receiveResult(shadowOf(basic).getNextStartedActivityForResult().intent,
                shadowOf(brand).getResultCode(), shadowOf(brand).getResultIntent());
    }

    /** Taps the bar, then the item in the choice dialog it opens. */
    private static void choose(Activity screen, int bar, int item) {
        screen.findViewById(bar).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** Taps the photo, picks "from gallery" and answers with a picture file the test makes. */
    private static void upload(Activity screen, View photo) {
        photo.performClick();
        // Item 1 of the photo dialog is the gallery choice, which starts an activity for a result.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        try {
            // Writes a temp file with a few fixed bytes. Its path is the single row
            // TestSupport.Rows answers with, so the app reads this file when it resolves the
            // returned URI.
            File file = File.createTempFile("photo", ".png");
            Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
            TestSupport.Rows.rows = new Object[][] {{file.getPath()}};
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // The returned URI is image id 1 under the external media content URI.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    /** Pulls the list down past its refresh height and lets go. */
    private static void pull(ListView list) {
        // Down at y 0, moves to 100 and then 300, and up at 300, all at x 10 and 10 ms apart: a
        // 300-pixel pull.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    /** Drags the range bar's thumb from one step to another (steps count from 1 to 14). */
    private static void drag(RangeSeekBar<?> bar, int from, int to) {
        // Half the bar's height is taken as the padding at each end, and 13 gaps divide the rest
        // into 14 steps. For a 480 by 40 bar, pad is 20 and a step is 440/13 ≈ 33.8, so step 14
        // sits at x 460 and step 10 near 324.6.
        float pad = bar.getHeight() / 2f;
        float unit = (bar.getWidth() - 2 * pad) / 13f;
        // Down, move and up all happen at the bar's vertical middle.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad + unit * (from - 1), pad, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, pad + unit * (to - 1), pad, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, pad + unit * (to - 1), pad, 0));
    }

    /** As TestSupport.next, but hands back the controller, so the test can close the screen. */
    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        // A one-slot array is used because the lambda cannot assign a local variable. Each poll
        // takes the next started intent until one appears.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // The first activity started must be the expected one.
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

}
