/*
 * Runs user account actions on a worker handler against a UserActionImpl, which is given this
 * proxy as its listener so that results come back through onSuccess and onFailure. Those callbacks
 * re-post each result to the main handler and pass it to every attached listener, tagged with the
 * caller's operation string. Login status is the shared state. It is loaded from SharedPreferences
 * on the worker at construction and written back after a login, logout or updatePassword success.
 * Queries, logout and the URL setters skip the worker and call the impl directly on the caller's
 * thread.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.impl.UserActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.EncryptUtil;
import com.bravario.car.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs user actions on the worker handler and delivers results to the
 * attached listeners on the main handler.
 */
public class UserActionProxy implements UserAction, ActionListener {

	/**
	 * Used to read and write the stored login status and to resolve the localized failure
	 * messages.
	 */
	private Context mContext;
	/**
	 * Iterated on mHandler's thread each time a result is delivered. Duplicates are allowed, so a
	 * listener attached twice is notified twice per result.
	 */
	private List<ActionListener> listeners;

	private UserActionImpl mImpl;
	private Handler mHandler;
	private Handler mWorker;

	public UserActionProxy(Handler worker, Handler handler, Context context,
			HttpConnection connection) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		// Passing this makes the impl report results to this proxy rather than straight to
		// listeners, so status persistence and message localization happen first.
		mImpl = new UserActionImpl(connection, this);
		listeners = new ArrayList<ActionListener>();

