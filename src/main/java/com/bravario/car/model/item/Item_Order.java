/*
 * Sends order requests to a server and reports the outcomes to registered observers: submit,
 * cancel, status query, payment, deposit-payment cancel, and pick-up or return acknowledgement.
 * Each public method checks its arguments and posts a matching IWhich runnable to mWorker; null
 * arguments are dropped with no callback. The runnable's run hands itself and this item to a
 * mConnProxy method, and listParams supplies the request parameters. Replies come back through
 * handleResponseJson or handleResposneError; parsed results are posted through mHandler to every
 * entry in mObservers. Those observers are cast to Item_OrderObserver, and successful submits and
 * cancels also update the Item_OrderList item.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.model.item.gson.Gson_OrderStatusResult;
import com.bravario.car.model.item.gson.Gson_OrderSubmitResult;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_Order extends Item_Base {
	
	public Item_Order(Context context) {
		super(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null order is ignored without notifying observers, so callers waiting for onOrderSubmitOK
	 * or onOrderSubmitFailed will get neither.
	 */
	public void submitOrder(Gson_Order gson) {
		if (gson != null) {
			mWorker.post(new WhichRunnable_OrderSubmit(gson));
		}
	}	
	
	/**
	 * Only order_no is required; order_step may be null, and listParams then leaves order_step out
	 * of the request.
	 */
	public void cancelOrder(String order_no, String order_step) {
		if (order_no != null) {
			mWorker.post(new WhichRunnable_OrderCancel(order_no, order_step));
		}
	}
	
	public void statusOrder(String order_no) {
		if (order_no != null) {
			mWorker.post(new WhichRunnable_OrderStatus(order_no));
		}
	}
	
	/**
	 * Both values must be non-null, which lets WhichRunnable_OrderPay.listParams call
	 * pay_for.equals without a null check.
	 */
	public void payOrder(String order_no, String pay_for) {
		if (order_no != null && pay_for != null) {
			mWorker.post(new WhichRunnable_OrderPay(order_no, pay_for));
		}
	}
	
	/**
	 * The three payOrderFor methods differ only in the fixed pay_for code; of these, only "TOTAL"
	 * makes listParams add category UPMP.
	 */
	public void payOrderForDeposite(String order_no) {
		payOrder(order_no, "DEPOSITE");
	}
	
	public void payOrderForViolationDeposite(String order_no) {
		payOrder(order_no, "VIOLATION_DEPOSITE");
	}
	
	public void payOrderForFinal(String order_no) {
		payOrder(order_no, "TOTAL");
	}
	
	public void orderDepositePayCancel(String order_no, String car_no) {
		if (order_no != null && car_no != null) {
			mWorker.post(new WhichRunnable_CancelDepositePay(order_no, car_no));
		}
	}
	
	/**
	 * Pick-up and return acknowledgements share one runnable and differ only in the category sent:
	 * RENTER here, OWNER in sendBackCarAck.
	 */
	public void sendGetCarAck(String order_no) {
		if (order_no != null) {
			mWorker.post(new WhichRunnable_GetBackCarAck(order_no, "RENTER"));
		}
	}
	
	public void sendBackCarAck(String order_no) {
		if (order_no != null) {
			mWorker.post(new WhichRunnable_GetBackCarAck(order_no, "OWNER"));
		}
	}
		
	/*****************************
	 * Implements Sub Whichs *
	 ****************************/
	class WhichRunnable_OrderSubmit implements IWhich {
		/**
		 * Kept so that on success the server's order_no can be written into this same object
		 * before it is handed to the order list; the caller's Gson_Order is therefore changed in
		 * place.
		 */
		public Gson_Order mGson;

		public WhichRunnable_OrderSubmit(Gson_Order gson) {
			mGson = gson;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.orderSubmit(this, Item_Order.this, false);
		}

		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Order orderSubmit handleResponseJson json:"
					+ json);

			Type type = new TypeToken<Gson_OrderSubmitResult>() {
			}.getType();

			final Gson_OrderSubmitResult gson = Gson_S
					.fromJson(json, type);
			if (gson != null) {
				Utils.Log.d("Item_Order handleResponseJson orderSubmit gson:" + gson);
			}

			// Submit success is judged by the presence of order_no in the reply, not by isPass as
			// the other requests are.
			if (gson != null && gson.order_no != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Each observer is cast to Item_OrderObserver, so any other kind of
						// observer in mObservers would throw ClassCastException here.
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderSubmitOK(gson.order_no);
						}
						
						// order_no must be assigned before onOrderSubmitted so the list receives
						// the order under its server-assigned number.
						Item_OrderList item = (Item_OrderList) getItem(ItemType.ITEM_ORDERLIST);
						mGson.order_no = gson.order_no;
						item.onOrderSubmitted(mGson);	
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {				
						// The failure callback always gets a null reason, even if the server sent
						// one.
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderSubmitFailed(null);
						}					
					}
				});
			}
		}

		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Order orderSubmit handleResponseError err:" + err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Item_Observer observer : mObservers) {
						// Transport errors go to the generic onItemError rather than
						// onOrderSubmitFailed, so observers must handle both to catch every
						// failure.
						observer.onItemError(Item_Order.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> params = new HashMap<String, String>();

			// Null fields are stored as null values in the map; numeric fields below are turned
			// into text with String.valueOf.
			params.put("renter", mGson.renter);
			params.put("car_no", mGson.car_no);
			params.put("time_from", mGson.time_from);
			params.put("time_to", mGson.time_to);
			params.put("gas_pay_type", mGson.gas_pay_type);
			params.put("insurer", mGson.insurer);
			params.put("insurance_pay", String.valueOf(mGson.insurance_pay));
			params.put("non_deductible", String.valueOf(mGson.non_deductible));
			// The coupon is sent as a one-element JSON array, e.g. coupon_no C12 gives
			// [{"coupon_no":"C12"}]; with no coupon the key is omitted.
			if (mGson.coupon_no != null) {
				String coupon_list = String.format("[{\"coupon_no\":\"%s\"}]", mGson.coupon_no);
				params.put("coupon_list", coupon_list);
			}
			params.put("total", String.valueOf(mGson.total));
			params.put("deposite", String.valueOf(mGson.deposite));
			params.put("violation_deposite", String.valueOf(mGson.violation_deposite));

			return params;
		}
	}
	
	class WhichRunnable_OrderCancel implements IWhich {
		public String order_no;
		public String order_step;

		public WhichRunnable_OrderCancel(String order_no, String step) {
			this.order_no = order_no;
			this.order_step = step;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.orderCancel(this, Item_Order.this, false);
		}

		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Order orderCancel handleResponseJson json:"
					+ json);

			Type type = new TypeToken<Gson_AuthResult>() {
			}.getType();

			final Gson_AuthResult gson = Gson_S
					.fromJson(json, type);

			if (gson != null) {
				Utils.Log.d("Item_User handleResponseJson WHICH_AUTHVERICODE gson:"
						+ gson);

			}
			// Cancel success requires a parsed reply whose isPass is true; anything else,
			// including unparseable JSON, takes the failure path.
			if (gson != null && gson.isPass()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderCancelOK(order_no);
						}
						
						Item_OrderList item = (Item_OrderList) getItem(ItemType.ITEM_ORDERLIST);
						// The order list is told only after the observers, and only on success.
						item.onOrderCanceled(order_no);
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// reason stays null when the reply could not be parsed.
						String reason = (gson == null) ? null : gson.reason;
						
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderCancelFailed(order_no, reason);
						}
					}
				});
			}
		}

		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Order orderCancel handleResponseError err:" + err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Item_Observer observer : mObservers) {
						observer.onItemError(Item_Order.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> params = new HashMap<String, String>();

			params.put("order_no", order_no);
			params.put("category", "RENTER");
			// Only the exact string "2" adds order_step; null or any other value leaves it out.
			if ("2".equals(order_step)) {
				params.put("order_step", "2");
			}
			
			return params;
		}
	}
	
	class WhichRunnable_OrderStatus implements IWhich {
		public String order_no;

		public WhichRunnable_OrderStatus(String order_no) {
			this.order_no = order_no;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.orderStatus(this, Item_Order.this, false);
		}

		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Order orderStatus handleResponseJson json:" + json);

			Type type = new TypeToken<Gson_OrderStatusResult>() {
			}.getType();

			final Gson_OrderStatusResult gson = Gson_S
					.fromJson(json, type);
			if (gson != null) {
				Utils.Log.d("Item_Order handleResponseJson orderStatus gson:" + gson);
			}

			// Success needs a non-null order_status; the whole parsed result is then handed to
			// observers.
			if (gson != null && gson.order_status != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderStatusOK(gson);
						}
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {						
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderStatusFailed(null);
						}					
					}
				});
			}
		}

		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Order orderStatus handleResponseError err:" + err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Item_Observer observer : mObservers) {
						observer.onItemError(Item_Order.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> params = new HashMap<String, String>();

			params.put("order_no", order_no);
			// Status queries always use category RENTER.
			params.put("category", "RENTER");
			
			return params;
		}
	}	
	
	class WhichRunnable_OrderPay implements IWhich {
		public String order_no;
		public String pay_for;

		public WhichRunnable_OrderPay(String order_no, String pay_for) {
			this.order_no = order_no;
			this.pay_for = pay_for;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.orderPay(this, Item_Order.this, false);
		}

		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Order orderPay handleResponseJson json:" + json);

			Type type = new TypeToken<Gson_AuthResult>() {
			}.getType();

			final Gson_AuthResult gson = Gson_S
					.fromJson(json, type);
			if (gson != null) {
				Utils.Log.d("Item_User handleResponseJson orderPay gson:" + gson);
			}

			if (gson != null && gson.isPass()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderPayOK(order_no, gson.reason);
						}
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An unparseable reply falls back to the app's generic error string; a
						// parsed but rejected reply passes gson.reason, which may itself be null.
						String reason = (gson == null) ? mAppContext.getString(R.string.msg_err_normal) : gson.reason;
						
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderPayFailed(order_no, reason);
						}					
					}
				});
			}
		}

		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Order orderPay handleResponseError err:" + err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Item_Observer observer : mObservers) {
						observer.onItemError(Item_Order.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> params = new HashMap<String, String>();

			params.put("order_no", order_no);
			params.put("pay_for", pay_for);
			// For example pay_for TOTAL yields order_no, pay_for=TOTAL and category=UPMP, while
			// DEPOSITE yields only order_no and pay_for.
			if (pay_for.equals("TOTAL")) {
				params.put("category", "UPMP");
			}
			
			return params;
		}
	}
	
	class WhichRunnable_CancelDepositePay implements IWhich {
		public String order_no;
		public String car_no;

		public WhichRunnable_CancelDepositePay(String order_no, String car_no) {
			this.order_no = order_no;
			this.car_no = car_no;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			// Unlike submit, cancel, status and pay, this request passes true as the third
			// argument to the proxy.
			mConnProxy.orderPayCanceled(this, Item_Order.this, true);
		}

		/**
		 * The reply is only logged; no observer is notified of success.
		 */
		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Order cancelDepositePay handleResponseJson json:" + json);
		}

		/**
		 * Errors are only logged too, so this request never reaches onItemError.
		 */
		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Order cancelDepositePay handleResponseError err:" + err);
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> params = new HashMap<String, String>();

			params.put("order_no", order_no);
			params.put("car_no", car_no);
			
			return params;
		}
	}
	
	class WhichRunnable_GetBackCarAck implements IWhich {
		public String order_no;
		public String category;
		
		public WhichRunnable_GetBackCarAck(String order_no, String category) {
			this.order_no = order_no;
			this.category = category;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.getBackAck(this, Item_Order.this, true);
		}

		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Order getbackcarack handleResponseJson json:" + json);

			Type type = new TypeToken<Gson_AuthResult>() {
			}.getType();

			final Gson_AuthResult gson = Gson_S.fromJson(json, type);
			if (gson != null) {
				Utils.Log.d("Item_User handleResponseJson getbackcarack gson:" + gson);
			}

			// Success means a parsed reply with isPass true; the success callback carries no data.
			if (gson != null && gson.isPass()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderGetBackCarAckOK();
						}
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// reason is null when parsing failed, otherwise whatever the server sent.
						String reason = (gson == null) ? null : gson.reason;
						for (Item_Observer observer : mObservers) {
							((Item_OrderObserver) observer).onOrderGetBackCarAckFailed(reason);
						}					
					}
				});
			}
		}

		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Order getbackcarack handleResponseError err:" + err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Item_Observer observer : mObservers) {
						observer.onItemError(Item_Order.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> params = new HashMap<String, String>();

			params.put("order_no", order_no);
			// category is RENTER or OWNER, as fixed by sendGetCarAck or sendBackCarAck.
			params.put("category", category);
			
			return params;
		}
	}
	
	/******************************
	 * Implements Item Interfaces *
	 ******************************/
	public interface Item_OrderObserver extends Item_Observer {
		/**
		 * Observers registered with this item must implement these callbacks; each is invoked from
		 * a runnable posted through mHandler, never directly from the response handlers.
		 */
		public void onOrderSubmitOK(String order_no);
		public void onOrderSubmitFailed(String reason);
		public void onOrderCancelOK(String order_no);
		public void onOrderCancelFailed(String order_no, String reason);
		public void onOrderStatusOK(Gson_OrderStatusResult gson);
		public void onOrderStatusFailed(String reason);
		public void onOrderPayOK(String order_no, String reason);
		public void onOrderPayFailed(String order_no, String reason);			
		public void onOrderGetBackCarAckOK();
		public void onOrderGetBackCarAckFailed(String reason);	
	}
}
