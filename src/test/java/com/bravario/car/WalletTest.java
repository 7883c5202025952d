/*
 * Exercises the drawer's wallet screens against the StubServer's seed data. Each test starts from
 * drawer, which logs a seed user in and waits until the main screen shows that user. List sizes
 * are read through rows, which leaves out footers and gives -1 while the list is absent, so waits
 * compare exact counts. Coupon codes are added directly through the model's OtherAction with a
 * Recorder, and the list is reloaded by switching tabs. Paging is driven by laying the list out
 * and calling its scroll listener by hand.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.ui.car.ActivityCarDetail;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.personal.ActivityBalance;
import com.bravario.car.ui.personal.ActivityBalanceCash;
import com.bravario.car.ui.personal.ActivityBalanceHistory;
import com.bravario.car.ui.personal.ActivityUserCollect;
import com.bravario.car.ui.personal.ActivityUserDiscount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Balance with its history and cash-out, coupons by category, favourites: from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void cashOutLowersTheBalanceAndJoinsTheHistory() {
        ActivityMain main = drawer(TestSupport.RENTER);
        main.findViewById(R.id.lyt_personal_balance).performClick();
        ActivityBalance balance = TestSupport.next(main, ActivityBalance.class);
        // The pull-to-refresh layout shows once the balance has loaded.
        TestSupport.waitFor(() -> balance.findViewById(R.id.ptr_layout).getVisibility() == View.VISIBLE);
        assertEquals("500.00", text(balance, R.id.text_balance_total));

        balance.findViewById(R.id.lyt_history).performClick();
        ActivityBalanceHistory history = TestSupport.next(balance, ActivityBalanceHistory.class);
        // The seed history holds one entry.
        TestSupport.waitFor(() -> rows(history, R.id.listview) == 1);

        balance.findViewById(R.id.lyt_cash).performClick();
        ActivityBalanceCash cash = TestSupport.next(balance, ActivityBalanceCash.class);
        // 300 is a multiple of 100 and below the 500 balance, so the form accepts it.
        type(cash, R.id.edit_how_much, "300");
        cash.findViewById(R.id.view_next).performClick();
        // A valid cash-out opens the history, which then lists the new entry as a second row.
        ActivityBalanceHistory after = TestSupport.next(cash, ActivityBalanceHistory.class);
        TestSupport.waitFor(() -> rows(after, R.id.listview) == 2);
        // Available falls from 500.00 to 200.00 while the total stays 500.00, on the balance
        // screen still open.
        TestSupport.waitFor(() -> text(balance, R.id.text_balance_available).contains("200.00"));
        assertEquals("500.00", text(balance, R.id.text_balance_total));
    }

    @Test
    public void theCashOutFormRefusesWhatTheBalanceCannotPay() {
        ActivityMain main = drawer(TestSupport.NEWCOMER);
        main.findViewById(R.id.lyt_personal_balance).performClick();
        ActivityBalance empty = TestSupport.next(main, ActivityBalance.class);
        TestSupport.waitFor(() -> empty.findViewById(R.id.ptr_layout).getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.lyt_cash).performClick();
        // The newcomer's balance is below 100, so the cash button only shows a toast and starts
        // nothing.
        assertEquals(empty.getString(R.string.msg_balance_cash_unenough_100), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        TestSupport.login(TestSupport.RENTER);
        // Built without extras; it works for the renter just logged in.
        ActivityBalanceCash cash = Robolectric.buildActivity(ActivityBalanceCash.class).setup().get();
        // Pairs of input and expected toast: empty and "." give no amount, 600 exceeds the 500
        // balance, 50 is under the 100 minimum, and 250 is not a multiple of 100, its message
        // being literal text.
        String[][] refused = {{"", cash.getString(R.string.msg_input_howmuch)},
                {".", cash.getString(R.string.msg_input_howmuch)},
                {"600", cash.getString(R.string.msg_howmuch_over_inputted)},
                {"50", cash.getString(R.string.msg_howmuch_min100)},
                {"250", "对不起，只能取现100整数倍，请重新输入！"}};
        for (String[] amount : refused) {
            type(cash, R.id.edit_how_much, amount[0]);
            cash.findViewById(R.id.view_next).performClick();
            // Each click replaces the latest toast, so each refusal is checked right after its own
            // click.
            assertEquals(amount[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the five inputs started a screen.
        assertNull(shadowOf(cash).getNextStartedActivity());
    }

    @Test
    public void couponsByCategoryACodeAddedAndTheNextPageOnScrolling() {
        ActivityMain main = drawer(TestSupport.RENTER);
        main.findViewById(R.id.lyt_discount).performClick();
        ActivityUserDiscount coupons = TestSupport.next(main, ActivityUserDiscount.class);
        // The seed gives four coupons: two unused, one used, one expired.
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 4);
        coupons.findViewById(R.id.tv_unused).performClick();
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 2);
        coupons.findViewById(R.id.tv_used).performClick();
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 1);
        coupons.findViewById(R.id.tv_expired).performClick();
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 1);

        // Coupon calls go straight to the model; the recorder collects their outcomes by tag.
        OtherAction other = (OtherAction) TestSupport.model().getAction(AppModel.ActionType.OtherAction);
        UserAction user = (UserAction) TestSupport.model().getAction(AppModel.ActionType.UserAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        other.attach(recorder);
        other.addCoupon(user.getUser().getPhone(), user.getUser().getToken(), "NOSUCH", "unknown");
        // An unknown code fails.
        assertFalse(recorder.await("unknown"));
        other.addCoupon(user.getUser().getPhone(), user.getUser().getToken(), "WELCOME30", "first");
        other.addCoupon(user.getUser().getPhone(), user.getUser().getToken(), "WELCOME20", "second");
        // Both tags must succeed; await checks each in turn.
        assertTrue(recorder.await("first") && recorder.await("second"));
        // Switching to unused reloads it: the seed's two plus the two added.
        coupons.findViewById(R.id.tv_unused).performClick();
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 4);

        // Six coupons: the first page holds five, scrolling to the end brings the sixth.
        coupons.findViewById(R.id.tv_all).performClick();
        // The first page of all holds five of the six.
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 5);
        scrollToEnd((ListView) coupons.findViewById(R.id.lv_coupon_list));
        TestSupport.waitFor(() -> rows(coupons, R.id.lv_coupon_list) == 6);
    }

    @Test
    public void favouritesListTheMarkedCarsAndOpenTheirDetail() {
        ActivityMain main = drawer(TestSupport.RENTER);
        main.findViewById(R.id.lyt_collect).performClick();
        ActivityUserCollect collect = TestSupport.next(main, ActivityUserCollect.class);
        TestSupport.waitFor(() -> rows(collect, R.id.lv_user_collect) == 1);
        ListView list = (ListView) collect.findViewById(R.id.lv_user_collect);
        // Row 0 is built from the adapter, not from the list's children, so no layout is needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Volkswagen Lavida", ((TextView) row.findViewById(R.id.tv_car_name)).getText().toString());
        row.performClick();
        ActivityCarDetail detail = TestSupport.next(collect, ActivityCarDetail.class);
        // The car number reaches the detail screen as an extra.
        assertEquals("粤B12345", detail.getIntent().getStringExtra("car_no"));
    }

    /** The main screen with the seed user logged in, its drawer showing the user's rows. */
    private static ActivityMain drawer(String phone) {
        TestSupport.login(phone);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The user status row shows once the logged-in user is loaded.
        TestSupport.waitFor(() -> main.findViewById(R.id.lyt_user_status).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The rows a list shows, less its footer; -1 while the screen shows its loading view instead. */
    private static int rows(Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        // A list of five coupons plus a loading footer has a count of 6 and gives 5.
        return list == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Scrolls the list to its last row and lets it come to rest, as a user's fling does. */
    private static void scrollToEnd(ListView list) {
        // setSelection alone lays nothing out; measuring and laying out at 480×800 places the rows
        // so the last one is visible.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The registered scroll listener is called directly with the idle state, as at the end of
        // a fling.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
