/*
 * Walks the older MainActivity screens against a stub server. Each test resets the server and the
 * push singleton, reaches the more tab the way a push notification opens it, and then drives
 * logon, registration, password reset, balance and cash-out, coupons, feedback, sharing, help
 * pages, version check or comments. The logon helper puts a user in place without the logon
 * screen, and the sharing and push classes keep their requests in static lists (SEND_REQUESTS,
 * SHARE_REQUESTS, ALIASES) that last and lastAlias read back. Rows in lists are built through the
 * adapter's getView past the header rows, so tests read them without scrolling or laying out.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_CommentPendingList;
import com.bravario.car.push.JPusher;
import com.bravario.car.ui.ActivityBalance;
import com.bravario.car.ui.ActivityBalanceCash;
import com.bravario.car.ui.ActivityBalanceHistory;
import com.bravario.car.ui.ActivityCommentFromOwner;
import com.bravario.car.ui.ActivityCommentFromRenter;
import com.bravario.car.ui.ActivityCommentToOthers;
import com.bravario.car.ui.ActivityCoupon;
import com.bravario.car.ui.ActivityFeedback;
import com.bravario.car.ui.ActivityForgotPassword;
import com.bravario.car.ui.ActivityFriend;
import com.bravario.car.ui.ActivityLogon;
import com.bravario.car.ui.ActivityMyCarOrderDetail;
import com.bravario.car.ui.ActivityRenterComments;
import com.bravario.car.ui.ActivityRegister;
import com.bravario.car.ui.ActivityWebView;
import com.bravario.car.ui.MainActivity;
import com.bravario.car.ui.main.ActivityLeadingPage;
import com.bravario.car.util.Utils;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import me.maxwin.view.XListView;

import stubserver.StubServer;

/**
 * The old generation's account jobs, from the more tab of MainActivity as the push path opens it:
 * logon, register, forgot password, balance, coupons, feedback, sharing, comments, help and version.
 */
