/*
 * Drives the invitation screens against a stub server that each test resets, covering a renter
 * sending an invite code by SMS that a newcomer redeems, a cancelled SMS, and requests to members
 * that are accepted, refused or ignored. Every switch of user logs a seed user in and builds a new
 * ActivityMain through drawer, reaches the invitation screen with openInvitations, and picks one
 * of its two tab fragments by position. Results arrive asynchronously, so each check first polls a
 * view condition with TestSupport.waitFor. The counts asserted come from the seed data: the renter
 * starts with two invited friends, three invitations left and one pending request.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravario.car.model.AppModel;
import com.bravario.car.ui.invitation.ActivityPersoanalInvite;
import com.bravario.car.ui.invitation.ActivitySendInvite;
import com.bravario.car.ui.invitation.ActivitySendRequest;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.personal.ActivityMemberAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Invitations between users: a member invites by SMS, a newcomer asks member friends from his contacts. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Before
    public void setUp() {
        // Each test starts from the seed state, so the counts below can assume it and no test
        // depends on another's spent invitations or answered requests.
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void anInvitationSentBySmsIsTakenByAFriendAndJoinsTheList() {
        ActivityMain main = drawer(TestSupport.RENTER);
        ActivityPersoanalInvite invite = openInvitations(main);
        Fragment mine = myInvitations(invite);
        // The list loads asynchronously, so the seed count of 2 is awaited before the
        // remaining-invitations label, 3 plus the unit string, is read.
        TestSupport.waitFor(() -> rows(mine, R.id.list_invited_friends) == 2);
        assertEquals("3" + invite.getString(R.string.unit_wei), text(mine, R.id.tv_can_invite_num));

        // The invite button on the my-invitations tab starts ActivitySendInvite, which
        // TestSupport.next picks up from the invitation screen.
        mine.getView().findViewById(R.id.btn_invite).performClick();
        ActivitySendInvite send = TestSupport.next(invite, ActivitySendInvite.class);
        send.findViewById(R.id.lyt_SMS).performClick();
        // A one-slot array lets the lambda below store the captured intent, since a lambda can
        // only assign to array elements or fields and not to local variables.
        ShadowActivity.IntentForResult[] sms = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes one started intent per call, so polling skips
        // any earlier non-SENDTO intents until the SMS composer shows up.
        TestSupport.waitFor(() -> (sms[0] = shadowOf(send).getNextStartedActivityForResult()) != null
                && Intent.ACTION_SENDTO.equals(sms[0].intent.getAction()));
        // The code is taken from the SMS body as INV followed by digits; a body holding INV100002
        // yields exactly that, and find fails the test if the body has none.
        Matcher code = Pattern.compile("INV\\d+").matcher(sms[0].intent.getStringExtra("sms_body"));
        assertTrue(code.find());

        // The newcomer logs in and gets a freshly built main screen so its drawer shows that user
        // rather than the renter.
        TestSupport.login(TestSupport.NEWCOMER);
        ActivityMain newcomer = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The newcomer is not yet a member, so the drawer offers the become-member entry that
        // leads to ActivityMemberAuth, where the code is typed.
        TestSupport.waitFor(() -> newcomer.findViewById(R.id.txt_become_auth_member).getVisibility() == View.VISIBLE);
        newcomer.findViewById(R.id.txt_become_auth_member).performClick();
        ActivityMemberAuth auth = TestSupport.next(newcomer, ActivityMemberAuth.class);
        ((EditText) auth.findViewById(R.id.edit_invite_code)).setText(code.group());
        auth.findViewById(R.id.btn_invite_code_auth).performClick();
        // The wait ends when the invitation entry shows in the newcomer's drawer, which the test
        // takes as the sign that the code was accepted.
        TestSupport.waitFor(() -> newcomer.findViewById(R.id.txt_invitation).getVisibility() == View.VISIBLE);

        // Back as the renter on a new main screen, so both the list and the remaining count are
        // fetched again.
        ActivityPersoanalInvite again = openInvitations(drawer(TestSupport.RENTER));
        Fragment after = myInvitations(again);
        TestSupport.waitFor(() -> rows(after, R.id.list_invited_friends) == 3);
        // One invitation was spent: 3 left becomes 2, the list grows from 2 to 3 rows, and row 0
        // is the newcomer with name and phone run together.
        assertEquals("2" + again.getString(R.string.unit_wei), text(after, R.id.tv_can_invite_num));
        assertEquals("Zhao Lei13800000003", text(row(after, R.id.list_invited_friends, 0), R.id.txt_invitee));
    }

    @Test
    public void aCancelledSmsShareGivesTheInvitationBack() {
        ActivityPersoanalInvite invite = openInvitations(drawer(TestSupport.RENTER));
        Fragment mine = myInvitations(invite);
        TestSupport.waitFor(() -> rows(mine, R.id.list_invited_friends) == 2);
        mine.getView().findViewById(R.id.btn_invite).performClick();
        ActivitySendInvite send = TestSupport.next(invite, ActivitySendInvite.class);
        send.findViewById(R.id.lyt_SMS).performClick();
        ShadowActivity.IntentForResult[] sms = new ShadowActivity.IntentForResult[1];
        TestSupport.waitFor(() -> (sms[0] = shadowOf(send).getNextStartedActivityForResult()) != null
                && Intent.ACTION_SENDTO.equals(sms[0].intent.getAction()));
        // The recorder is attached before the result is delivered, so the sendInvite
        // acknowledgement cannot arrive before anyone listens for it.
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        TestSupport.model().getAction(AppModel.ActionType.ContactsAction).attach(recorder);
        // Delivers RESULT_CANCELED to the send screen as if the composer was left without sending;
        // the recorder must then see the ContactsAction_sendInvite_ACK tag.
        shadowOf(send).receiveResult(sms[0].intent, Activity.RESULT_CANCELED, null);
        assertTrue(recorder.await("ContactsAction_sendInvite_ACK"));

        // A new main screen again forces a fresh load; the list stays at 2 and the count at 3, so
        // the cancelled share left nothing spent.
        Fragment after = myInvitations(openInvitations(drawer(TestSupport.RENTER)));
        TestSupport.waitFor(() -> rows(after, R.id.list_invited_friends) == 2);
        assertEquals("3" + invite.getString(R.string.unit_wei), text(after, R.id.tv_can_invite_num));
    }

    @Test
    public void aRequestToAMemberFromTheContactsIsAcceptedAndBothListsFollow() {
        // The address book: two member friends (one number written with spaces and a dash) and a stranger.
        TestSupport.Rows.rows = new Object[][] {{"Wang Fang", "138 0000-0002"}, {"Li Ming", "13800000001"},
                {"Stranger", "13900000077"}};
        // Registers TestSupport.Rows as the contacts provider; the rows are assigned first because
        // the request screen reads them when it queries.
        Robolectric.setupContentProvider(TestSupport.Rows.class, ContactsContract.AUTHORITY);
        ActivityMain main = drawer(TestSupport.NEWCOMER);
        main.findViewById(R.id.txt_become_auth_member).performClick();
        ActivityMemberAuth auth = TestSupport.next(main, ActivityMemberAuth.class);
        auth.findViewById(R.id.btn_send_request).performClick();
        ActivitySendRequest request = TestSupport.next(auth, ActivitySendRequest.class);
        // Two of the three contacts are shown: the stranger is left out and the number with spaces
        // and a dash still matches a member. rows(Activity) returns -1 while the list view is
        // absent, so the wait keeps polling through the loading view.
        TestSupport.waitFor(() -> rows(request, R.id.lv_vip_friends) == 2);
        // Sending with nobody selected is refused with a toast, checked at once with no wait.
        request.findViewById(R.id.tv_send).performClick();
        assertEquals(request.getString(R.string.at_least_one_friend_request), ShadowToast.getTextOfLatestToast());
        ListView friends = (ListView) request.findViewById(R.id.lv_vip_friends);
        // Each row is built fresh from the adapter and only the one whose phone equals
        // TestSupport.OWNER is ticked, so the result does not depend on the order the screen lists
        // friends in.
        for (int i = 0; i < 2; i++) {
            View friend = friends.getAdapter().getView(i, null, friends);
            if (text(friend, R.id.tv_phone).equals(TestSupport.OWNER)) {
                friend.findViewById(R.id.tv_selected).performClick();
            }
        }
        request.findViewById(R.id.tv_send).performClick();
        TestSupport.waitFor(request::isFinishing);
        // Once the request is sent the screen finishes with result code 33.
        assertEquals(33, shadowOf(request).getResultCode());

        // As the owner, the received-requests count shows once the request has reached that user;
        // clicking the bar opens the received tab.
        ActivityPersoanalInvite invite = openInvitations(drawer(TestSupport.OWNER));
        TestSupport.waitFor(() -> invite.findViewById(R.id.txt_received_invite_count).getVisibility() == View.VISIBLE);
        invite.findViewById(R.id.lyt_received_invite).performClick();
        Fragment received = receivedRequests(invite);
        TestSupport.waitFor(() -> rows(received, R.id.lv_receive_invite) == 1);
        View row = row(received, R.id.lv_receive_invite, 0);
        // The requester row joins name and phone with a full-width colon.
        assertEquals("Zhao Lei：13800000003", text(row, R.id.txt_requester));
        row.findViewById(R.id.tv_agree).performClick();
        // Agreeing removes the request, leaving the list empty.
        TestSupport.waitFor(() -> rows(received, R.id.lv_receive_invite) == 0);

        Fragment mine = myInvitations(openInvitations(drawer(TestSupport.OWNER)));
        // The accepted newcomer is now the owner's only invited friend.
        TestSupport.waitFor(() -> rows(mine, R.id.list_invited_friends) == 1);
        assertEquals("Zhao Lei13800000003", text(row(mine, R.id.list_invited_friends, 0), R.id.txt_invitee));
        ActivityMain renter = drawer(TestSupport.RENTER);
        // The renter was not chosen. Without the recorder, the empty count below could be read
        // before the received-requests list had loaded and pass for the wrong reason.
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        TestSupport.model().getAction(AppModel.ActionType.InviteAction).attach(recorder);
        Fragment renters = receivedRequests(openInvitations(renter));
        assertTrue(recorder.await("InviteAction_listInvites_request_received"));
        assertEquals(0, rows(renters, R.id.lv_receive_invite));
        // The newcomer's drawer now shows the invitation entry, as for a member.
        assertEquals(View.VISIBLE, drawer(TestSupport.NEWCOMER).findViewById(R.id.txt_invitation).getVisibility());
    }

    @Test
    public void aRefusedRequestLeavesTheRequesterOutside() {
        // The renter's seed holds one pending request; refusing it empties the list, and the
        // newcomer still sees the become-member entry.
        ActivityPersoanalInvite invite = openInvitations(drawer(TestSupport.RENTER));
        invite.findViewById(R.id.lyt_received_invite).performClick();
        Fragment received = receivedRequests(invite);
        TestSupport.waitFor(() -> rows(received, R.id.lv_receive_invite) == 1);
        row(received, R.id.lv_receive_invite, 0).findViewById(R.id.tv_unagree).performClick();
        TestSupport.waitFor(() -> rows(received, R.id.lv_receive_invite) == 0);
        assertEquals(View.VISIBLE, drawer(TestSupport.NEWCOMER).findViewById(R.id.txt_become_auth_member).getVisibility());
    }

    @Test
    public void ignoreAllAsksFirstThenDropsTheRequests() {
        ActivityPersoanalInvite invite = openInvitations(drawer(TestSupport.RENTER));
        invite.findViewById(R.id.lyt_received_invite).performClick();
        Fragment received = receivedRequests(invite);
        TestSupport.waitFor(() -> rows(received, R.id.lv_receive_invite) == 1);
        received.getView().findViewById(R.id.tv_ignore_all).performClick();
        // Ignore-all first asks in a popup with the str_ignore_all text; only after tv_ok is the
        // ignore-all bar hidden and the list emptied.
        PopupWindow ask = shadowOf(invite.getApplication()).getLatestPopupWindow();
        assertEquals(invite.getString(R.string.str_ignore_all), text(ask.getContentView(), R.id.tv_content));
        ask.getContentView().findViewById(R.id.tv_ok).performClick();
        TestSupport.waitFor(() -> received.getView().findViewById(R.id.lyt_ignore_all).getVisibility() == View.GONE);
        assertEquals(0, rows(received, R.id.lv_receive_invite));
    }


    /** The main screen with the seed user logged in, its drawer showing the user's rows. */
    private static ActivityMain drawer(String phone) {
        // Logs in before building the activity so the new ActivityMain loads that user.
        TestSupport.login(phone);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // lyt_user_status becoming visible is used as the sign that the user's data has reached
        // the drawer.
        TestSupport.waitFor(() -> main.findViewById(R.id.lyt_user_status).getVisibility() == View.VISIBLE);
        return main;
    }

    private static ActivityPersoanalInvite openInvitations(ActivityMain main) {
        main.findViewById(R.id.txt_invitation).performClick();
        return TestSupport.next(main, ActivityPersoanalInvite.class);
    }

    private static Fragment myInvitations(ActivityPersoanalInvite invite) {
        // The invitation screen holds its two tabs as fragments, my invitations at index 0 and
        // received requests at index 1; both helpers rely on that order.
        return invite.getSupportFragmentManager().getFragments().get(0);
    }

    private static Fragment receivedRequests(ActivityPersoanalInvite invite) {
        return invite.getSupportFragmentManager().getFragments().get(1);
    }

    private static View row(Fragment f, int list, int position) {
        ListView l = (ListView) f.getView().findViewById(list);
        return l.getAdapter().getView(position, null, l);
    }

    /** The rows a list shows, less its footer. */
    private static int rows(Fragment f, int id) {
        ListView list = (ListView) f.getView().findViewById(id);
        // Footer views count in the adapter, so they are taken off: an adapter reporting 3 with
        // one footer gives 2 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The rows a list shows, or -1 while the screen shows its loading view instead. */
    private static int rows(Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        // Unlike the fragment version, no footer is subtracted here.
        return list == null ? -1 : list.getAdapter().getCount();
    }

    private static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