		// Queued before any action the caller can post, so the stored login status is restored
		// before later tasks run on the same worker.
		mWorker.post(new Runnable_init());
	}

	@Override
	public void attach(ActionListener actionListener) {
		// Null is ignored, but there is no duplicate check.
		if (actionListener != null) {
			listeners.add(actionListener);
		}
	}

	@Override
	public void detach(ActionListener actionListener) {

		if (actionListener != null) {
			// List.remove drops only the first match, so a listener attached twice needs two
			// detach calls.
			if (listeners.contains(actionListener)) {
				listeners.remove(actionListener);
			}
		}
	}

	@Override
	public UserBean getUser() {
		// Answers on the calling thread straight from the impl, without waiting for queued worker
		// tasks.
		return mImpl.getUser();
	}

	@Override
	public String getPhone() {
		return mImpl.getPhone();
	}

	@Override
	public void login(String phone, String password, String operation) {
		// Each async action copies its arguments into a task, posts it and returns at once. The
		// outcome arrives later through the listeners, carrying the same operation string.
		mWorker.post(new Runnable_login(phone, password, operation));
	}

	@Override
	public void loginFromLocalStatus(String operation) {
		mWorker.post(new Runnable_loginFromLocalStatus(operation));
	}

	@Override
	public void resetPassword(String phone, String password, String veriCode,
			String operation) {
		mWorker.post(new Runnable_resetPassword(phone, password, veriCode,
				operation));
	}

	@Override
	public void register(String phone, String password, String veriCode,
			String inviteCode, String operation) {
		mWorker.post(new Runnable_register(phone, password, veriCode, inviteCode,
				operation));
	}

	@Override
	public void fetchVeriCode(String phone, String operation) {
		mWorker.post(new Runnable_fetchVeriCode(phone, operation));
	}

	@Override
	public void authVeriCode(String phone, String veriCode, String operation) {
		mWorker.post(new Runnable_authVeriCode(phone, veriCode, operation));
	}

	@Override
	public void updateUser(UserBean update, String operation) {
		mWorker.post(new Runnable_updateUser(update, operation));
	}

	@Override
	public void updateUserInfo(final String operation) {
		mWorker.post(new Runnable_updateUserInfo(operation));
	}

	@Override
	public void acceptInvite(String inviteCode, String operation) {
		mWorker.post(new Runnable_acceptInvite(inviteCode, operation));
	}

	@Override
	public void submitCompanyEmail(String companyOrSchool, String companyEmailOrStudentId,
			String weixin, String operation) {
		mWorker.post(new Runnable_submitCompanyEmail(companyOrSchool, companyEmailOrStudentId,
				weixin, operation));
	}

	@Override
	public void submitUserInfo(String realName, String gender,
			String birthday, String email, String operation) {
		mWorker.post(new Runnable_submitUserInfo(realName, gender, birthday,
				email, operation));
	}

	@Override
	public void updateSignature(String signature, String operation) {
		mWorker.post(new Runnable_updateSignature(signature, operation));
	}

	@Override
	public void updateEmergencyContacts(String contacts, String operation) {
		mWorker.post(new Runnable_updateEmergencyContacts(contacts, operation));
	}

	@Override
	public void updatePassword(String oldPassword, String newPassword,
			String operation) {
		mWorker.post(new Runnable_updatePassword(oldPassword, newPassword, operation));
	}

	@Override
	public boolean wasLoggedOn() {
		// Like the other queries, this reads impl state synchronously and does not wait for queued
		// worker tasks.
		return mImpl.wasLoggedOn();
	}

	@Override
	public boolean isLoggedOn() {
		return mImpl.isLoggedOn();
	}

	@Override
	public void logout() {
		// Called directly on the caller's thread, not posted to mWorker.
		mImpl.logout();
	}

	@Override
	public void setUserId(String url) {
		// The URL setters forward the value to the impl unchanged and synchronously.
		mImpl.setUserId(url);
	}

	@Override
	public void setUserDriverLicense(String url) {
		mImpl.setUserDriverLicense(url);

	}

	@Override
	public void setUserPortrait(String url) {
		mImpl.setUserPortrait(url);
	}

	@Override
	public void onSuccess(final String operation) {

		// Only these three operation strings persist the impl's current login status, and the
		// write happens on the thread that invoked onSuccess, before listeners are notified. Every
		// other operation is only forwarded.
		if ("UserAction_login".equals(operation)) {

			SharedPreferencesUtil.LoginStatus.setLoginStatus(mContext,
					mImpl.getLoginStatus());

		} else if ("UserAction_logout".equals(operation)) {

			SharedPreferencesUtil.LoginStatus.setLoginStatus(mContext,
					mImpl.getLoginStatus());

		}else if ("UserAction_updatePassword".equals(operation)){

			SharedPreferencesUtil.LoginStatus.setLoginStatus(mContext,
					mImpl.getLoginStatus());

		}

		// Listeners run on mHandler's thread, after any status write above has completed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						l.onSuccess(operation);
					}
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
				for (ActionListener l : listeners) {
					if (l != null) {

						// Replace the reason with a localized message for known error codes
						String tip = reason;
						// For example, errCode 2 replaces any reason with msg_err_network. errCode
						// 4 with an empty reason becomes msg_err_fail, but with a non-empty reason
						// it keeps that reason. An unlisted code such as 5 passes the reason
						// through unchanged.
						switch (errCode) {
						case 2:
							tip = mContext.getString(R.string.msg_err_network);
							break;

						case 3:
							tip = mContext.getString(R.string.msg_err_time_out);
							break;

						case 1:
							tip = mContext.getString(R.string.msg_err_params);
							break;

						case 4:
							if (TextUtils.isEmpty(tip)) {
								tip = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}

						l.onFailure(operation, errCode, tip);
					}
				}
			}
		});
	}

	/**
	 * Runs first on the worker. If the stored status says a login happened before, it logs in
	 * again with the operation "UserAction_login". A success then re-persists the status and
	 * notifies listeners under that operation.
	 */
	class Runnable_init implements Runnable {

		@Override
		public void run() {
			mImpl.setLoginStatus(SharedPreferencesUtil.LoginStatus
					.getLoginStatus(mContext));

			if (mImpl.getLoginStatus().isWasLogin()) {
				mImpl.loginFromLocalStatus("UserAction_login");
			}
		}
	}

	/**
	 * The action tasks capture their arguments when posted. Each run forwards them to the matching
	 * impl method on the worker thread.
	 */
	class Runnable_login implements Runnable {
		private String phone;
		private String password;
		private String operation;

		public Runnable_login(String phone, String password, String operation) {
			this.phone = phone;
			this.password = password;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.login(phone, password, operation);
		}
	}

	class Runnable_loginFromLocalStatus implements Runnable {
		private String operation;

		public Runnable_loginFromLocalStatus(String operation) {
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.loginFromLocalStatus(operation);
		}
	}

	class Runnable_resetPassword implements Runnable {
		private String phone;
		private String password;
		private String code;
		private String operation;

		public Runnable_resetPassword(String phone, String password,
				String code, String operation) {
			this.phone = phone;
			this.password = password;
			this.code = code;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.resetPassword(phone, password, code, operation);
		}
	}

	class Runnable_register implements Runnable {
		private String phone;
		private String password;
		private String code;
		private String operation;
		private String inviteCode;

		public Runnable_register(String phone, String password, String code,
				String inviteCode, String operation) {
			this.phone = phone;
			this.password = password;
			this.code = code;
			this.operation = operation;
			this.inviteCode = inviteCode;
		}

		@Override
		public void run() {
			mImpl.register(phone, password, code, inviteCode, operation);
		}
	}

	class Runnable_fetchVeriCode implements Runnable {
		private String phone;
		private String operation;

		public Runnable_fetchVeriCode(String phone, String operation) {
			this.phone = phone;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.fetchVeriCode(phone, operation);
		}
	}

	class Runnable_authVeriCode implements Runnable {
		private String phone;
		private String code;
		private String operation;

		public Runnable_authVeriCode(String phone, String code, String operation) {
			this.phone = phone;
			this.code = code;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.authVeriCode(phone, code, operation);
		}
	}

	class Runnable_updateUser implements Runnable {
		private UserBean update;
		private String operation;

		public Runnable_updateUser(UserBean update, String operation) {
			this.update = update;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.updateUser(update, operation);
		}
	}

	class Runnable_updateUserInfo implements Runnable {
		private String operation;

		public Runnable_updateUserInfo(String operation) {
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.updateUserInfo(operation);
		}
	}

	class Runnable_acceptInvite implements Runnable {
		/**
		 * Holds the value passed to acceptInvite as inviteCode.
		 */
		private String invitetelnum;
		private String operation;

		public Runnable_acceptInvite(String invitetelnum, String operation) {
			this.invitetelnum = invitetelnum;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.acceptInvite(invitetelnum, operation);
		}
	}

	class Runnable_submitCompanyEmail implements Runnable {
		/**
		 * companyName and companyEmail receive the companyOrSchool and companyEmailOrStudentId
		 * arguments.
		 */
		private String companyName;
		private String companyEmail;
		private String weixin;
		private String operation;

		public Runnable_submitCompanyEmail(String companyName,
				String companyEmail, String weixin, String operation) {
			super();
			this.companyName = companyName;
			this.companyEmail = companyEmail;
			this.weixin = weixin;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.submitCompanyEmail(companyName, companyEmail, weixin,
					operation);
		}
	}

	class Runnable_submitUserInfo implements Runnable {
		private String realName;
		private String gender;
		private String birthday;
		private String email;
		private String operation;

		public Runnable_submitUserInfo(String realName, String gender,
				String birthday, String email, String operation) {
			super();
			this.realName = realName;
			this.gender = gender;
			this.birthday = birthday;
			this.email = email;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.submitUserInfo(realName, gender, birthday, email, operation);
		}
	}

	class Runnable_updateSignature implements Runnable {
		private String signature;
		private String operation;

		public Runnable_updateSignature(String signature, String operation) {
			this.signature = signature;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.updateSignature(signature, operation);
		}
	}

	class Runnable_updateEmergencyContacts implements Runnable {
		/**
		 * Holds the contacts string given to updateEmergencyContacts.
		 */
		private String urgentTelNum;
		private String operation;

		public Runnable_updateEmergencyContacts(String urgentTelNum, String operation) {
			this.urgentTelNum = urgentTelNum;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.updateEmergencyContacts(urgentTelNum, operation);
		}
	}

	class Runnable_updatePassword implements Runnable {
		private String oldPassword;
		private String newPassword;
		private String operation;

		public Runnable_updatePassword(String oldPassword, String newPassword,
									   String operation) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
			this.operation = operation;
		}

		@Override
		public void run() {
			// Both passwords are hashed with EncryptUtil.MD5 on the worker, so the impl only ever
			// receives the hashed values. Because the fields are overwritten, running the same
			// task instance twice would hash the passwords twice.
			oldPassword = EncryptUtil.MD5.MD5String(oldPassword);
			newPassword = EncryptUtil.MD5.MD5String(newPassword);

			// A success under "UserAction_updatePassword" makes onSuccess store the impl's login
			// status again.
			mImpl.updatePassword(oldPassword, newPassword, operation);
		}
	}
}
