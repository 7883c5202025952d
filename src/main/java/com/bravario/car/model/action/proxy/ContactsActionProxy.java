package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.ContactsAction;
import com.bravario.car.model.action.impl.ContactsActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.ContactsBean;
import com.bravario.car.model.bean.SendInviteBean;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 作为对象“好友间”ActionProxy
 * 
 * @see ContactsAction
 */
public class ContactsActionProxy implements ContactsAction, ActionListener {

    private Handler mWorker;
    private Handler mHandler;
    private Context mContext;

    private ContactsActionImpl mImpl;

    private List<ActionListener> listeners;

    public ContactsActionProxy(Handler worker, Handler handler, Context context,
            HttpConnection connection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;

        mImpl = new ContactsActionImpl(connection, this);

        listeners = new ArrayList<>();

    }

    @Override
    public void attach(ActionListener actionListener) {
        if (null != actionListener)
            listeners.add(actionListener);
    }

    @Override
    public void detach(ActionListener actionListener) {
        if (null != actionListener && listeners.contains(actionListener))
            listeners.remove(actionListener);
    }

    @Override
    public void uploadContacts(String phone, String operation) {
        // A null or empty phone is rejected before anything is queued and is reported as code 1
        // (parameter error).
        if (!TextUtils.isEmpty(phone)) {
            mWorker.post(new Runnable_uploadContacts(phone, operation));
        } else {
            onFailure(operation, 1, "");
        }
    }

    @Override
    public void sendVerifyRequest(String phone, String name,
            List<ContactsBean> contactses, String operation) {
        // Unlike uploadContacts, this and sendInvite check nothing and hand their arguments to the
        // worker as given.
        mWorker.post(new Runnable_sendVerifyRequest(phone, name, contactses,
                operation));
    }

    @Override
    public void sendInvite(String category, String phone, String invite_code,
            String platform, String operation) {
        mWorker.post(new Runnable_sendInvite(category, phone, invite_code,
                platform, operation));
    }

    class Runnable_sendInvite implements Runnable {

        /**
         * These defaults are always overwritten by the constructor, with null if the caller passes
         * null.
         */
        private String category = "";
        private String phone = "";
        private String invite_code = "";
        private String platform = "";
        private String operation = "";

        public Runnable_sendInvite(String category, String phone,
                String invite_code, String platform, String operation) {
            this.category = category;
            this.phone = phone;
            this.invite_code = invite_code;
            this.platform = platform;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.sendInvite(category, phone, invite_code, platform, operation);
        }

    }

    class Runnable_uploadContacts implements Runnable {

        private String phone = "";
        private String operation = "";

        public Runnable_uploadContacts(String phone, String operation) {
            this.phone = phone;
            this.operation = operation;
        }

        @Override
        public void run() {
            /* get contactses from phone */
            List<ContactsBean> contactses = ContactsUtils.getPhoneContracts(
                    mContext);

            // The contacts must be stored in mImpl before the upload, because uploadContacts
            // receives only the phone and operation.
            if (null != contactses) {
                mImpl.setContactses(contactses);
                mImpl.uploadContacts(phone, operation);
            } else {
                // This uses code 4 with a non-empty message, so the mapping in onFailure keeps
                // this message.
                onFailure(
                        operation,
                        4,
                        mContext.getString(R.string.could_not_get_contactses_msg));
            }
        }
    }

    class Runnable_sendVerifyRequest implements Runnable {

        private String phone = "";
        private String name = "";
        /**
         * The caller's list reference is kept, not copied. Changes made to it before run executes
         * are what get sent.
         */
        private List<ContactsBean> contactses;
        private String operation = "";

        public Runnable_sendVerifyRequest(String phone, String name,
                List<ContactsBean> contactses, String operation) {
            this.phone = phone;
            this.name = name;
            this.contactses = contactses;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.sendVerifyRequest(phone, name, contactses, operation);
        }
    }

    @Override
    public SendInviteBean getSendInvite() {
        return mImpl.getSendInvite();
    }

    @Override
    public List<ContactsBean> getVipContactses() {
        return mImpl.getVipContactses();
    }

    @Override
    public void onSuccess(final String operation) {

        // Listeners are notified on mHandler's thread, whichever thread reported the result.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (null != listener)
                        listener.onSuccess(operation);
                }
            }
        });
    }

    @Override
    public void onFailure(final String operation, final int errCode,
            final String reason) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (null != listener) {
                        String rsn = reason;

                        // Codes 1 to 3 replace the reason with a local message. Code 4 keeps a
                        // non-empty reason such as the contacts message above. Other codes pass
                        // the reason through unchanged.
                        switch (errCode) {
                        case 1:
                            rsn = mContext.getString(R.string.msg_err_params);
                            break;
                        case 2:
                            rsn = mContext.getString(R.string.msg_err_network);
                            break;
                        case 3:
                            rsn = mContext.getString(R.string.msg_err_time_out);
                            break;
                        case 4:
                            if (TextUtils.isEmpty(rsn)) {
                                rsn = mContext
                                        .getString(R.string.msg_err_fail);
                            }
                            break;
                        }

                        listener.onFailure(operation, errCode, rsn);
                    }
                }
            }
        });
    }

}