@RunWith(RobolectricTestRunner.class)
public class OldAccountTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        // The push singleton is rebuilt after the fresh server so that it belongs to this test's
        // application and not to the previous one.
        freshProcessPusher();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void logonFromTheMoreTabShowsTheUserAndLogoffClearsIt() {
        MainActivity main = openMoreTab();
        // Logged off, the more tab shows the logon bar and hides the user status bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bar_logon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_status_bar).getVisibility());

        main.findViewById(R.id.view_logon).performClick();
        ActivityLogon logon = TestSupport.next(main, ActivityLogon.class);
        type(logon, R.id.edit_phone_number, TestSupport.RENTER);
        type(logon, R.id.edit_password, "12345");
        // A five-character password is refused by the screen itself; the toast is asserted right
        // away with no wait.
        logon.findViewById(R.id.view_logon).performClick();
        assertEquals(logon.getString(R.string.error_msg_password), ShadowToast.getTextOfLatestToast());

        type(logon, R.id.edit_password, "654321");
        logon.findViewById(R.id.view_logon).performClick();
        // A well-formed but wrong password goes to the server, whose error text comes back as a
        // toast while the logon screen stays open.
        TestSupport.waitFor(() -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(logon.isFinishing());

        type(logon, R.id.edit_password, "123456");
        logon.findViewById(R.id.view_logon).performClick();
        // The seed password is 123456; success finishes the logon screen, and the more tab shows
        // the renter's verified status, a 500.00 balance and, once loaded, two available coupons.
        TestSupport.waitFor(logon::isFinishing);
        assertEquals(View.GONE, main.findViewById(R.id.bar_logon).getVisibility());
        assertEquals("Account: " + TestSupport.RENTER, text(main, R.id.view_user));
        assertEquals(main.getString(R.string.verify_status_renter_verified), text(main, R.id.view_renter_status));
        assertEquals("500.00", text(main, R.id.view_balance_summary));
        TestSupport.waitFor(() -> "2 available".equals(text(main, R.id.view_coupon_summary)));
        // Logging on sets the push alias to the user's phone.
        assertEquals(TestSupport.RENTER, lastAlias());

        main.findViewById(R.id.view_logout).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.bar_logon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.view_status_bar).getVisibility());
        assertFalse(user().isLoggedOn());
        // Logging off must end with an empty alias as the last one set; the wait allows for it
        // arriving after the bar changes.
        TestSupport.waitFor(() -> "".equals(lastAlias()));
    }

    @Test
    public void registerFromTheLogonScreenWithTheCodeSentToThePhone() {
        MainActivity main = openMoreTab();
        main.findViewById(R.id.view_logon).performClick();
        ActivityLogon logon = TestSupport.next(main, ActivityLogon.class);
        // This phone is typed on the logon screen and carried into the register screen by the
        // register button.
        String phone = "13800000009";
        type(logon, R.id.edit_phone_number, phone);
        logon.findViewById(R.id.view_register).performClick();
        ActivityRegister register = TestSupport.next(logon, ActivityRegister.class);
        assertEquals(phone, text(register, R.id.edit_phone_number));

        // The agreement box starts checked: the first click unchecks it so next step is refused,
        // and the second checks it again so next step proceeds.
        register.findViewById(R.id.bar_checkbox_agreement).performClick();
        register.findViewById(R.id.view_next_step).performClick();
        assertEquals(register.getString(R.string.msg_register_agreement), ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.bar_checkbox_agreement).performClick();
        register.findViewById(R.id.view_next_step).performClick();
        TestSupport.waitFor(() -> register.findViewById(R.id.frame_step_input_code).getVisibility() == View.VISIBLE);
        assertEquals(phone, text(register, R.id.text_sent_phone));

        register.findViewById(R.id.view_code_next_step).performClick();
        assertEquals(register.getString(R.string.edit_hint_code), ShadowToast.getTextOfLatestToast());
        // The stub server reports the code it sent; the wrong code is whichever of 000000 or
        // 111111 differs from it, so the refusal cannot be by chance.
        String code = StubServer.veriCode(phone);
        type(register, R.id.edit_code, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.view_code_next_step).performClick();
        TestSupport.waitFor(() -> register.getString(R.string.msg_vericode_auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.edit_code, code);
        register.findViewById(R.id.view_code_next_step).performClick();
        TestSupport.waitFor(() -> register.findViewById(R.id.frame_step_set_password).getVisibility() == View.VISIBLE);

        // Mismatched passwords are refused on the screen, with no wait; matching ones are
        // submitted.
        type(register, R.id.edit_new_password, "secret9");
        type(register, R.id.edit_confirm_password, "secret8");
        register.findViewById(R.id.view_submit_password).performClick();
        assertEquals(register.getString(R.string.msg_mismatch_password), ShadowToast.getTextOfLatestToast());
        type(register, R.id.edit_confirm_password, "secret9");
        register.findViewById(R.id.view_submit_password).performClick();
        // Success finishes both the register and the logon screens and leaves the new user logged
        // on but not yet verified as a renter.
        TestSupport.waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.msg_logon_success), ShadowToast.getTextOfLatestToast());
        assertTrue(logon.isFinishing());
        assertEquals("Account: " + phone, text(main, R.id.view_user));
        assertEquals(main.getString(R.string.verify_status_renter_not_verified), text(main, R.id.view_renter_status));
    }

    @Test
    public void forgotPasswordSetsANewOneTheLogonTakes() {
        MainActivity main = openMoreTab();
        main.findViewById(R.id.view_logon).performClick();
        ActivityLogon logon = TestSupport.next(main, ActivityLogon.class);
        // With no phone typed, logon is refused with the phone error toast.
        logon.findViewById(R.id.view_logon).performClick();
        assertEquals(logon.getString(R.string.error_msg_phone), ShadowToast.getTextOfLatestToast());
        type(logon, R.id.edit_phone_number, TestSupport.OWNER);
        logon.findViewById(R.id.view_forgot_password).performClick();
        ActivityForgotPassword forgot = TestSupport.next(logon, ActivityForgotPassword.class);
        assertEquals(TestSupport.OWNER, text(forgot, R.id.edit_phone_number));
        assertEquals(View.GONE, forgot.findViewById(R.id.frame_step_set_password).getVisibility());

        forgot.findViewById(R.id.view_get_code).performClick();
        // The get-code button turns disabled once a code has been requested, which the wait uses
        // as the sign before the stub server's code is typed.
        TestSupport.waitFor(() -> !forgot.findViewById(R.id.view_get_code).isEnabled());
        type(forgot, R.id.edit_code, StubServer.veriCode(TestSupport.OWNER));
        forgot.findViewById(R.id.view_next_step).performClick();
        TestSupport.waitFor(() -> forgot.findViewById(R.id.frame_step_set_password).getVisibility() == View.VISIBLE);
        // A three-character password is refused with the same error text as on the logon screen.
        type(forgot, R.id.edit_new_password, "abc");
        forgot.findViewById(R.id.view_submit_password).performClick();
        assertEquals(forgot.getString(R.string.error_msg_password), ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.edit_new_password, "newpass1");
        type(forgot, R.id.edit_confirm_password, "newpass1");
        forgot.findViewById(R.id.view_submit_password).performClick();
        TestSupport.waitFor(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.msg_reset_password_success), ShadowToast.getTextOfLatestToast());

        // The old seed password now fails and the new one logs on, showing the reset reached the
        // server.
        type(logon, R.id.edit_password, "123456");
        logon.findViewById(R.id.view_logon).performClick();
        TestSupport.waitFor(() -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()));
        type(logon, R.id.edit_password, "newpass1");
        logon.findViewById(R.id.view_logon).performClick();
        TestSupport.waitFor(logon::isFinishing);
        assertEquals("Account: " + TestSupport.OWNER, text(main, R.id.view_user));
    }

    @Test
    public void balanceHistoryAndACashOutAsTheServerKeepsThem() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.RENTER);
        main.findViewById(R.id.group_account).performClick();
        ActivityBalance balance = TestSupport.next(main, ActivityBalance.class);
        // bar_scroll shows once the balance has loaded.
        TestSupport.waitFor(() -> balance.findViewById(R.id.bar_scroll).getVisibility() == View.VISIBLE);
        assertEquals("500.00", text(balance, R.id.text_balance_total));
        assertEquals("Available: ¥500.00", text(balance, R.id.text_balance_available));
        assertEquals("Frozen: ¥0.00", text(balance, R.id.text_balance_freezed));
        // The seed renter has a 500.00 balance, nothing frozen and one earlier cash-out of 200,
        // which the cash label embeds.
        assertEquals("提现（累计提现200元）", text(balance, R.id.text_cash));

        balance.findViewById(R.id.text_history).performClick();
        ActivityBalanceHistory history = TestSupport.next(balance, ActivityBalanceHistory.class);
        XListView list = (XListView) history.findViewById(R.id.listview);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3); // header, one cash-out, footer
        // row skips the header, so row 0 is the single cash-out of 200.00.
        assertEquals("提现金额：200.00元", text(row(list, 0), R.id.balance_payment));
        assertEquals("已转账", text(row(list, 0), R.id.balance_status));

        balance.findViewById(R.id.text_cash).performClick();
        ActivityBalanceCash cash = TestSupport.next(balance, ActivityBalanceCash.class);
        assertEquals("Li Ming", text(cash, R.id.text_name_summary));
        // The bank card comes filled from the account and cannot be edited.
        assertEquals("6222000011112222", text(cash, R.id.edit_bank));
        assertFalse(cash.findViewById(R.id.edit_bank).isEnabled());
        assertEquals("Sample Bank", text(cash, R.id.text_bank_name_summary));
        assertEquals("Withdrawals so far: 1", text(cash, R.id.text_cashed_times));
        // 600 exceeds the 500 available and is refused; 250 is refused for not being a multiple of
        // 100; 300 passes both checks.
        type(cash, R.id.edit_how_much, "600");
        cash.findViewById(R.id.view_next).performClick();
        assertEquals(cash.getString(R.string.msg_howmuch_over_inputted), ShadowToast.getTextOfLatestToast());
        type(cash, R.id.edit_how_much, "250");
        cash.findViewById(R.id.view_next).performClick();
        assertEquals("对不起，只能取现100整数倍，请重新输入！", ShadowToast.getTextOfLatestToast());
        type(cash, R.id.edit_how_much, "300");
        cash.findViewById(R.id.view_next).performClick();
        // An accepted cash-out opens the history screen, with the 300.00 entry as row 0 and four
        // adapter entries counting header and footer.
        ActivityBalanceHistory after = TestSupport.next(cash, ActivityBalanceHistory.class);
        XListView newest = (XListView) after.findViewById(R.id.listview);
        TestSupport.waitFor(() -> newest.getAdapter().getCount() == 4);
        assertEquals("提现金额：300.00元", text(row(newest, 0), R.id.balance_payment));
        assertEquals("待转账", text(row(newest, 0), R.id.balance_status));
        // With 300 frozen, the total stays 500.00, available drops to 200.00, frozen rises to
        // 300.00, the withdrawal count goes from 1 to 2 and the figure in the cash label goes from
        // 200 to 500.
        TestSupport.waitFor(() -> "Withdrawals so far: 2".equals(text(cash, R.id.text_cashed_times)));
        assertEquals("200.00", text(cash, R.id.text_cash_available_summary));
        assertEquals("500.00", text(balance, R.id.text_balance_total));
        assertEquals("Frozen: ¥300.00", text(balance, R.id.text_balance_freezed));
        assertEquals("提现（累计提现500元）", text(balance, R.id.text_cash));
    }

    @Test
    public void aBalanceUnderAHundredCannotBeCashedOut() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.NEWCOMER);
        main.findViewById(R.id.group_account).performClick();
        ActivityBalance balance = TestSupport.next(main, ActivityBalance.class);
        TestSupport.waitFor(() -> balance.findViewById(R.id.bar_scroll).getVisibility() == View.VISIBLE);
        balance.findViewById(R.id.text_cash).performClick();
        // The newcomer's balance is under 100, so tapping cash shows a toast and starts no
        // activity.
        assertEquals(balance.getString(R.string.msg_balance_cash_unenough_100), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(balance).getNextStartedActivity());
    }

    @Test
    public void couponsListedAndOneAddedByItsCode() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.RENTER);
        // The coupon summary loads after logon, so it is awaited before the list screen is opened.
        TestSupport.waitFor(() -> "2 available".equals(text(main, R.id.view_coupon_summary)));
        main.findViewById(R.id.view_coupon_bar).performClick();
        ActivityCoupon coupons = TestSupport.next(main, ActivityCoupon.class);
        XListView list = (XListView) coupons.findViewById(R.id.listview_coupon);
        TestSupport.waitFor(() -> coupons.findViewById(R.id.bar_content).getVisibility() == View.VISIBLE);
        // The adapter holds a header and a footer besides the coupons, hence the minus 2: 6
        // entries mean 4 coupons.
        assertEquals(4, list.getAdapter().getCount() - 2);
        assertEquals("¥20 off", text(row(list, 0), R.id.coupon_title));
        assertEquals("Available", text(row(list, 0), R.id.coupon_status));
        assertEquals("Expired", text(row(list, 2), R.id.coupon_status));
        assertEquals("In use", text(row(list, 3), R.id.coupon_status));

        // Adding with the field empty is refused with a prompt toast.
        coupons.findViewById(R.id.view_add).performClick();
        assertEquals(coupons.getString(R.string.coupon_input_coupon), ShadowToast.getTextOfLatestToast());
        // The spaces around the code are typed on purpose; the code is still accepted.
        type(coupons, R.id.edit_coupon_input, " WELCOME30 ");
        coupons.findViewById(R.id.view_add).performClick();
        // The new coupon joins at the top, making 5, and the more tab's summary goes from 2 to 3
        // available.
        TestSupport.waitFor(() -> list.getAdapter().getCount() - 2 == 5);
        assertEquals("¥30 off", text(row(list, 0), R.id.coupon_title));
        assertEquals("Available", text(row(list, 0), R.id.coupon_status));
        assertEquals("3 available", text(main, R.id.view_coupon_summary));

        // A second screen loads the list again from the server, and the fifth coupon is still
        // there.
        coupons.finish();
        main.findViewById(R.id.view_coupon_bar).performClick();
        ActivityCoupon again = TestSupport.next(main, ActivityCoupon.class);
        XListView kept = (XListView) again.findViewById(R.id.listview_coupon);
        TestSupport.waitFor(() -> again.findViewById(R.id.bar_content).getVisibility() == View.VISIBLE);
        assertEquals(5, kept.getAdapter().getCount() - 2);
    }

    @Test
    public void aMadeUpCouponCodeIsRefused() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.RENTER);
        main.findViewById(R.id.view_coupon_bar).performClick();
        ActivityCoupon coupons = TestSupport.next(main, ActivityCoupon.class);
        XListView list = (XListView) coupons.findViewById(R.id.listview_coupon);
        TestSupport.waitFor(() -> coupons.findViewById(R.id.bar_content).getVisibility() == View.VISIBLE);
        // A code the stub server does not know is refused with a toast and the list stays at 4
        // with the same first row.
        type(coupons, R.id.edit_coupon_input, "SPRING88");
        coupons.findViewById(R.id.view_add).performClick();
        TestSupport.waitFor(() -> coupons.getString(R.string.coupon_invalid_coupon).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, list.getAdapter().getCount() - 2);
        assertEquals("¥20 off", text(row(list, 0), R.id.coupon_title));
    }

    @Test
    public void feedbackSentAndAShortOneRefused() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.RENTER);
        main.findViewById(R.id.view_feedback_bar).performClick();
        ActivityFeedback feedback = TestSupport.next(main, ActivityFeedback.class);
        // With its padding the text is still too short: it is refused and the screen stays open.
        type(feedback, R.id.edit_feedback, "   Too short    ");
        feedback.findViewById(R.id.view_send).performClick();
        assertEquals(feedback.getString(R.string.msg_feedback_not_enough), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.edit_feedback, "The map could show the stores' opening hours.");
        feedback.findViewById(R.id.view_send).performClick();
        TestSupport.waitFor(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.msg_feedback_been_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithFriendsHandsTheReferralToWeChatWeiboAndQQ() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.RENTER);
        main.findViewById(R.id.view_friend_bar).performClick();
        ActivityFriend friend = TestSupport.next(main, ActivityFriend.class);
        // The referral link and the share text are both built from the renter's invite code.
        assertEquals("My invite code: INV100002", text(friend, R.id.text_friend_invite_code));
        String referral = "http://www.carshare.example/sharing.html?refer=INV100002";
        String content = friend.getString(R.string.share_content, "INV100002");

        // Each share button builds a request that last reads back from the recorded list and then
        // shows a toast, whose exact text is asserted as it stands.
        friend.findViewById(R.id.bar_wechat).performClick();
        SendMessageToWX.Req chat = (SendMessageToWX.Req) last(WXAPIFactory.SEND_REQUESTS);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals(referral, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
        assertEquals(content, chat.message.description);
        assertEquals("请确宝您已安装微信客户端！", ShadowToast.getTextOfLatestToast());
        // The second WeChat button sends the same page to the timeline scene instead of the
        // session.
        friend.findViewById(R.id.bar_pengyou).performClick();
        SendMessageToWX.Req moments = (SendMessageToWX.Req) last(WXAPIFactory.SEND_REQUESTS);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(referral, ((WXWebpageObject) moments.message.mediaObject).webpageUrl);

        friend.findViewById(R.id.bar_weibo).performClick();
        SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) last(WeiboShareSDK.SEND_REQUESTS);
        assertEquals("快乐出行", weibo.multiMessage.textObject.text);
        assertEquals("请确宝您已安装新浪微博客户端！", ShadowToast.getTextOfLatestToast());

        friend.findViewById(R.id.bar_qq).performClick();
        Bundle qq = last(Tencent.SHARE_REQUESTS);
        assertEquals(referral, qq.getString("targetUrl"));
        assertEquals(content, qq.getString("summary"));
        assertEquals("分享出错，请确宝您已安装QQ客户端！", ShadowToast.getTextOfLatestToast());

        // SMS sharing starts an sms: intent whose body is the share text, a space, then the
        // referral link.
        friend.findViewById(R.id.bar_sms).performClick();
        Intent sms = shadowOf(friend).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(content + " " + referral, sms.getStringExtra("sms_body"));
    }

    @Test
    public void helpPagesAndWhatsNewOpenInTheWebView() {
        MainActivity main = openMoreTab();
        // Dialog item which opens pages[which] under titles[which]; item 1, for instance, loads
        // ownerHelp.html with the second title of items_help_for.
        String[] pages = {"renterHelp.html", "ownerHelp.html", "zuche-process.html"};
        String[] titles = main.getResources().getStringArray(R.array.items_help_for);
        for (int which = 0; which < pages.length; which++) {
            main.findViewById(R.id.view_help_bar).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog is opened again on each round because picking an item closes it and
            // starts a new ActivityWebView.
            dialog.getListView().performItemClick(null, which, which);
            ActivityWebView web = TestSupport.next(main, ActivityWebView.class);
            assertEquals(titles[which], text(web, R.id.title_text));
            assertEquals("http://www.rental-app.example/app/" + pages[which], loadedUrl(web));
        }
        main.findViewById(R.id.view_whatsnew_bar).performClick();
        ActivityWebView news = TestSupport.next(main, ActivityWebView.class);
        assertEquals(main.getString(R.string.bar_whatsnew_title), text(news, R.id.title_text));
        assertEquals("http://www.rental-app.example/app/new-function.html", loadedUrl(news));
    }

    @Test
    public void versionCheckTellsTheNewestVersionAndOffersItsDownload() {
        // Set before the more tab opens, so the check the tab runs without a click already sees a
        // newer version and shows the badge.
        StubServer.setLatestVersion(2);
        MainActivity main = openMoreTab();
        // 1.0 is the installed version name shown in the summary.
        assertEquals("1.0", text(main, R.id.view_ota_summary));
        TestSupport.waitFor(() -> main.findViewById(R.id.view_ota_badge).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.view_ota_bar).performClick();
        // The progress dialog is the latest dialog while the check runs; the offer dialog replaces
        // it when the answer arrives.
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_ota_upgradable_summary, "1.1", "A newer version is ready."),
                shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the download intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.carrental.example/download/bravario-2.apk", download.getDataString());

        // With the server back at version 1, a click reports the app as already up to date.
        StubServer.setLatestVersion(1);
        main.findViewById(R.id.view_ota_bar).performClick();
        TestSupport.waitFor(() -> main.getString(R.string.msg_ota_already_latest).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loggedOffTheAccountEntriesOpenTheLogonScreenFirst() {
        MainActivity main = openMoreTab();
        // Each entry tapped while logged off starts ActivityLogon, and its logon_for_what_key
        // names the screen to open afterwards, paired with asked by index.
        int[] bars = {R.id.group_account, R.id.view_coupon_bar, R.id.view_favorite_bar, R.id.view_comment_bar,
            R.id.view_friend_bar, R.id.view_feedback_bar};
        String[] asked = {"activitybalance", "activitycoupon", "activityfavorite", "activitycomment",
            "activityfriend", "activityfeedback"};
        for (int i = 0; i < bars.length; i++) {
            main.findViewById(bars[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityLogon.class.getName(), started.getComponent().getClassName());
            assertEquals(asked[i], started.getBundleExtra("bundle_extra_activity").getString("logon_for_what_key"));
        }
    }

    @Test
    public void customerServiceIsCalledAtTheConfiguredNumber() {
        MainActivity main = openMoreTab();
        Item_GlobalConfig config = (Item_GlobalConfig) TestSupport.model().getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
        // The dialog uses the number from the global config, so the config from the server, marked
        // by server_version 2, must be loaded first.
        TestSupport.waitFor(() -> config.mGson_GlobalConfig.server_version == 2);
        main.findViewById(R.id.view_rent_custom_service).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_custom_service) + "\n4000000000", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's posted work so the call intent has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void anOwnersPendingCommentOnceSentIsNoLongerPendingAndTheRenterReadsIt() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.OWNER);
        // Entry 0 of the comments dialog opens the comments the owner still has to write.
        ActivityCommentToOthers toOthers = openComments(main, 0, ActivityCommentToOthers.class);
        XListView toOwners = pendingList(toOthers, 0);
        XListView toRenters = pendingList(toOthers, 1);
        // The owner has two pending comments to renters and none to owners; each list also holds a
        // header and a footer.
        TestSupport.waitFor(() -> toRenters.getAdapter().getCount() - 2 == 2);
        assertEquals(0, toOwners.getAdapter().getCount() - 2);
        toOthers.findViewById(R.id.tab_to_renter).performClick();
        assertEquals(1, ((ViewPager) toOthers.findViewById(R.id.pager)).getCurrentItem());
        View first = row(toRenters, 0);
        assertEquals("粤B34567", text(first, R.id.text_carno));
        // Adapter item 1 is the first entry past the header, the same one row 0 shows.
        Gson_CommentPendingList.Gson_CommentPending pending =
                (Gson_CommentPendingList.Gson_CommentPending) toRenters.getAdapter().getItem(1);

        // Clicking it opens the order detail with that order number and an order_index of 6.
        toRenters.performItemClick(first, 1, 1);
        Intent detail = shadowOf(toOthers).getNextStartedActivity();
        assertEquals(ActivityMyCarOrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(pending.order_no, detail.getBundleExtra("bundle_extra_activity").getString("order_no"));
        assertEquals(6, detail.getBundleExtra("bundle_extra_activity").getInt("order_index"));

        // The order screen opens at its comment form, which sends the comment.
        ActivityMyCarOrderDetail screen = Robolectric.buildActivity(ActivityMyCarOrderDetail.class, detail).setup().get();
        // The detail intent captured above is used to build the screen directly; its comment form
        // is in bar_step7.
        TestSupport.waitFor(() -> screen.findViewById(R.id.bar_scroll).getVisibility() == View.VISIBLE);
        View form = screen.findViewById(R.id.bar_step7);
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.edit_comment)).setText("Brought it back clean and full.");
        form.findViewById(R.id.comment_submit_button).performClick();
        // bar_step8 becomes selected once the comment has been accepted.
        TestSupport.waitFor(() -> screen.findViewById(R.id.bar_step8).isSelected());

        // As the order screen's summary bar opens it.
        ActivityRenterComments onRenter = Robolectric.buildActivity(ActivityRenterComments.class).setup().get();
        XListView renterList = (XListView) onRenter.findViewById(R.id.listview);
        // The renter now has one comment, the one just written.
        TestSupport.waitFor(() -> renterList.getAdapter().getCount() - 2 == 1);
        assertEquals("Brought it back clean and full.", text(row(renterList, 0), R.id.text_content));
        assertTrue(text(row(renterList, 0), R.id.text_time).startsWith("W女士 "));
        assertEquals("Chen Jie", text(onRenter, R.id.order_renter_name));

        // Reopened, the owner's pending list has one entry left, and it is not the order just
        // commented on.
        toOthers.finish();
        ActivityCommentToOthers after = openComments(main, 0, ActivityCommentToOthers.class);
        XListView stillPending = pendingList(after, 1);
        TestSupport.waitFor(() -> stillPending.getAdapter().getCount() - 2 == 1);
        assertFalse(pending.order_no.equals(
                ((Gson_CommentPendingList.Gson_CommentPending) stillPending.getAdapter().getItem(1)).order_no));

        main.findViewById(R.id.view_logout).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.bar_logon).getVisibility() == View.VISIBLE);
        // This user receives the comment; entry 2 of the dialog opens the comments owners left for
        // that user.
        logon(main, "13800000004");
        ActivityCommentFromOwner fromOwners = openComments(main, 2, ActivityCommentFromOwner.class);
        XListView list = (XListView) fromOwners.findViewById(R.id.listview);
        TestSupport.waitFor(() -> fromOwners.findViewById(R.id.bar_content).getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals("Brought it back clean and full.", text(row(list, 0), R.id.text_content));
        assertEquals("(4.0)", text(row(list, 0), R.id.text_value));
        // With one comment rated 4, the summary rating is 4, the count reads one person and
        // text_percent reads 100.
        assertEquals("100", text(fromOwners, R.id.text_percent));
        assertEquals("1 people commented", text(fromOwners, R.id.text_how_many));
        assertEquals(4f, ((RatingBar) fromOwners.findViewById(R.id.bar_summary).findViewById(R.id.ratingbarId)).getRating(), 0);
    }

    @Test
    public void renterCommentsOnTheOwnersCarsOnAPageEach() {
        MainActivity main = openMoreTab();
        logon(main, TestSupport.OWNER);
        ActivityCommentFromRenter fromRenters = openComments(main, 1, ActivityCommentFromRenter.class);
        ViewPager pager = (ViewPager) fromRenters.findViewById(R.id.pager);
        // The first page of the owner's cars, newest first.
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 5);
        // Page 4 is the last of five, and the ViewPager keeps only nearby pages as children, so
        // the page is found by its car number and not by index.
        pager.setCurrentItem(4);
        TestSupport.waitFor(() -> historyPage(pager, "粤B34567") != null
                && historyPage(pager, "粤B34567").findViewById(R.id.bar_content).getVisibility() == View.VISIBLE);
        View page = historyPage(pager, "粤B34567");
        XListView list = (XListView) page.findViewById(R.id.xlistview);
        // Two comments on this car, one of them rated 4.0, with 4.5 on the total bar and 5 on the
        // owner bar.
        assertEquals(2, list.getAdapter().getCount() - 2);
        assertEquals("Easy airport pick-up.", text(row(list, 1), R.id.text_content));
        assertEquals("(4.0)", text(row(list, 1), R.id.text_value));
        assertEquals("2 people commented", text(page, R.id.text_how_many));
        assertEquals("100", text(page, R.id.text_percent));
        assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.ratingbarIdTotal)).getRating(), 0);
        assertEquals(5f, ((RatingBar) page.findViewById(R.id.ratingbarIdOwner)).getRating(), 0);
    }

    // ---- helpers ----

    /**
     * Opens MainActivity as a push notification does for a user who is logged off, past the
     * leading pages, and turns to its more tab.
     */
    private static MainActivity openMoreTab() {
        Context app = RuntimeEnvironment.getApplication();
        // Called for its effect of starting the model before any screen is built.
        TestSupport.model();
        // The leading pages are run through once, so MainActivity later opens past them.
        Robolectric.buildActivity(ActivityLeadingPage.class).setup();
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        push.putExtra(JPushInterface.EXTRA_MESSAGE, "Welcome back");
        // The receiver turns this custom message into notification 413, and that notification's
        // content intent is the one used to build MainActivity.
        app.sendBroadcast(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(413) != null);
        Notification notification = shadowOf(nm).getNotification(413);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        // The more tab's content counts as ready once view_ota_bar exists.
        TestSupport.waitFor(() -> main.findViewById(R.id.view_ota_bar) != null);
        return main;
    }

    /** Logs the user on as ActivityLogon does, and waits for the more tab to show him. */
    private static void logon(MainActivity main, String phone) {
        // Calls the user item directly with the MD5 of the seed password 123456, skipping the
        // logon screen; the status bar shows once the more tab has the user.
        user().logon(phone, Utils.MD5.MD5String("123456"));
        TestSupport.waitFor(() -> main.findViewById(R.id.view_status_bar).getVisibility() == View.VISIBLE);
    }

    /** Opens entry which of the more tab's comments dialog. */
    private static <T extends android.app.Activity> T openComments(MainActivity main, int which, Class<T> screen) {
        main.findViewById(R.id.view_comment_bar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        return TestSupport.next(main, screen);
    }

    /** The list of the pending-comment tab which (0 to owners, offering to find a car; 1 to renters). */
    private static XListView pendingList(ActivityCommentToOthers screen, int which) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Both tabs are children only once the pager has built them, so they are awaited first.
        TestSupport.waitFor(() -> pager.getChildCount() == 2);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View tab = pager.getChildAt(i);
            // The tab showing view_find_car is the one to owners: the comparison returns it for
            // which 0 and the other tab for which 1.
            if ((tab.findViewById(R.id.view_find_car).getVisibility() == View.VISIBLE) == (which == 0)) {
                return (XListView) tab.findViewById(R.id.xlistview);
            }
        }
        throw new AssertionError("no tab " + which);
    }

    /** The page of ActivityCommentFromRenter that shows the comments on carNo, or null. */
    private static View historyPage(ViewPager pager, String carNo) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (carNo.equals(text(pager.getChildAt(i), R.id.which_car))) {
                return pager.getChildAt(i);
            }
        }
        // null while the page is not among the pager's children, which the caller's wait allows
        // for.
        return null;
    }

    private static String loadedUrl(ActivityWebView web) {
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static <T> T last(List<T> list) {
        // An empty list makes the index -1 and get throws, so a missing request fails the test.
        return list.get(list.size() - 1);
    }

    private static Item_User user() {
        return (Item_User) TestSupport.model().getOrNewItem(IItem.ItemType.ITEM_USER);
    }

    /** The alias the push service was last given. */
    private static String lastAlias() {
        // null when no alias has been set at all, otherwise the newest entry.
        return JPushInterface.ALIASES.isEmpty() ? null : JPushInterface.ALIASES.get(JPushInterface.ALIASES.size() - 1);
    }

    private static void type(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i of a list, past its header rows. */
    private static View row(ListView list, int i) {
        // Adding the header count turns row 0 into adapter position 1 when the list has one
        // header.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** JPusher is a process-wide singleton: each test's application makes its own, as in OldGenerationTest. */
    private static void freshProcessPusher() throws Exception {
        // Reads the private static sInstance by reflection, checks that one exists, clears it and
        // makes a new one with this test's application, so push state from an earlier test does
        // not carry over.
        Field instance = JPusher.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        assertNotNull(instance.get(null));
        instance.set(null, null);
        JPusher.getInstance(RuntimeEnvironment.getApplication());
    }
}
