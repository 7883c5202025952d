/*
 * Keeps the signed-in user's state and runs verification-code, logon, register, password reset and
 * profile update requests through the connection proxy. Each public request method checks its
 * arguments and posts a request object onto the worker thread. The proxy then asks that object for
 * its form fields through listParams and hands the reply to handleResponseJson or the error
 * handler, which parse it with Gson_S and post observer callbacks through mHandler. Two fields are
 * shared: the saved logon status (phone, password and an on/off flag, kept in private preferences)
 * and the Gson_User, which a successful logon or register sets and logoff clears. The status is
 * loaded on the worker in onCreate, and the worker runs its posts in order, so requests posted
 * after onCreate run after that load.
 */
package com.bravario.car.model.item;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravario.car.AppConstants;
import com.bravario.car.model.conn.ConnProxySimu;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_LogonStatus;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.model.item.gson.Gson_User;
import com.bravario.car.model.item.gson.Gson_VeriCode;
import com.bravario.car.push.JPusher;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_User extends Item_Base {
	/**
	 * Callbacks that the request handlers deliver through mHandler. Every observer registered on
	 * this item must implement it, because each one is cast to this type before it is called.
	 */
	public static interface Item_UserObserver extends Item_Observer {
		public void onVeriCodeGot(int period);
		public void onVeriCodeFailed();
		public void onVeriCodePass();
		public void onUserLoggedOn();
		public void onUserLoggedFailed(String reason);
		public void onUserLoggedOff();
		public void onUserInfoUpdated(boolean success);
		public void onResetFailed(String reason);
		public void onResetOK();
		public void onUpdateFailed();
		public void onUpdateOK();
	}
	
	/**
	 * Any operation should adopt this object.
	 */
	private Gson_LogonStatus mGson_LogonStatus;
	/**
	 * non-null when logon successfully.
	 */
	private Gson_User mGson_User;
	
	/**
	 * Returns the saved status parsed from JSON. When nothing has been stored yet, it returns a
	 * new status with empty phone and password and the flag off, so a first start behaves like a
	 * logged-off user.
	 */
	private Gson_LogonStatus loadLogonStatus() {
		SharedPreferences me = 
				mAppContext.getSharedPreferences("bravario_sp", Context.MODE_PRIVATE);
		String ls_json = me.getString("sp_logonstatus", "");
		Utils.Log.d("Item_User loadLogonStatus stored:" + !ls_json.equals(""));
		Gson_LogonStatus ls;
		if (!ls_json.equals("")) {
			Type type = new TypeToken<Gson_LogonStatus>(){}.getType();
			ls = Gson_S.fromJson(ls_json, type);
		} else {
			ls = new Gson_LogonStatus("", "", "off");
		}
		return ls;
	}
	
	/**
	 * Writes the status under the same key that loadLogonStatus reads. commit() is synchronous, so
	 * the value is stored before the worker moves on to its next step.
	 */
	private void saveLogonStatus(Gson_LogonStatus ls) {
		SharedPreferences me = 
				mAppContext.getSharedPreferences("bravario_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = me.edit();
		editor.putString("sp_logonstatus", Gson_S.toJson(ls));
		editor.commit();
	}
	
	public Item_User(Context app_context) {
		super(app_context);
	}
	
	public void onCreate() {
		super.onCreate();
		
		// Posts the logon runnable as soon as possible.
		// Order guaranteed by thread queue.
		mWorker.post(new Runnable() {

			@Override
			public void run() {
				//Load logon status.
				mGson_LogonStatus = loadLogonStatus();
				
				// wasLoggedOn is true when an earlier logon succeeded and was not logged off. The
				// saved phone and password are then reused, and the logon request is started
				// directly on this worker thread instead of being posted again.
				if (mGson_LogonStatus.wasLoggedOn()) {
					//Re-logon.
					Utils.Token.genToken(
							mGson_LogonStatus.phone + ";" + mGson_LogonStatus.password);
					
					// The token is set from "phone;password" before the request starts. No code
					// and no invite code are passed, so listParams adds neither a token nor an
					// invite_code field.
					WhichRunnable_AuthUser wr = new WhichRunnable_AuthUser(
							mGson_LogonStatus.phone, mGson_LogonStatus.password, 
							AUTHUSER_OPERATE_LOGON, null, null);
					wr.run();
				} else {
					// unbind JPusher.
					JPusher.getInstance(mAppContext).unbindAlias();
				}
			}
			
		});
		
		// With the simulated proxy, a fixed phone number runs the whole flow (fetch code, check
		// code, log on) at start-up. These requests are posted behind the status load above.
		if (mConnProxy instanceof ConnProxySimu) {
			fetchVeriCode("13800000000");
			authVeriCode("13800000000", "10001");
			authUser("13800000000", "12345678", AUTHUSER_OPERATE_LOGON, null);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * AuthVeriCode interface.
	 */
	private static final int WHICH_AUTHVERICODE = 3;
	/**
	 * Checks a verification code. The request sends phone and vericode, and the reply is reported
	 * to observers as a pass or a failure.
	 */
	class WhichRunnable_AuthVeriCode implements IWhich {
		String phone;
		String code;
		
		public WhichRunnable_AuthVeriCode(String phone, String code) {
			this.phone = phone;
			this.code = code;
		}
		
		public int which() {
			return WHICH_AUTHVERICODE;
		}
		
		public void run() {
			mConnProxy.authVeriCode(this, Item_User.this, true);
		}
		
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			map.put("vericode", code);
			
			return map;
		}
		
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_User handleResponseJson which:" + which +
					", json:" + json);
			
			Type type = new TypeToken<Gson_AuthResult>(){}.getType();
			final Gson_AuthResult gson = Gson_S.fromJson(json, type);
			if (gson != null) Utils.Log.d("Item_User handleResponseJson " +
					"WHICH_AUTHVERICODE gson:" + gson);
			
			// A reply that does not parse gives no callback at all. Only a parsed result chooses
			// between onVeriCodePass and onVeriCodeFailed.
			if (gson != null && gson.isPass()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onVeriCodePass();
						}
					}
					
				});
			} else if (gson != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onVeriCodeFailed();
						}
					}
					
				});
			}
		}
		
		/**
		 * Transport or server errors skip parsing and reach every observer as onItemError, with
		 * this item as the source.
		 */
		public void handleResposneError(IWhich which, final AppConstants.ErrorNO err) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Item_Observer obs : mObservers) {
						obs.onItemError(Item_User.this, err);
					}
				}
				
			});
		}
		
	}
	
	/**
	 * A null phone or code is dropped silently with no observer callback. Otherwise the check runs
	 * on the worker thread.
	 */
	public void authVeriCode(final String phone, final String code) {
		if (phone == null || code == null) {
			// Invalid input.
			return;
		}
		
		mWorker.post(new WhichRunnable_AuthVeriCode(phone, code));
	}
	
	/*
	 * FetchVeriCode interface.
	 */
	private static final int WHICH_FETCHVERICODE = 2;
	/**
	 * Asks the server to send a verification code to phone and reports how long the code stays
	 * valid.
	 */
	class WhichRunnable_FetchVeriCode implements IWhich {
		String phone;
		
		public WhichRunnable_FetchVeriCode(String phone) {
			this.phone = phone;
		}
		
		@Override
		public int which() {
			return WHICH_FETCHVERICODE;
		}
		
		public void run() {
			mConnProxy.fetchVeriCode(this, Item_User.this, true);
		}
		
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			
			return map;
		}
		
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_User handleResponseJson which:" + which +
					", json:" + json);
			Type type = new TypeToken<Gson_VeriCode>(){}.getType();
			final Gson_VeriCode gson = Gson_S.fromJson(json, type);
			if (gson != null) Utils.Log.d("Item_User handleResponseJson " +
					"WHICH_FETCHVERICODE gson:" + gson);
			
			// A positive valid_period is passed on as it is, so 60 gives onVeriCodeGot(60). Zero
			// still reports onVeriCodeGot(0). A negative value or an unparsed reply sends nothing.
			if (gson != null && gson.valid_period > 0) {
				final int valid_period = gson.valid_period;
				
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onVeriCodeGot(valid_period);
						}
					}
					
				});
			} else if (gson != null && gson.valid_period == 0) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onVeriCodeGot(0);
						}
					}
					
				});
			}
		}
		
		public void handleResposneError(IWhich which, final AppConstants.ErrorNO err) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Item_Observer obs : mObservers) {
						obs.onItemError(Item_User.this, err);
					}
				}
				
			});
		}
		
	}
	/**
	 * A null phone returns without any callback.
	 */
	public void fetchVeriCode(final String phone) {
		if (phone == null) {
			// Do nothing without phone number.
			return;
		}
		
		mWorker.post(new WhichRunnable_FetchVeriCode(phone));
	}
	
	/*
	 * AuthUser interface.
	 */
	private static final String AUTHUSER_OPERATE_LOGON = "LOGON";
	private static final String AUTHUSER_OPERATE_RESET = "RESET";
	private static final String AUTHUSER_OPERATE_REGISTER = "REGISTER";
	private static final int WHICH_AUTHUSER = 1;
	/**
	 * One request type for LOGON, REGISTER and RESET. The operate value is sent to the server and
	 * also picks how the reply is parsed: LOGON and REGISTER expect a Gson_User, and RESET expects
	 * a pass/fail result.
	 */
	class WhichRunnable_AuthUser implements IWhich {
		String phone;
		String password;
		String operate;
		String code;
		String invite_code;
		
		public WhichRunnable_AuthUser(String phone, String password, String operate, String code, String invite_code) {
			this.phone = phone;
			this.password = password;
			this.operate = operate;
			this.code = code;
			this.invite_code = invite_code;
		}
		
		@Override
		public int which() {
			return WHICH_AUTHUSER;
		}
		
		public void run() {
			mConnProxy.authUser(this, Item_User.this, true);
		}
		
		/**
		 * phone, password and operate come from the request passed in (cast to this class), while
		 * invite_code and code are read from this object. The token is built by genTokenEx from
		 * "phone;code", so for phone 138… and code 1234 the input is "138…;1234". It is added only
		 * when genTokenEx returns non-null. A null code sends no token field.
		 */
		public Map<String, String> listParams(IWhich which) {
			WhichRunnable_AuthUser wr = (WhichRunnable_AuthUser)which;
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", wr.phone);
			map.put("password", wr.password);
			map.put("operate", wr.operate);
			if (invite_code != null) {
				map.put("invite_code", invite_code);
			}
			
			if (code != null) {
				String token = Utils.Token.genTokenEx(wr.phone + ";" + code);
				Utils.Log.d("Item_User listParams token generated:" + (token != null));
				
				if (token != null) {
					//Token it is.
					map.put("token", token);
				}
				
			}
			
			return map;
		}
		
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_User handleResponseJson which:" + which +
					", json:" + json);
			Type type;
			WhichRunnable_AuthUser wr = (WhichRunnable_AuthUser)which;
			// Logon and register share one reply shape, so a successful register leaves the user
			// logged on exactly as logon does.
			if (wr.operate.equals(AUTHUSER_OPERATE_LOGON) || 
					wr.operate.equals(AUTHUSER_OPERATE_REGISTER)) {
				/**
				 * Logon
				 */
				type = new TypeToken<Gson_User>(){}.getType();
				final Gson_User gson = Gson_S.fromJson(json, type);
				if (gson != null) Utils.Log.d("Item_User handleResponseJson " +
						"WHICH_AUTHUSER logon gson:" + gson);
				
				// A reply with a non-null verify_status counts as success. The reply's phone and
				// password are filled in from the request. On the worker, the status is saved with
				// the flag on and the token is regenerated from "phone;password".
				if (gson != null && gson.verify_status != null) {
					gson.phone = wr.phone;
					gson.password = wr.password;
					
					final Gson_LogonStatus ls = new Gson_LogonStatus();
					ls.setPhone(wr.phone);
					ls.setPassword(wr.password);
					ls.setLogon(true);
					saveLogonStatus(ls);
					
					Utils.Token.genToken(
							ls.phone + ";" + ls.password);
					
					// The push alias is bound and the user and status fields are swapped on the
					// handler thread, just before the observers run. This lets observers read the
					// new user inside onUserLoggedOn.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							//Bind JPusher
							JPusher.getInstance(mAppContext).bindAlias(gson.phone);
							
							//Update...
							mGson_User = gson;
							mGson_LogonStatus = ls;
							
							for (Item_Observer obs : mObservers) {
								((Item_UserObserver)obs).onUserLoggedOn();
							}
						}
						
					});
				} else {
					// Any other reply is parsed again as an auth result to get a reason. If that
					// parse fails too, observers get onUserLoggedFailed(null).
					type = new TypeToken<Gson_AuthResult>(){}.getType();
					final Gson_AuthResult gsonf = Gson_S.fromJson(json, type);
					if (gsonf != null) Utils.Log.d("Item_User handleResponseJson " +
							"WHICH_AUTHUSER logon gsonf:" + gsonf);
					
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							String reason = gsonf == null ? null : gsonf.reason;
							for (Item_Observer obs : mObservers) {
								((Item_UserObserver)obs).onUserLoggedFailed(reason);
							}
						}
						
					});
				}
			} else if (wr.operate.equals(AUTHUSER_OPERATE_RESET)) {
				/**
				 * Reset
				 */
				type = new TypeToken<Gson_AuthResult>(){}.getType();
				final Gson_AuthResult gson = Gson_S.fromJson(json, type);
				if (gson != null) Utils.Log.d("Item_User handleResponseJson " +
						"WHICH_AUTHUSER reset gson:" + gson);
				
				// Reset never changes the saved status or the current user. An unparsed reset
				// reply sends no callback.
				if (gson != null && gson.isPass()) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							for (Item_Observer obs : mObservers) {
								((Item_UserObserver)obs).onResetOK();
							}
						}
						
					});
				} else if (gson != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							String reason = gson == null ? null : gson.reason;
							for (Item_Observer obs : mObservers) {
								((Item_UserObserver)obs).onResetFailed(reason);
							}
						}
						
					});
				}
			}
			
		}
		
		/**
		 * Errors are reported the same way for every operate value, through onItemError.
		 */
		public void handleResposneError(IWhich which, final AppConstants.ErrorNO err) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Item_Observer obs : mObservers) {
						obs.onItemError(Item_User.this, err);
					}
				}
				
			});
		}
		
	}
	
	/**
	 * A null phone, password or operate drops the request with no callback. code and invite_code
	 * may be null and are then left out of the request fields.
	 */
	public void authUser(final String phone, final String password, final String operate, final String code, final String invite_code) {
		if (phone == null || password == null || operate == null) {
			// Can not do anything without phone, password and operate
			return;
		}
		
		// Post.
		mWorker.post(new WhichRunnable_AuthUser(phone, password, operate, code, invite_code));
	}
	
	/**
	 * Overload for callers with no invite code.
	 */
	public void authUser(final String phone, final String password, final String operate, final String code) {
		authUser(phone, password, operate, code, null);
	}
	
	/*
	 * UpdateUserInfo interface.
	 */
	private static final int WHICH_UPDATEUSER = 4;
	/**
	 * Sends a partial profile change. Only the non-null verify_status, bank and bank_card of
	 * update are sent. On a passed reply, the same non-null fields are copied into the current
	 * user on the main thread.
	 */
	class WhichRunnable_UpdateUser implements IWhich {
		String phone;
		Gson_User update;
		
		public WhichRunnable_UpdateUser(String phone, Gson_User update) {
			this.phone = phone;
			this.update = update;
			// The constructor writes phone into the caller's update object, and listParams sends
			// that phone.
			this.update.phone = phone;
		}
		
		@Override
		public int which() {
			return WHICH_UPDATEUSER;
		}
		
		public void run() {
			mConnProxy.updateUser(this, Item_User.this, true);
		}
		
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", update.phone);
			if (update.verify_status != null) {
				map.put("verify_status", update.verify_status);
			}
			if (update.bank != null) {
				map.put("bank", update.bank);
			}
			if (update.bank_card != null) {
				map.put("bank_card", update.bank_card);
			}
			
			return map;
		}
		
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_User handleResponseJson which:" + which +
					", json:" + json);
			Type type = new TypeToken<Gson_AuthResult>(){}.getType();
			final Gson_AuthResult gson = Gson_S.fromJson(json, type);
			if (gson != null) Utils.Log.d("Item_User handleResponseJson " +
					"WHICH_UPDATEUSER gson:" + gson);
			
			// Copying the fields expects mGson_User to be set when the reply is handled. Fields
			// that are null in update keep their current values.
			if (gson != null && gson.isPass()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (update.verify_status != null) {
							mGson_User.verify_status = update.verify_status;
						}
						if (update.bank != null) {
							mGson_User.bank = update.bank;
						}
						if (update.bank_card != null) {
							mGson_User.bank_card = update.bank_card;
						}
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onUpdateOK();
						}
					}
					
				});
			} else if (gson != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onUpdateFailed();
						}
					}
					
				});
			}
		}
		
		public void handleResposneError(IWhich which, final AppConstants.ErrorNO err) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Item_Observer obs : mObservers) {
						obs.onItemError(Item_User.this, err);
					}
				}
				
			});
		}
		
	}
	/**
	 * Refreshes the profile by repeating a LOGON request with the saved phone and password.
	 * which() returns 0. The reply only updates fields of the existing user; it does not replace
	 * the user or change the saved status.
	 */
	class WhichRunnable_UpdateUserInfo implements IWhich {
		String phone;
		String password;
		
		public WhichRunnable_UpdateUserInfo(String phone, String password) {
			this.phone = phone;
			this.password = password;
		}
		
		@Override
		public int which() {
			return 0;
		}
		
		public void run() {
			mConnProxy.authUser(this, Item_User.this, true);
		}
		
		public Map<String, String> listParams(IWhich which) {
			WhichRunnable_UpdateUserInfo wr = (WhichRunnable_UpdateUserInfo)which;
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", wr.phone);
			map.put("password", wr.password);
			map.put("operate", AUTHUSER_OPERATE_LOGON);
			
			return map;
		}
		
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_User handleResponseJson which:" + which +
					", json:" + json);
			Type type = new TypeToken<Gson_User>(){}.getType();
			final Gson_User gson = Gson_S.fromJson(json, type);
			if (gson != null) Utils.Log.d("Item_User handleResponseJson " +
					"updateUserInfo logon gson:" + gson);
			
			final boolean success = (gson != null) && 
					(gson.verify_status != null);
			
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					boolean isSuccess = success;
					// The state is checked again on the main thread because a logoff may have
					// cleared it after the request was posted. In that case nothing is copied and
					// observers get false.
					if (mGson_User == null || !mGson_LogonStatus.wasLoggedOn()) {
						//Isn't valid now.
						isSuccess = false;
					}
					
					if (isSuccess) {
						// Only these fields are copied from the reply. The current user's id,
						// driver_license, phone and password are kept.
						mGson_User.balance_available = gson.balance_available;
						mGson_User.balance_freezed = gson.balance_freezed;
						mGson_User.bank = gson.bank;
						mGson_User.bank_card = gson.bank_card;
						mGson_User.verify_status = gson.verify_status;
						mGson_User.pay_count = gson.pay_count;
						mGson_User.invite_code = gson.invite_code;
						mGson_User.real_name = gson.real_name;
						mGson_User.pay_total = gson.pay_total;
					}
					
					
					for (Item_Observer obs : mObservers) {
						((Item_UserObserver)obs).onUserInfoUpdated(
								isSuccess);
					}
				}
				
			});
		}
		
		public void handleResposneError(IWhich which, final AppConstants.ErrorNO err) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Item_Observer obs : mObservers) {
						obs.onItemError(Item_User.this, err);
					}
				}
				
			});
		}
		
	}
	
	/**
	 * Logon sends no code, so no token field is sent. A success saves the status, which is used
	 * for the automatic re-logon on the next start.
	 */
	public void logon(String phone, String password) {
		authUser(phone, password, AUTHUSER_OPERATE_LOGON, null);
	}
	
	/**
	 * Reads the status that onCreate loads on the worker. It is null until that load has run, so
	 * this must only be called afterwards.
	 */
	public void logonFromLocalStatus() {
		logon(mGson_LogonStatus.phone, mGson_LogonStatus.password);
	}
	
	/**
	 * Introduce UI thread work participation.
	 */
	public void logoff() {
		// post the logoff operation first.
		mWorker.post(new Runnable() {

			@Override
			public void run() {
				/**
				 * Worker thread.
				 */
				
				// Un-register JPusher
				JPusher.getInstance(mAppContext).unbindAlias();
				
				// Clear the token.
				Utils.Token.genToken(null);
				
				// Update mGson_LogonStatus.
				mGson_LogonStatus.setLogon(false);
				// Only the on/off flag changes. Phone and password stay saved, so
				// logonFromLocalStatus can still use them after logoff.
				saveLogonStatus(mGson_LogonStatus);
				
				// Clear mGson_User.
				mGson_User = null;
				
				// Clean up the environment --- by the items.
				mHandler.post(new Runnable() {

					// Each item's logoffCleanUp runs on the main thread, starting with this item.
					// Observers hear onUserLoggedOff only after every listed item has been
					// cleared.
					@Override
					public void run() {
						/**
						 * Main thread.
						 */
						getItem(ItemType.ITEM_USER).logoffCleanUp();
						getItem(ItemType.ITEM_ORDERLIST).logoffCleanUp();
						getItem(ItemType.ITEM_MYCARLIST).logoffCleanUp();
						getItem(ItemType.ITEM_ORDER).logoffCleanUp();
						getItem(ItemType.ITEM_MYCAR).logoffCleanUp();
						getItem(ItemType.ITEM_FAVORCARLIST).logoffCleanUp();
						getItem(ItemType.ITEM_OTHERS).logoffCleanUp();
						getItem(ItemType.ITEM_MYCARORDER).logoffCleanUp();
						getItem(ItemType.ITEM_MYCARORDERLIST).logoffCleanUp();
						getItem(ItemType.ITEM_COMMENT).logoffCleanUp();
						getItem(ItemType.ITEM_COMMENTLIST).logoffCleanUp();
						getItem(ItemType.ITEM_COMMENTLISTPENDINGTOOTHERS).logoffCleanUp();
						getItem(ItemType.ITEM_BALANCE).logoffCleanUp();
						getItem(ItemType.ITEM_BALANCELIST).logoffCleanUp();
						// Inform the UI.
						for (Item_Observer obs : mObservers) {
							((Item_UserObserver)obs).onUserLoggedOff();
						}
					}
					
				});
			}
			
		});
	}
	
	/**
	 * Reset sends "phone;code" as the token through listParams. The result arrives as onResetOK or
	 * onResetFailed.
	 */
	public void reset(String phone, String password, String code) {
		authUser(phone, password, AUTHUSER_OPERATE_RESET, code);
	}
	
	/**
	 * Register uses the code for the token and adds invite_code when it is non-null.
	 */
	public void register(String phone, String password, String code, String invite_code) {
		authUser(phone, password, AUTHUSER_OPERATE_REGISTER, code, invite_code);
	}
	
	/**
	 * A null phone or update returns without any callback.
	 */
	public void updateUser(String phone, Gson_User update) {
		if (phone == null || update == null) {
			// Invalid input.
			return;
		}
		
		// Async post.
		mWorker.post(new WhichRunnable_UpdateUser(phone, update));
	}
	
	/**
	 * Posts a PENDING update only when the current status is not PENDING already. It reads
	 * mGson_User, so a user must be logged on.
	 */
	public void requestPendingVerify(String phone) {
		if (phone == null) return;
		
		if (!mGson_User.verify_status.equals("PENDING")) {
			Gson_User update = new Gson_User();
			update.verify_status = "PENDING";
			updateUser(phone, update);
		}
	}
	
	/**
	 * With no current user, or with the saved flag off, observers get onUserInfoUpdated(false) at
	 * once on the calling thread rather than through mHandler.
	 */
	public void updateUserInfo(){
		if ( (mGson_User != null) && mGson_LogonStatus.wasLoggedOn()
				/**
				 * Previously logged...
				 */
				) {
			// Re-logon by the local logon status.
			mWorker.post(new WhichRunnable_UpdateUserInfo(
					mGson_LogonStatus.phone, mGson_LogonStatus.password));
		} else {
			for (Item_Observer obs : mObservers) {
				((Item_UserObserver)obs).onUserInfoUpdated(false);
			}
		}
	}
	
	/**
	 * Reflects the saved flag, which is already true while the startup re-logon is still waiting
	 * for its reply.
	 */
	public boolean wasLoggedOn() {
		return mGson_LogonStatus != null && mGson_LogonStatus.wasLoggedOn();
	}
	
	/**
	 * True only after a successful logon or register reply has set the user, and false again once
	 * logoff runs.
	 */
	public boolean isLoggedOn() {
		return mGson_User != null;
	}
	
	public Gson_User getUser() {
		return mGson_User;
	}
	
	/**
	 * Falls back to the saved status's phone, then to an empty string before the status has been
	 * loaded.
	 */
	public String getUserPhone() {
		return (mGson_User != null) ? (mGson_User.phone) : (
				(mGson_LogonStatus != null) ? mGson_LogonStatus.phone : ""
				);
	}
	
	/**
	 * Returns IDLE when no user is set. Otherwise it returns the server's verify_status string
	 * unchanged.
	 */
	public String getUserStatus() {
		return mGson_User == null ? "IDLE" : mGson_User.verify_status;
	}
	
	/**
	 * Maps PENDING to 1, PASS to 2 and REJECTED to 3. Anything else, including IDLE, maps to 0.
	 */
	public int getUserStatusInt() {
		String status = getUserStatus();
		
		Utils.Log.d("Item_User getuserStatusInt status:" + status);
		
		int s = 0;
		
		if(status.equals("PENDING"))
			s=1;
		else if(status.equals("PASS"))
			s=2;
		else if(status.equals("REJECTED"))
			s=3;
		else
			s=0;
		
		
		return s;
	}
	
	/**
	 * Changes only the local user object and only while a user is set. Nothing is sent to the
	 * server here.
	 */
	public void updateUrlUserId(String url) {
		if(mGson_User != null) {
			mGson_User.id = url;
		}
	}
	
	public void updateUrlDriverLicense(String url) {
		if(mGson_User != null) {
			mGson_User.driver_license = url;
		}
	}
}
