/*
 * Drives the app's account screens end to end under Robolectric against the stub server, covering
 * login, logout, registration, password reset and change, personal info, portrait upload, member
 * and tenant auth, and suggestions. Each test builds screens directly or follows them through
 * TestSupport.next, types into fields by id, clicks, and then checks toasts, view visibility, and
 * the state held by UserAction or ContactsAction. Server round trips are awaited through Recorder
 * operation names or waitFor conditions before any assertion. The private helpers at the end check
 * the server directly: logsIn tries credentials, and restoredAtNextStart asks whether the stored
 * login status survives into a fresh AppModel.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ContactsAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.ContactsBean;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.ui.invitation.ActivitySendRequest;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.personal.ActivityEmergencyContact;
import com.bravario.car.ui.personal.ActivityForgotPassword;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.ui.personal.ActivityMemberAuth;
import com.bravario.car.ui.personal.ActivityModifyPassword;
import com.bravario.car.ui.personal.ActivityPersonalInfo;
import com.bravario.car.ui.personal.ActivityPersonalInfoEdit;
import com.bravario.car.ui.personal.ActivityPersonalSignature;
import com.bravario.car.ui.personal.ActivityRegister;
import com.bravario.car.ui.personal.ActivitySuggestion;
import com.bravario.car.ui.personal.ActivityTenantAuth;
import com.bravario.car.util.EncryptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** The account jobs of the new generation: log in and out, register, passwords, personal info, auth, suggestion. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Every test starts from a fresh stub server, so accounts, codes and passwords changed by one
     * test do not reach the next.
     */
    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    /**
     * Runs after every test, so work a test leaves pending is settled before the next one starts.
     */
    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void loginFromTheDrawerShowsTheUser() {
        // Kept from before the screens open so the logged-on state can be checked at the end of
        // the flow.
        UserAction user = (UserAction) TestSupport.model().getAction(AppModel.ActionType.UserAction);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.lyt_login_or_out).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.lyt_login_or_out).performClick();
        ActivityLogin login = TestSupport.next(main, ActivityLogin.class);

        // An empty password is refused on the screen itself: the toast is asserted right after the
        // click, with no wait for the server.
        type(login, R.id.edit_phone, TestSupport.RENTER);
        type(login, R.id.edit_password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.error_msg_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password reaches the server, whose message is shown verbatim, and the login
        // screen stays open.
        TestSupport.waitFor(() -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.edit_password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Only a successful login finishes the login screen, so waiting on isFinishing is waiting
        // on the server's acceptance.
        TestSupport.waitFor(login::isFinishing);
        assertTrue(user.isLoggedOn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_user_status).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lyt_login_or_out).getVisibility());
        assertTrue(text(main, R.id.txt_member_auth_status).contains(main.getString(R.string.vip_member)));
    }

    @Test
    public void theMainScreenLaunchedForLoginOpensTheLoginScreen() {
        TestSupport.model();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // launchForLogin opens ActivityMain, and ActivityMain opens ActivityLogin in turn; the
        // nested next calls check both hops in that order.
        ActivityMain.launchForLogin(from);
        TestSupport.next(TestSupport.next(from, ActivityMain.class), ActivityLogin.class);
    }

    @Test
    public void logoutFromThePersonalInfoEditorIsRememberedAtTheNextStart() {
        // Logs in under the screens' own operation name, so a stored status exists and
        // restoredAtNextStart can succeed before the logout.
        assertTrue(logsIn(TestSupport.RENTER, "123456", "UserAction_login"));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.lyt_user_status).getVisibility() == View.VISIBLE);
        assertTrue(restoredAtNextStart());

        // Attached before the head image is clicked so the personal info screen's user refresh
        // cannot finish unheard.
        TestSupport.Recorder refresh = new TestSupport.Recorder();
        TestSupport.model().getAction(AppModel.ActionType.UserAction).attach(refresh);
        main.findViewById(R.id.img_head).performClick();
        ActivityPersonalInfo info = TestSupport.next(main, ActivityPersonalInfo.class);
        refresh.await("UserAction_updateUserInfo");
        info.findViewById(R.id.txt_right_menu).performClick();
        ActivityPersonalInfoEdit edit = TestSupport.next(info, ActivityPersonalInfoEdit.class);
        edit.findViewById(R.id.lyt_logout).performClick();
        // The logout asks for confirmation in a dialog; only the positive button leads back to
        // ActivityMain.
        clickInDialog(R.id.positive);
        TestSupport.next(edit, ActivityMain.class);
        assertEquals(main.getString(R.string.have_login_out), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_login_or_out).getVisibility());
        // After logout a new model can no longer restore the login, so the stored status was
        // cleared rather than just hidden.
        assertFalse(restoredAtNextStart());
    }

    @Test
    public void registerWithACodeSentToThePhone() {
        TestSupport.model();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.lyt_login_or_out).performClick();
        ActivityLogin login = TestSupport.next(main, ActivityLogin.class);
        login.findViewById(R.id.txt_register).performClick();
        ActivityRegister register = TestSupport.next(login, ActivityRegister.class);

        String phone = "13800000009";
        type(register, R.id.edit_phone, phone);
        register.findViewById(R.id.txt_get_verify_code).performClick();
        TestSupport.waitFor(() -> register.getString(R.string.verify_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The code the stub server issued for this phone, read directly so the test can type both
        // a wrong one and the right one.
        String code = StubServer.veriCode(phone);
        // Picks a code that is never the issued one: if the server sent 000000 the test types
        // 111111, otherwise it types 000000.
        type(register, R.id.edit_verify_code, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.edit_password, "secret9");
        type(register, R.id.edit_password_repeat, "secret9");
        register.findViewById(R.id.txt_read_and_agree).performClick();
        register.findViewById(R.id.btn_register).performClick();
        // The wrong code gets the server's refusal and leaves the register screen open for a
        // second try.
        TestSupport.waitFor(() -> "Incorrect phone or code".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.edit_verify_code, code);
        register.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.msg_logon_success), ShadowToast.getTextOfLatestToast());
        // A successful registration also logs the user on, which ActivityMain, still open behind,
        // shows at once.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_user_status).getVisibility());
        // The new phone and password are accepted by the server, so registration stored the
        // password the user typed.
        assertTrue(logsIn(phone, "secret9"));
    }

    @Test
    public void registerNeedsTheSamePasswordTwiceAndTheAgreement() {
        TestSupport.model();
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        type(register, R.id.edit_phone, "13800000009");
        type(register, R.id.edit_verify_code, "123456");
        type(register, R.id.edit_password, "secret9");
        type(register, R.id.edit_password_repeat, "secret8");
        // The repeat-password check runs before the agreement check and before any server call;
        // the toast is asserted with no wait.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.password_is_not_same), ShadowToast.getTextOfLatestToast());

        type(register, R.id.edit_password_repeat, "secret9");
        // With matching passwords the missing agreement tick is the next refusal.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.please_read_and_agree_the_agreement), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSetsTheOneThatLogsIn() {
        TestSupport.model();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.txt_forget_password).performClick();
        ActivityForgotPassword forgot = TestSupport.next(login, ActivityForgotPassword.class);

        type(forgot, R.id.edit_phone_number, TestSupport.OWNER);
        forgot.findViewById(R.id.view_get_code).performClick();
        // Waits until the server has issued a code and the get-code view has been disabled by the
        // send.
        TestSupport.waitFor(() -> StubServer.veriCode(TestSupport.OWNER) != null && !forgot.findViewById(R.id.view_get_code).isEnabled());
        type(forgot, R.id.edit_code, StubServer.veriCode(TestSupport.OWNER));
        forgot.findViewById(R.id.view_next_step).performClick();
        // The set-password frame appears only after the server accepts the code.
        TestSupport.waitFor(() -> forgot.findViewById(R.id.frame_step_set_password).getVisibility() == View.VISIBLE);
        type(forgot, R.id.edit_new_password, "newpass");
        type(forgot, R.id.edit_confirm_password, "newpass");
        forgot.findViewById(R.id.view_submit_password).performClick();
        TestSupport.waitFor(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.msg_reset_password_success), ShadowToast.getTextOfLatestToast());

        // The login screen stays open under the reset screen and now logs the owner in with the
        // new password.
        type(login, R.id.edit_phone, TestSupport.OWNER);
        type(login, R.id.edit_password, "newpass");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(login::isFinishing);
        // The reset replaced the password: the old one is refused.
        assertFalse(logsIn(TestSupport.OWNER, "123456"));
    }

    @Test
    public void modifyPasswordFromThePersonalInfoEditor() {
        TestSupport.login(TestSupport.RENTER);
        ActivityPersonalInfoEdit edit = Robolectric.buildActivity(ActivityPersonalInfoEdit.class).setup().get();
        edit.findViewById(R.id.lyt_modify_password).performClick();
        ActivityModifyPassword modify = TestSupport.next(edit, ActivityModifyPassword.class);

        // A wrong old password is passed on to the server, and its refusal message is compared
        // verbatim.
        type(modify, R.id.edit_old_password, "1234567");
        type(modify, R.id.edit_new_password, "abcdef");
        type(modify, R.id.edit_new_password_again, "abcdef");
        modify.findViewById(R.id.btn_confirm).performClick();
        TestSupport.waitFor(() -> "密码不正确".equals(ShadowToast.getTextOfLatestToast()));

        type(modify, R.id.edit_old_password, "123456");
        modify.findViewById(R.id.btn_confirm).performClick();
        TestSupport.waitFor(modify::isFinishing);
        assertEquals(modify.getString(R.string.password_update_success), ShadowToast.getTextOfLatestToast());
        // The change keeps the user logged in and the stored status still restores, so the stored
        // password follows the change.
        assertTrue(restoredAtNextStart());
        assertTrue(logsIn(TestSupport.RENTER, "abcdef"));
        assertFalse(logsIn(TestSupport.RENTER, "123456"));
    }

    @Test
    public void personalInfoShowsAndSavesWhatTheServerHolds() {
        UserAction user = TestSupport.login(TestSupport.RENTER);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.img_head).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.img_head).performClick();
        ActivityPersonalInfo info = TestSupport.next(main, ActivityPersonalInfo.class);
        // These values come from the stub server's record for the renter, not from anything the
        // test typed.
        assertEquals("Li Ming", text(info, R.id.txt_name));
        assertEquals("2014-03-01 10:00:00", text(info, R.id.txt_register_time));
        assertEquals("Weekend driver", text(info, R.id.txt_personal_about));

        info.findViewById(R.id.txt_right_menu).performClick();
        ActivityPersonalInfoEdit edit = TestSupport.next(info, ActivityPersonalInfoEdit.class);
        edit.findViewById(R.id.lyt_personal_signature).performClick();
        ActivityPersonalSignature signature = TestSupport.next(edit, ActivityPersonalSignature.class);
        type(signature, R.id.edit_signature_content, "Long trips only");
        // Saving the signature finishes its screen and writes the new text back into the editor
        // still open below.
        signature.findViewById(R.id.txt_right_menu).performClick();
        TestSupport.waitFor(signature::isFinishing);
        assertEquals("Long trips only", text(edit, R.id.txt_personal_signature));

        // The emergency contact field opens its screen on a touch gesture, so the test sends touch
        // events rather than a click.
        touch(edit.findViewById(R.id.edit_emergency_contact));
        ActivityEmergencyContact contact = TestSupport.next(edit, ActivityEmergencyContact.class);
        type(contact, R.id.edit_phone_number, "13900000123");
        // The contact's number must be confirmed with a code sent to that number before it can be
        // saved.
        contact.findViewById(R.id.txt_get_verify_code).performClick();
        TestSupport.waitFor(() -> StubServer.veriCode("13900000123") != null);
        type(contact, R.id.edit_verify_code, StubServer.veriCode("13900000123"));
        contact.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(contact::isFinishing);
        assertEquals("13900000123", text(edit, R.id.edit_emergency_contact));

        edit.findViewById(R.id.txt_girl).performClick();
        type(edit, R.id.edit_email, "li.ming@example.org");
        edit.findViewById(R.id.txt_right_menu).performClick();
        TestSupport.waitFor(edit::isFinishing);

        // Keeps the current UserBean so the wait below can tell when a newer object replaces it.
        UserBean saved = user.getUser();
        ActivityPersonalInfo again = Robolectric.buildActivity(ActivityPersonalInfo.class).setup().get();
        // A reference comparison: the new personal info screen loads the user again and installs a
        // different UserBean, so the editor opened next shows what the server saved, not the
        // values left in memory.
        TestSupport.waitFor(() -> user.getUser() != saved);
        again.findViewById(R.id.txt_right_menu).performClick();
        ActivityPersonalInfoEdit shown = TestSupport.next(again, ActivityPersonalInfoEdit.class);
        assertEquals("Long trips only", text(shown, R.id.txt_personal_signature));
        assertEquals("13900000123", text(shown, R.id.edit_emergency_contact));
        assertEquals("li.ming@example.org", text(shown, R.id.edit_email));
        // The gender chosen with txt_girl came back from the server as the selected option.
        assertTrue(shown.findViewById(R.id.txt_girl).isSelected());
    }

    @Test
    public void aNewUserGivesNameAndBirthdayOnceAfterConfirming() {
        UserAction user = (UserAction) TestSupport.model().getAction(AppModel.ActionType.UserAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        user.attach(recorder);
        // Creates a brand-new account through UserAction alone, each step awaited by its operation
        // name. The order matters: authVeriCode and register use the code the stub server holds
        // after fetchVeriCode.
        user.fetchVeriCode("13800000010", "code");
        assertTrue(recorder.await("code"));
        user.authVeriCode("13800000010", StubServer.veriCode("13800000010"), "auth");
        assertTrue(recorder.await("auth"));
        // The password is sent as an MD5 string, the same form logsIn uses.
        user.register("13800000010", EncryptUtil.MD5.MD5String("123456"), StubServer.veriCode("13800000010"), "", "new");
        assertTrue(recorder.await("new"));

        ActivityPersonalInfoEdit edit = Robolectric.buildActivity(ActivityPersonalInfoEdit.class).setup().get();
        type(edit, R.id.edit_name, "Sun Yue");
        touch(edit.findViewById(R.id.edit_birthday));
        // Confirms the date picker dialog opened by the touch, taking its preset date, so the
        // birthday field is filled.
        clickInDialog(R.id.btnConfirm);
        String birthday = text(edit, R.id.edit_birthday);
        assertFalse(birthday.isEmpty());
        edit.findViewById(R.id.txt_right_menu).performClick();
        // Saving name and birthday asks for confirmation, and only the positive button goes on to
        // save.
        clickInDialog(R.id.positive);
        TestSupport.waitFor(edit::isFinishing);

        UserBean saved = user.getUser();
        ActivityPersonalInfo info = Robolectric.buildActivity(ActivityPersonalInfo.class).setup().get();
        TestSupport.waitFor(() -> user.getUser() != saved);
        assertEquals("Sun Yue", text(info, R.id.txt_name));
        ActivityPersonalInfoEdit again = Robolectric.buildActivity(ActivityPersonalInfoEdit.class).setup().get();
        assertEquals(birthday, text(again, R.id.edit_birthday));
        // Once name and birthday are set, a newly opened editor no longer lets the user change
        // either field.
        assertFalse(again.findViewById(R.id.edit_name).isEnabled());
        assertFalse(again.findViewById(R.id.edit_birthday).isEnabled());
    }

    @Test
    public void aCroppedPortraitIsUploadedAndKept() throws Exception {
        File cropped = File.createTempFile("crop", ".jpg");
        // The Rows provider, registered under MediaStore's authority, serves a single row holding
        // the temp file's path; the crop result is later read from that file.
        TestSupport.Rows.rows = new Object[][] {{cropped.getPath()}};
        Robolectric.buildContentProvider(TestSupport.Rows.class).create(MediaStore.AUTHORITY);
        UserAction user = TestSupport.login(TestSupport.RENTER);
        ActivityPersonalInfo info = Robolectric.buildActivity(ActivityPersonalInfo.class).setup().get();

        pickPhoto(info, R.id.img_camera);
        Intent crop = shadowOf(info).getNextStartedActivity();
        // Choosing a photo leads on to a crop request instead of an upload straight away.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries no data, so the bytes written here into the temp file are what
        // gets uploaded.
        Files.write(cropped.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 5, 6, 7});
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> info.getString(R.string.upload_uploaded).equals(text(info, R.id.txt_portrait_upload)));
        UserBean before = user.getUser();
        // The portrait address assigned by the server after upload.
        assertTrue(before.getPortrait().contains("/pic/upload/"));

        // A second personal info screen fetches the user again; the portrait must be the same, so
        // the upload was saved on the server.
        Robolectric.buildActivity(ActivityPersonalInfo.class).setup();
        TestSupport.waitFor(() -> user.getUser() != before);
        assertEquals(before.getPortrait(), user.getUser().getPortrait());
    }

    @Test
    public void theEditorsRefuseABadMailAndTheUsersOwnPhoneAsEmergencyContact() {
        TestSupport.login(TestSupport.RENTER);
        ActivityPersonalInfoEdit edit = Robolectric.buildActivity(ActivityPersonalInfoEdit.class).setup().get();
        type(edit, R.id.edit_email, "li.ming@");
        edit.findViewById(R.id.txt_right_menu).performClick();
        assertEquals(edit.getString(R.string.please_input_correct_email), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ActivityEmergencyContact contact = Robolectric.buildActivity(ActivityEmergencyContact.class).setup().get();
        type(contact, R.id.edit_phone_number, TestSupport.RENTER);
        contact.findViewById(R.id.txt_get_verify_code).performClick();
        assertEquals(contact.getString(R.string.error_msg_emergency_contacts_and_phone_is_same),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberAuthAppliesWithACompanyMailThenTakesAMembersCode() {
        ContactsAction contacts = (ContactsAction) TestSupport.model().getAction(AppModel.ActionType.ContactsAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        contacts.attach(recorder);
        // Before anyone logs in, asks for an invitation code for the renter; getSendInvite returns
        // it later, at 361.
        contacts.sendInvite("SEND", TestSupport.RENTER, "", "SMS", "invite");
        assertTrue(recorder.await("invite"));
        UserAction user = TestSupport.login(TestSupport.NEWCOMER);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.txt_become_auth_member).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.txt_become_auth_member).performClick();
        ActivityMemberAuth auth = TestSupport.next(main, ActivityMemberAuth.class);

        type(auth, R.id.edit_invite_code, "INV999999");
        auth.findViewById(R.id.btn_invite_code_auth).performClick();
        // An unknown invitation code is refused with the server's message.
        TestSupport.waitFor(() -> "No such invitation code".equals(ShadowToast.getTextOfLatestToast()));

        type(auth, R.id.edit_company_name_or_school_name, "Sample Co");
        type(auth, R.id.edit_company_email_or_student_id, "zhao@sample.example");
        type(auth, R.id.edit_weixin_number, "zhaolei");
        auth.findViewById(R.id.btn_auth_email).performClick();
        // Applying with a company mail turns the button into the pending state and locks the
        // WeChat field.
        TestSupport.waitFor(() -> auth.getString(R.string.check_apply_ing).equals(text(auth, R.id.btn_auth_email)));
        assertFalse(auth.findViewById(R.id.edit_weixin_number).isEnabled());

        // The real code from 342 makes the newcomer an authorised member even while the mail
        // application is pending.
        type(auth, R.id.edit_invite_code, contacts.getSendInvite().invite_code);
        auth.findViewById(R.id.btn_invite_code_auth).performClick();
        TestSupport.waitFor(() -> user.getUser().isAuthMember());
        assertEquals(auth.getString(R.string.auth_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title)).getText().toString());
        // The main screen behind now offers invitations, shown only for authorised members.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_invitation).getVisibility());
    }

    @Test
    public void memberAuthAsksAMemberFromThePhoneBook() {
        // Two phone book rows for the contacts provider; the adapter count at 380 expects exactly
        // one of them to be offered as a member.
        TestSupport.Rows.rows = new Object[][] {{"Li Ming", "138 0000-0001"}, {"Someone", "13700000000"}};
        Robolectric.buildContentProvider(TestSupport.Rows.class).create(ContactsContract.AUTHORITY);
        TestSupport.login(TestSupport.NEWCOMER);
        ActivityMemberAuth auth = Robolectric.buildActivity(ActivityMemberAuth.class).setup().get();
        auth.findViewById(R.id.btn_send_request).performClick();
        ActivitySendRequest send = TestSupport.next(auth, ActivitySendRequest.class);

        TestSupport.waitFor(() -> send.findViewById(R.id.lv_vip_friends) != null);
        ListView friends = (ListView) send.findViewById(R.id.lv_vip_friends);
        assertEquals(1, friends.getAdapter().getCount());
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.tv_selected).performClick();
        send.findViewById(R.id.tv_send).performClick();
        TestSupport.waitFor(send::isFinishing);
        // The send screen finishes with result code 33 and a result intent that names the chosen
        // contact.
        assertEquals(33, shadowOf(send).getResultCode());

        // Hands that result back to the auth screen as the answer to its request; a dialog then
        // lists the contacts that were asked.
        shadowOf(auth).receiveResult(new Intent(auth, ActivitySendRequest.class), 33, shadowOf(send).getResultIntent());
        ListView asked = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_selected_vip_contacts);
        // The contact chosen from the phone book has the renter's number.
        assertEquals(TestSupport.RENTER, ((ContactsBean) asked.getAdapter().getItem(0)).getPhone());
    }

    @Test
    public void tenantAuthUploadsBothPhotosAndWaitsForReviewThenGoesOnToMemberAuth() throws Exception {
        UserAction user = TestSupport.login(TestSupport.NEWCOMER);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityTenantAuth.launchActivityForMemberAuth(main);
        ActivityTenantAuth auth = TestSupport.next(main, ActivityTenantAuth.class);

        // Submitting before any photo is uploaded is refused on the screen itself, with no server
        // wait.
        auth.findViewById(R.id.btn_submit).performClick();
        assertEquals(auth.getString(R.string.please_upload_id_image_first), ShadowToast.getTextOfLatestToast());

        // Each photo frame uploads on its own, and its label turns to the uploaded text when the
        // server accepts the file.
        pickPhoto(auth, R.id.lyt_ID);
        TestSupport.waitFor(() -> auth.getString(R.string.upload_uploaded).equals(text(auth, R.id.txt_ID)));
        pickPhoto(auth, R.id.lyt_driver_license);
        TestSupport.waitFor(() -> auth.getString(R.string.upload_uploaded).equals(text(auth, R.id.txt_driver_license)));
        auth.findViewById(R.id.btn_submit).performClick();
        // Submitting opens member auth and finishes the tenant auth screen.
        TestSupport.next(auth, ActivityMemberAuth.class);
        assertTrue(auth.isFinishing());
        // The server now holds the user's verification as PENDING, and the main screen shows the
        // tenant label with the in-review text.
        assertEquals("PENDING", user.getUser().getVerify_status());
        assertEquals(main.getString(R.string.tenant) + main.getString(R.string.msg_user_authenticating),
                text(main, R.id.txt_tenant_auth_status));
    }

    @Test
    public void suggestionIsSentAndATooShortOneRefused() {
        TestSupport.login(TestSupport.RENTER);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.txt_feedback).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.txt_feedback).performClick();
        ActivitySuggestion suggestion = TestSupport.next(main, ActivitySuggestion.class);
        // An empty suggestion is refused locally and the screen stays open.
        suggestion.findViewById(R.id.btn_submit).performClick();
        assertEquals(suggestion.getString(R.string.msg_feedback_not_enough), ShadowToast.getTextOfLatestToast());
        assertFalse(suggestion.isFinishing());

        type(suggestion, R.id.edit_suggestion, "Please add more cars near the airport.");
        suggestion.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(suggestion::isFinishing);
        assertEquals(suggestion.getString(R.string.msg_feedback_been_sent), ShadowToast.getTextOfLatestToast());
    }

    /** A later start of the app: a new model, which logs in again from the stored status. */
    private static boolean restoredAtNextStart() {
        // A separate AppModel instance, so the login can come only from what was stored.
        AppModel model = TestSupport.initialized(new AppModel(RuntimeEnvironment.getApplication()));
        UserAction user = (UserAction) model.getAction(AppModel.ActionType.UserAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        user.attach(recorder);
        user.loginFromLocalStatus("restore");
        // True only when the restore operation succeeded, the user is logged on, and the model
        // reports a previous login.
        return recorder.await("restore") && user.isLoggedOn() && user.wasLoggedOn();
    }

    /** Whether the server takes this phone and password, asked through the app's UserAction. */
    private static boolean logsIn(String phone, String password) {
        return logsIn(phone, password, "check");
    }

    /** The same, under the operation name given (the screens' own, "UserAction_login", keeps the login status). */
    private static boolean logsIn(String phone, String password, String operation) {
        UserAction user = (UserAction) TestSupport.model().getAction(AppModel.ActionType.UserAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        user.attach(recorder);
        // The password is MD5-hashed here, so callers pass plain text.
        user.login(phone, EncryptUtil.MD5.MD5String(password), operation);
        boolean ok = recorder.await(operation);
        // Detached so later notifications from this shared UserAction do not reach a recorder that
        // is no longer read.
        user.detach(recorder);
        return ok;
    }

    /**
     * Clicks a view in the most recent dialog, then idles the main looper so work the click posted
     * runs before the test goes on.
     */
    private static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v) {
        // A down and then an up event, both at zero time and at (0, 0), delivered straight to the
        // view so touch listeners see a full tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Taps the photo frame, picks "from gallery" and answers with a picture file the test makes. */
    private static void pickPhoto(Activity a, int frame) throws Exception {
        a.findViewById(frame).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        // Position 1 is the second entry of the dialog's list.
        shadowOf(items).performItemClick(1);
        Intent pick = shadowOf(a).getNextStartedActivity();
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        // Answers the picker with a file URI to the temp image, just as a gallery would return
        // one.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Reads the view's current text as a String; the id must be a TextView or a subclass such as
     * EditText.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
