/*
 * Sends the user's address book and invitation requests to the rental backend and keeps what comes
 * back. uploadContacts posts the phones of the list set through setContactses, then keeps, in
 * mVipContactses, the local contacts whose phone appears in the reply's "members".
 * sendVerifyRequest posts phone:name pairs, and sendInvite keeps the parsed invite bean. Each
 * request tells the constructor's listener the caller's operation tag, or code 3 when the
 * connection fails and 4 when the reply is rejected. setContactses must come before
 * uploadContacts; otherwise the empty list made by the constructor is sent.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.ContactsAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.ContactsBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.bean.SendInviteBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录动作实现
 */
public class ContactsActionImpl implements ContactsAction {
    private static final String TAG = "ContactsActionImpl";

    private ActionListener mActionListener;
    private HttpConnection mConn;
    /**
     * Holds the same ContactsBean objects as mContactses, not copies, and is cleared and refilled
     * by each upload reply.
     */
    private List<ContactsBean> mVipContactses; 
    private List<ContactsBean> mContactses;
    /**
     * Holds whatever the last sendInvite reply parsed to, even when that reply was reported as a
     * failure.
     */
    private SendInviteBean mSendInvite;

    public ContactsActionImpl(HttpConnection conn, ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        mContactses = new ArrayList<ContactsBean>();
        mVipContactses = new ArrayList<ContactsBean>();
        mSendInvite = new SendInviteBean();
    }

    /**
     * Does nothing; notifications always go to the listener given to the constructor.
     */
    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    @Override
    public void uploadContacts(String phone, final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);

        final StringBuffer contactsStrBuffer = new StringBuffer();

        // Joins phones with ";" and no trailing separator: "111", "222", "333" become
        // "111;222;333", and an empty list sends "".
        for (int i = 0; i < mContactses.size(); i++) {
            if (i == mContactses.size() - 1) {
                contactsStrBuffer.append(mContactses.get(i).getPhone());
            } else {
                contactsStrBuffer.append(mContactses.get(i).getPhone()).append(";");
            }
        }

        String addrlist = contactsStrBuffer.toString();
        params.put("addrlist", addrlist);
        LogUtil.d(TAG, "uploadContacts params:" + params.toString());

        this.mConn.post("https://www.rental.example/rental/User/uploadaddr", params, new ConnListener() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "uploadContacts response:" + response);

                List<String> phones = new ArrayList<String>();
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // If the reply is not JSON, the error is printed and phones stays an empty
                    // list, so the VIP list is emptied and success is still reported.
                    phones = Arrays.asList(jsonObj.optString("members").split(";"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (phones != null) {
                	mVipContactses.clear();
                    // For each returned phone, every local contact with that phone is added, so
                    // the result follows the reply's order and a phone listed twice adds its
                    // contact twice.
                    for (String phone : phones) {
                        // mContactses is read at reply time, so a list set between request and
                        // reply is the one matched.
                        for (ContactsBean contacts : mContactses) {
                            if (phone.equals(contacts.getPhone())) {
                            	mVipContactses.add(contacts);
                            }
                        }
                    }

                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 4, "");
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3, "");
                }
            }
        });

    }

    @Override
    public void sendVerifyRequest(String phone, String name, List<ContactsBean> contactses, final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("name", name);

        final StringBuffer rqstlist = new StringBuffer();

        // Builds "phone:name" pairs joined by ";": phones 111 and 222 with names a and b give
        // "111:a;222:b".
        for (int i = 0; i < contactses.size(); i++) {
            if (i == contactses.size() - 1) {
                rqstlist.append(contactses.get(i).getPhone()).append(":")
                        .append(contactses.get(i).getName());
            } else {
                rqstlist.append(contactses.get(i).getPhone()).append(":")
                        .append(contactses.get(i).getName()).append(";");
            }
        }
        params.put("rqstlist", rqstlist.toString());
        LogUtil.d(TAG, "sendVerifyRequest params:" + params.toString());

        this.mConn.post("https://www.rental.example/rental/User/sendrequest", params, new ConnListener() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "sendVerifyRequest response:" + response);
                Type type = new TypeToken<ResultBean>() {
                }.getType();
                ResultBean result = GsonUtil.fromJson(response, type);
                // Success needs both a parsed reply and isPass(); anything else falls through to a
                // code 4 failure.
                if (result != null && result.isPass()) {
                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                	String reason = "";
                    // The server's reason is passed on when present, otherwise an empty string.
                    if (result != null && result.getReason() != null) {
                    	reason = result.getReason();
                    }

                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 4, reason);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3, "");
                }
            }
        });
    }

    @Override
    public void sendInvite(String category, String phone, String invite_code, String platform, final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("category", category);
        params.put("phone", phone);
        params.put("invite_code", invite_code);
        params.put("platform", platform);
        LogUtil.d(TAG, "sendInvite params:" + params.toString());

        this.mConn.post("https://www.rental.example/rental/User/sendinvite", params, new ConnListener() {
            @Override
            public void onSuccess(String response) {
            	LogUtil.d(TAG, "sendInvite response:" + response);
                Type type = new TypeToken<SendInviteBean>() {
                }.getType();
                // Assigned before the check, so a failed reply still overwrites the previous
                // invite.
                mSendInvite = GsonUtil.fromJson(response, type);
                // A reply counts as success only if it carries a non-empty invite_code.
                if (mSendInvite != null && !TextUtils.isEmpty(mSendInvite.invite_code)) {
                    if (mActionListener != null) {
                        mActionListener.onSuccess(operation);
                    }
                } else {
                    // The same reply text is parsed again as a ResultBean only to extract a
                    // failure reason.
                    Type type1 = new TypeToken<ResultBean>() {
                    }.getType();
                    ResultBean result = GsonUtil.fromJson(response, type1);
                    
                    String reason = "";
                    if (result != null && result.getReason() != null) {
                        reason = result.getReason();
                    }

                    if (mActionListener != null) {
                        mActionListener.onFailure(operation, 4, reason);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure(operation, 3, "");
                }
            }
        });
    }

    @Override
    public SendInviteBean getSendInvite() {
		return mSendInvite;
	}

	@Override
	public List<ContactsBean> getVipContactses() {
		return mVipContactses;
	}

	/**
	 * Keeps the caller's list itself, which later uploads send and upload replies match against.
	 */
	public void setContactses(List<ContactsBean> contactses) {
		this.mContactses = contactses;
	}
}
