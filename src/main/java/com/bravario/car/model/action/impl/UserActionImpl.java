/*
 * Keeps the signed-in user's profile and saved credentials in memory. Each account operation
 * becomes one form POST through the shared HttpConnection, and every outcome is reported to the
 * single ActionListener. Every request ends the same way: GsonUtil parses the response string. A
 * passing result updates mUser or mLoginStatus and fires onSuccess with the caller's operation
 * tag. Anything else fires onFailure with code 4 and the server's reason, or code 3 when the
 * connection itself fails. Login, registration, silent re-login and password reset all go through
 * authUser, while the profile calls need a prior successful login because they send the phone and
 * token stored on mUser.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.LoginStatusBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.model.bean.VeriCodeBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.EncryptUtil;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class UserActionImpl implements UserAction {
    private static final String TAG = "UserActionImpl";

    /**
     * Every network call in this class is posted through this connection. Results come back only
     * through the ConnListener callbacks, on whatever thread HttpConnection delivers them.
     */
    private HttpConnection mConn;
    /**
     * The only receiver of results, fixed at construction. Most paths null-check it, but logout
     * and the three setUser methods call it directly, so those need a non-null listener.
     */
    private ActionListener mActionListener;
    /**
     * Stays null until a LOGON or REGISTER response parses into a user with a non-empty
     * verify_status. isLoggedOn reports exactly whether it is set, and logout clears it. Every
     * profile request reads phone and token from it.
     */
    private UserBean mUser;
    /**
     * Holds the stored phone, password and wasLogin flag, which outlive mUser. It is what
     * loginFromLocalStatus and updateUserInfo replay, and setLoginStatus can replace the whole
     * object.
     */
    private LoginStatusBean mLoginStatus;

    public UserActionImpl(HttpConnection conn, ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        // Starts as a fresh bean so the methods that dereference mLoginStatus without a null check
        // work before any login. It stays non-null as long as setLoginStatus is never given null.
        mLoginStatus = new LoginStatusBean();
    }

    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    @Override
    public UserBean getUser() {
        return mUser;
    }

    @Override
    public String getPhone() {
        // Prefers the live user's phone and falls back to the stored login phone. logout keeps
        // that stored phone, so after logout this still returns the last number used. It returns
        // an empty string only when neither source has one.
        if (mUser != null && !TextUtils.isEmpty(mUser.getPhone())) {
            return mUser.getPhone();
        } else if (mLoginStatus != null && !TextUtils.isEmpty(mLoginStatus.getPhone())) {
            return mLoginStatus.getPhone();
        }
        return "";
    }

    @Override
    public void login(final String phone, final String password, final String operation) {
        // A plain login sends no verification or invite code, so authUser adds neither a token nor
        // an invite_code parameter.
        authUser(phone, password, "LOGON", null, null, operation);
    }

    @Override
    public void loginFromLocalStatus(String operation) {
        // Replays the stored phone and password as a normal LOGON. Without a prior login it fails
        // at once with code 4 and an empty reason, the same code a server rejection produces.
        if (mLoginStatus.isWasLogin()) {
            authUser(mLoginStatus.getPhone(), mLoginStatus.getPassword(),
                    "LOGON", null, null, operation);
        } else {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 4, "");
            }
        }
    }

    @Override
    public void resetPassword(final String phone, final String newPassword,
            final String veriCode, final String operation) {
        // A reset answers with a ResultBean rather than a user. Success therefore leaves mUser and
        // mLoginStatus untouched, and the caller must log in again with the new password.
        authUser(phone, newPassword,
                "RESET", veriCode, null,
                operation);
    }

    @Override
    public void register(final String phone, final String password, final String veriCode,
            String inviteCode, final String operation) {
        // Registration succeeds the same way as a login: a user object in the response makes the
        // user logged in and stores the credentials.
        authUser(phone, password, "REGISTER", veriCode, inviteCode,
                operation);
    }

    private void authUser(final String phone, final String password, final String operate_param,
            final String veriCode, String inviteCode, final String operation) {
        // Shared request builder for LOGON, REGISTER and RESET. The final parameters stay captured
        // by the callback, which uses phone and password to fill mUser and mLoginStatus after a
        // successful response.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("operate", operate_param);
        if (inviteCode != null) {
            params.put("invite_code", inviteCode);
        }
        if ("REGISTER".equals(operate_param)) {
            // The ver_ind flag is added only for registration. Login and reset send just phone,
            // password, operate and the optional token.
            params.put("ver_ind", "1");
        }
        if (veriCode != null) {
            // The verification proof is genToken over the phone and code joined by a semicolon:
            // for phone P and code C the input is "P;C". If genToken returns null, the token key
            // is simply left out.
            String token = EncryptUtil.genToken(phone + ";" + veriCode);
            if (token != null) {
                params.put("token", token);
            }
        }
        // Only the parameter names are logged here, not their values.
        LogUtil.d(TAG, "authUser params:" + params.keySet().toString());
        mConn.post("https://www.carrental.example/app/Authenticate/authenuser", params, new ConnListener() {

            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "authUser response:" + response);
                // Both LOGON and REGISTER expect a full user object back. Every other operate
                // value falls to the RESET branch or gets no callback at all, but the three
                // callers only ever pass LOGON, REGISTER or RESET.
                if ("LOGON".equals(operate_param)
                        || "REGISTER".equals(operate_param)) {
                    Type type = new TypeToken<UserBean>() {
                    }.getType();
                    UserBean user = GsonUtil.fromJson(response, type);
                    // A non-empty verify_status is the sign that the response really was a user.
                    // Any other shape is treated as a failure and reparsed for a reason.
                    if (user != null && !TextUtils.isEmpty(user.getVerify_status())) {
                        mUser = user;
                        // The response does not carry the credentials, so phone and password are
                        // copied in from the request for later requests and password checks.
                        mUser.setPhone(phone);
                        mUser.setPassword(password);
                        // The session token uses the same genToken form as the verification token
                        // but with the password: "P;password". Profile requests send this value,
                        // and updatePassword recomputes it after a change.
                        mUser.setToken(EncryptUtil.genToken(phone + ";" + password));
                        mLoginStatus.setPhone(phone);
                        mLoginStatus.setPassword(password);
                        // Setting wasLogin is what lets loginFromLocalStatus and updateUserInfo
                        // log in again later without asking for the password.
                        mLoginStatus.setWasLogin(true);
                        if (mActionListener != null) {
                            mActionListener.onSuccess(operation);
                        }
                    } else {
                        Type type2 = new TypeToken<ResultBean>() {
                        }.getType();
                        // The same response is parsed a second time, now as a ResultBean, only to
                        // pull out a reason. If that parse also fails, the reason stays an empty
                        // string.
                        ResultBean result = GsonUtil.fromJson(response, type2);
                        String reason = "";
                        if (result != null && result.getReason() != null) {
                            reason = result.getReason();
                        }
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 4,
                                    reason);
                        }
                    }
                } else if ("RESET".equals(operate_param)) {
                    Type type = new TypeToken<ResultBean>() {
                    }.getType();
                    ResultBean result = GsonUtil.fromJson(response, type);
                    // A reset counts as successful only when the parsed result exists and its pass
                    // flag is set. A null parse and a false pass flag both end up as code 4.
                    if (result != null && result.isPass()) {
                        if (mActionListener != null) {
                            mActionListener.onSuccess(operation);
                        }
                    } else {
                        String reason = "";
                        if (result != null && result.getReason() != null) {
                            reason = result.getReason();
                        }
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 4,
                                    reason);
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    // A transport failure changes no state and always reports code 3 with an empty
                    // reason, whichever operate value was sent.
                    mActionListener.onFailure(operation, 3,
                            "");
                }
            }
        });
    }

    @Override
    public void fetchVeriCode(final String phone, final String operation) {
        // Asks the server to send a verification code to the phone. The code itself is never read
        // or stored here; it comes back later through register, resetPassword or authVeriCode.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // Unlike most requests, this log line prints the parameter values as well as their names.
        LogUtil.d(TAG, "fetchVeriCode params:" + params.toString());
        mConn.post("https://www.carrental.example/app/Authenticate/vericode/phone/", params, new ConnListener() {

            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "fetchVeriCode response:" + response);
                Type type = new TypeToken<VeriCodeBean>() {
                }.getType();
                VeriCodeBean veriCodeBean = GsonUtil.fromJson(response, type);
                // Success is judged only by a positive valid_period. Zero, a negative value or an
                // unparsable response all fail with code 4 and an empty reason, because no reason
                // field is read on this path.
                if (veriCodeBean != null && veriCodeBean.valid_period > 0) {
                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation,
                                4, "");
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3,
                            "");
                }
            }
        });
    }

    @Override
    public void authVeriCode(String phone, String vericode, final String operation) {
        // Checks a code with the server without touching mUser or mLoginStatus; only the pass flag
        // decides the callback.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("vericode", vericode);
        LogUtil.d(TAG, "authVeriCode params:" + params.keySet().toString());
        mConn.post("https://www.carrental.example/app/Authenticate/authencode", params, new ConnListener() {

            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "authVeriCode response:" + response);
                Type type = new TypeToken<ResultBean>() {
                }.getType();
                ResultBean result = GsonUtil.fromJson(response, type);
                if (result != null && result.isPass()) {
                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                    String reason = "";
                    if (result != null && result.getReason() != null) {
                        reason = result.getReason();
                    }
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation,
                                4, reason);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3,
                            "");
                }
            }
        });
    }

    @Override
    public void updateUser(final UserBean update, final String operation) {
        // Like every profile call that sends the session token, this fails with code 1 when there
        // is no logged-in user, without sending anything.
        if (mUser == null) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 1, "");
            }
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // Phone and token from the stored user identify the session, so updates always apply to
        // the currently logged-in account.
        params.put("phone", mUser.getPhone());
        params.put("token", mUser.getToken());
        // Only non-null fields of the update are sent. An empty string is still sent, unlike
        // submitUserInfo, which skips empty values.
        if (update.getVerify_status() != null) {
            params.put("verify_status", update.getVerify_status());
        }
        if (update.getBank() != null) {
            params.put("bank", update.getBank());
        }
        if (update.getBank_card() != null) {
            params.put("bank_card", update.getBank_card());
        }
        LogUtil.d(TAG, "updateUser params:" + params.keySet().toString());
        mConn.post("https://www.carrental.example/app/User/update", params, new ConnListener() {

            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "updateUser response:" + response);
                Type type2 = new TypeToken<ResultBean>() {
                }.getType();
                ResultBean result = GsonUtil.fromJson(response, type2);
                if (result != null && result.isPass()) {
                    // After a pass, the same non-null tests copy exactly the sent fields into
                    // mUser, so the local copy changes only when the server accepted the change.
                    if (update.getVerify_status() != null) {
                        mUser.setVerify_status(update.getVerify_status());
                    }
                    if (update.getBank() != null) {
                        mUser.setBank(update.getBank());
                    }
                    if (update.getBank_card() != null) {
                        mUser.setBank_card(update.getBank_card());
                    }
                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                    String reason = "";
                    if (result != null && result.getReason() != null) {
                        reason = result.getReason();
                    }
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 4,
                                reason);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3,
                            "");
                }
            }
        });
    }

    @Override
    public void updateUserInfo(String operation) {
        // Refreshes the profile by running a full LOGON with the stored credentials, which
        // replaces the whole mUser object. Without a stored login it fails with code 4.
        if (mLoginStatus.isWasLogin()) {
            authUser(mLoginStatus.getPhone(), mLoginStatus.getPassword(),
                    "LOGON", null, null, operation);
        } else {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 4, "");
            }
        }
    }

    @Override
    public void acceptInvite(String inviteCode, final String operation) {
        // Unlike the other profile calls, a missing user or phone here fails with code 4 rather
        // than 1. This request sends no token, only the phone and invite code.
        if (mUser == null || TextUtils.isEmpty(mUser.getPhone())) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 4, "");
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone", mUser.getPhone());
            params.put("invite_code", inviteCode);
            // This log line prints the values too, including the invite code.
            LogUtil.d(TAG, "acceptInvite params:" + params.toString());
            mConn.post("https://www.carrental.example/app/User/acceptinvite", params, new ConnListener() {

                @Override
                public void onSuccess(String response) {
                    LogUtil.d(TAG, "acceptInvite response:" + response);
                    Type type2 = new TypeToken<ResultBean>() {
                    }.getType();
                    ResultBean result = GsonUtil.fromJson(response, type2);
                    if (result != null && result.isPass()) {
                        if (mActionListener != null) {
                            mActionListener.onSuccess(operation);
                        }
                    } else {
                        String reason = "";
                        if (result != null && result.getReason() != null) {
                            reason = result.getReason();
                        }
                        // On success nothing local changes; only the listener is told.
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 4,
                                    reason);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 3,
                                "");
                    }
                }
            });
        }
    }

    @Override
    public void submitCompanyEmail(String companyOrSchool, String companyEmailOrStudentId,
            String weixin, final String operation) {
        // The three values are put into the request as given, with no empty-value filtering. This
        // endpoint is shared with submitUserInfo, updateSignature and updateEmergencyContacts.
        if (mUser == null) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 1, "");
            }
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", mUser.getPhone());
        params.put("token", mUser.getToken());
        params.put("company", companyOrSchool);
        params.put("comp_mail", companyEmailOrStudentId);
        params.put("wx_id", weixin);
        LogUtil.d(TAG, "submitCompanyEmail params:" + params.keySet().toString());
        mConn.post("https://www.carrental.example/app/User/submitinfo", params, new ConnListener() {

            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "submitCompanyEmail response:" + response);
                Type type2 = new TypeToken<ResultBean>() {
                }.getType();
                ResultBean result = GsonUtil.fromJson(response, type2);
                // A pass updates nothing in mUser, so the company, mail and wx_id values exist
                // only on the server until the next LOGON brings back a new user object.
                if (result != null && result.isPass()) {
                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                    String reason = "";
                    if (result != null && result.getReason() != null) {
                        reason = result.getReason();
                    }
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 4,
                                reason);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3,
                            "");
                }
            }
        });
    }

    @Override
    public void submitUserInfo(final String realName, final String gender, final String birthday,
            final String email, final String operation) {
        if (mUser == null) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 1, "");
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone", mUser.getPhone());
            params.put("token", mUser.getToken());
            // Empty or null fields are left out of the request entirely, so the server only sees
            // the values the caller actually supplied.
            if (!TextUtils.isEmpty(realName)) {
                params.put("real_name", realName);
            }
            if (!TextUtils.isEmpty(gender)) {
                params.put("sex", gender);
            }
            if (!TextUtils.isEmpty(birthday)) {
                // The birthday argument is sent under the "age" key and stored through setAge,
                // keeping the request and the local field in step.
                params.put("age", birthday);
            }
            if (!TextUtils.isEmpty(email)) {
                params.put("mail", email);
            }
            LogUtil.d(TAG, "submitUserInfo params:" + params.keySet().toString());
            mConn.post("https://www.carrental.example/app/User/submitinfo", params, new ConnListener() {

                @Override
                public void onSuccess(String response) {
                    LogUtil.d(TAG, "submitUserInfo response:" + response);
                    Type type2 = new TypeToken<ResultBean>() {
                    }.getType();
                    ResultBean result = GsonUtil.fromJson(response, type2);
                    if (result != null && result.isPass()) {
                        // The same isEmpty tests run again after a pass, so mUser gets exactly the
                        // fields that were sent and keeps its old values for the rest.
                        if (!TextUtils.isEmpty(realName)) {
                            mUser.setReal_name(realName);
                        }
                        if (!TextUtils.isEmpty(gender)) {
                            mUser.setSex(gender);
                        }
                        if (!TextUtils.isEmpty(birthday)) {
                            mUser.setAge(birthday);
                        }
                        if (!TextUtils.isEmpty(email)) {
                            mUser.setMail(email);
                        }
                        if (mActionListener != null) {
                            mActionListener.onSuccess(operation);
                        }
                    } else {
                        String reason = "";
                        if (result != null && result.getReason() != null) {
                            reason = result.getReason();
                        }
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 4,
                                    reason);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 3,
                                "");
                    }
                }
            });
        }
    }

    @Override
    public void updateSignature(final String signature, final String operation) {
        if (mUser == null) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 1, "");
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone", mUser.getPhone());
            params.put("token", mUser.getToken());
            // The signature is sent as given, even when empty, and after a pass it is stored on
            // mUser unchanged.
            params.put("signature", signature);
            LogUtil.d(TAG, "updateSignature params:" + params.keySet().toString());
            mConn.post("https://www.carrental.example/app/User/submitinfo", params, new ConnListener() {

                @Override
                public void onSuccess(String response) {
                    LogUtil.d(TAG, "updateSignature response:" + response);
                    Type type2 = new TypeToken<ResultBean>() {
                    }.getType();
                    ResultBean result = GsonUtil.fromJson(response, type2);
                    if (result != null && result.isPass()) {
                        mUser.setSignature(signature);
                        if (mActionListener != null) {
                            mActionListener.onSuccess(operation);
                        }
                    } else {
                        String reason = "";
                        if (result != null && result.getReason() != null) {
                            reason = result.getReason();
                        }
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 4,
                                    reason);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 3,
                                "");
                    }
                }
            });
        }
    }

    @Override
    public void updateEmergencyContacts(final String contacts, final String operation) {
        if (mUser == null) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 1, "");
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone", mUser.getPhone());
            params.put("token", mUser.getToken());
            // All contacts travel as one string under the emergency key. After a pass, the same
            // string is stored on mUser.
            params.put("emergency", contacts);
            LogUtil.d(TAG, "updateEmergencyContacts params:" + params.keySet().toString());
            mConn.post("https://www.carrental.example/app/User/submitinfo", params, new ConnListener() {

                @Override
                public void onSuccess(String response) {
                    LogUtil.d(TAG, "updateEmergencyContacts response:" + response);
                    Type type2 = new TypeToken<ResultBean>() {
                    }.getType();
                    ResultBean result = GsonUtil.fromJson(response, type2);
                    if (result != null && result.isPass()) {
                        mUser.setEmergency(contacts);
                        if (mActionListener != null) {
                            mActionListener.onSuccess(operation);
                        }
                    } else {
                        String reason = "";
                        if (result != null && result.getReason() != null) {
                            reason = result.getReason();
                        }
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 4,
                                    reason);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 3,
                                "");
                    }
                }
            });
        }

    }

    @Override
    public void updatePassword(final String oldPassword, final String newPassword,
            final String operation) {
        if (mUser == null) {
            if (mActionListener != null) {
                mActionListener.onFailure(operation, 1, "");
            }
        } else {
            // The old password is checked locally against the one stored at login before any
            // request is made. A mismatch fails with code 4 and a fixed local message, and no
            // network call happens.
            if (!mUser.getPassword().equals(oldPassword)) {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 4, "密码不正确");
                }
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("phone", mUser.getPhone());
                // After the check above this equals oldPassword; the stored copy is what gets
                // sent.
                params.put("old_password", mUser.getPassword());
                // The token still derives from the old password, since the new one is not active
                // until the server accepts the change.
                params.put("token", mUser.getToken());
                params.put("password", newPassword);
                LogUtil.d(TAG, "updatePassword params:" + params.keySet().toString());
                mConn.post("https://www.carrental.example/app/Authenticate/changepwd", params, new ConnListener() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtil.d(TAG, "updatePassword response:" + response);
                        Type type2 = new TypeToken<ResultBean>() {
                        }.getType();
                        ResultBean result = GsonUtil.fromJson(response, type2);
                        if (result != null && result.isPass()) {
                            mUser.setPassword(newPassword);
                            // After a pass, the token is rebuilt from the new password,
                            // "P;newPassword", so later profile requests stay valid. mLoginStatus
                            // gets the new password so silent re-login keeps working, while its
                            // stored phone is left as it was.
                            mUser.setToken(EncryptUtil.genToken(mUser.getPhone() + ";"
                                    + newPassword));
                            mLoginStatus.setPassword(newPassword);
                            mLoginStatus.setWasLogin(true);
                            if (mActionListener != null) {
                                mActionListener.onSuccess(operation);
                            }
                        } else {
                            String reason = "";
                            if (result != null && result.getReason() != null) {
                                reason = result.getReason();
                            }
                            if (mActionListener != null) {
                                mActionListener.onFailure(operation,
                                        4, reason);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation,
                                    3, "");
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean wasLoggedOn() {
        // Reports whether stored credentials are available for re-login, independent of mUser. For
        // example, a status bean given through setLoginStatus can make this true while isLoggedOn
        // is still false.
        return mLoginStatus.isWasLogin();
    }

    @Override
    public boolean isLoggedOn() {
        // True exactly when a user object is held, meaning a LOGON or REGISTER succeeded and no
        // logout has happened since.
        return mUser != null;
    }

    @Override
    public void logout() {
        // Logout is local only and sends no request. It clears the stored password and flag but
        // keeps the phone, so getPhone can still return it.
        mLoginStatus.setPassword("");
        mLoginStatus.setWasLogin(false);
        mUser = null;
        // Uses a fixed operation tag rather than a caller-supplied one, and calls the listener
        // without a null check.
        mActionListener.onSuccess("UserAction_logout");
    }

    @Override
    public void setUserId(String url) {
        // Sets a value on the local user only, with no request. It does nothing when there is no
        // user or the value is null, and otherwise fires the fixed UserAction_updateUser tag. A
        // later LOGON replaces mUser and with it this value.
        if (mUser != null && url != null) {
            mUser.setId(url);
            mActionListener.onSuccess("UserAction_updateUser");
        }
    }

    @Override
    public void setUserDriverLicense(String url) {
        // Same local-only rule as setUserId: the value is kept until mUser is cleared or replaced
        // by the next successful LOGON or REGISTER.
        if (mUser != null && url != null) {
            mUser.setDriver_license(url);
            mActionListener.onSuccess("UserAction_updateUser");
        }
    }

    @Override
    public void setUserPortrait(String url) {
        // Same local-only rule as the other setUser methods; the portrait value lives only on the
        // current mUser object.
        if (mUser != null && url != null) {
            mUser.setPortrait(url);
            mActionListener.onSuccess("UserAction_updateUser");
        }

    }

    public void setLoginStatus(LoginStatusBean loginStatus) {
        // Replaces the whole status object, so the flag and credentials used for silent login come
        // from the given bean. It must not be null, because several methods dereference
        // mLoginStatus without a check.
        this.mLoginStatus = loginStatus;
    }

    public LoginStatusBean getLoginStatus() {
        // Returns the live object, not a copy, so changes made through it and by this class are
        // seen on both sides.
        return mLoginStatus;
    }

}
