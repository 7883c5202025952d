/*
 * Keeps the signed-in user's coupon pages and the latest update-check result, and sends feedback
 * and coupon additions, each as a request run through mConnProxy. Public methods build an
 * IItem.IWhich runnable and post it to mWorker. The proxy then calls that runnable's
 * handleResponseJson or handleResposneError, which parse with Gson_S and post the outcome to
 * mHandler, where shared state changes and observers are told. Coupon listing keeps three slots
 * under mQuery_Lock (running, pending, last finished), so overlapping page requests collapse and
 * later pages are fetched relative to the last finished one. onCreate must run before the coupon
 * methods, since it creates the page list.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_CouponList;
import com.bravario.car.model.item.gson.Gson_OTA;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_Others extends Item_Base {
	/**
	 * Last parsed update-check reply; it is set only on mHandler after a successful parse, so a
	 * failed check keeps the earlier value.
	 */
	private Gson_OTA mGson_OTA;
	
	/**
	 * Coupon query posted and not yet answered; null when idle.
	 */
	private WhichRunnable_CouponList mQuery_Running;
	/**
	 * At most one newer query waiting behind the running one.
	 */
	private WhichRunnable_CouponList mQuery_Pending;
	/**
	 * Last answered query; its phone and cursor seed loadMore and loadRefresh, and its cursor
	 * decides whether the next reply appends or replaces.
	 */
	private WhichRunnable_CouponList mQuery_RunOver;
	private Object mQuery_Lock = new Object();
	
	/**
	 * Coupon pages in the order received, each Gson_CouponList being one reply.
	 */
	private List<Gson_CouponList> mCoupons;

	public Item_Others(Context appContext) {
		super(appContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here, not in the constructor, so the coupon methods need onCreate to have run
		// first.
		mCoupons = new ArrayList<Gson_CouponList>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void logoffCleanUp() {
		// Only the cached pages are dropped; the query slots and mGson_OTA keep their values.
		mCoupons.clear();
	}
	
	public void sendFeedback(String phone, String feedback) {
		// A null feedback posts nothing and tells no observer.
		if (feedback != null) {
			if (phone == null || phone.length() == 0) {
				phone = WhichRunnable_Feedback.DEFAULT_PHONE;
			}
			Runnable whichRunnable_Feedback = new WhichRunnable_Feedback(phone,
					feedback);
			mWorker.post(whichRunnable_Feedback);
		}
	}
	
	public void checkUpdate() {
		// The no-argument form reports the check as started by the user.
		Runnable whichRunnable_OTA = new WhichRunnable_OTA(true);
		mWorker.post(whichRunnable_OTA);
	}
	
	public void checkUpdate(boolean byUser) {
		Runnable whichRunnable_OTA = new WhichRunnable_OTA(byUser);
		mWorker.post(whichRunnable_OTA);
	}
	
	public Gson_OTA getOTA() {
		return mGson_OTA;
	}
	
	/**
	 * Every request is posted to mWorker; the slots below only track which reply is still wanted.
	 */
	private void listCoupons(final String phone, final int cursor) {
		if (phone != null) {
			WhichRunnable_CouponList r = new WhichRunnable_CouponList(phone, cursor);
			
			// only one query runs at a time; a newer request replaces the pending one
			synchronized(mQuery_Lock) {
				if (mQuery_Running == null) {
					mQuery_Running = r;
				} else if (mQuery_Pending == null) {
					mQuery_Pending = r;
				} else {
					// With a request already waiting, the older one is pulled from the worker
					// queue so it never runs, and the new one takes its place.
					mWorker.removeCallbacks(mQuery_Pending);
					mQuery_Pending = r;
				}
			}
			
			mWorker.post(r);
		}
	}
	
	public void listCoupons(String phone) {
		listCoupons(phone, 0);
	}
	
	/**
	 * True when the last page received says more coupons remain; false when there are no pages.
	 */
	public boolean couldLoadMore() {
		return mCoupons != null && mCoupons.size() > 0 && mCoupons.get(mCoupons.size()-1).coupon_remaining > 0;
	}
	
	/**
	 * Acts only when nothing is running or waiting and some query has finished, then asks for the
	 * page after the last finished one, using the same phone.
	 */
	public void loadMore() {
		boolean hasRunning;
		boolean hasPending;
		boolean hasRunOver;
		WhichRunnable_CouponList r;
		
		synchronized(mQuery_Lock) {
			hasRunning = mQuery_Running != null;
			hasPending = mQuery_Pending != null;
			hasRunOver = mQuery_RunOver != null;
			r = mQuery_RunOver;
		}
		
		Utils.Log.d("Item_Others loadMore" + " hasRunning:" + hasRunning +
				", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
		
		if (!hasRunning && !hasPending && hasRunOver) {
			listCoupons(r.phone, r.cursor+1);
		}
	}
	
	/**
	 * Same guard as loadMore, but it asks for cursor 0, so the reply replaces all pages.
	 */
	public void loadRefresh() {
		boolean hasRunning;
		boolean hasPending;
		boolean hasRunOver;
		WhichRunnable_CouponList r;
		
		synchronized(mQuery_Lock) {
			hasRunning = mQuery_Running != null;
			hasPending = mQuery_Pending != null;
			hasRunOver = mQuery_RunOver != null;
			r = mQuery_RunOver;
		}
		
		Utils.Log.d("Item_CarList loadMore" + " hasRunning:" + hasRunning +
				", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
		
		if (!hasRunning && !hasPending && hasRunOver) {
			listCoupons(r.phone, 0);
		}
	}
	
	public int couponSize() {
		int size=0;
		// Sums sizes over all pages, so each page's coupon_list must be non-null.
		for (Gson_CouponList couponList : mCoupons) {
			size += couponList.coupon_list.size();
		}
		return size;
	}
	
	/**
	 * Maps a flat position to a page by subtracting each page's size in turn; with pages of 5 and
	 * 3 coupons, position 6 becomes index 1 of the second page, and 8 or more returns null.
	 */
	public Gson_CouponList.Coupon couponAt(int position) {
		Gson_CouponList.Coupon c=null;
		for (Gson_CouponList couponList : mCoupons) {
			if (position < couponList.coupon_list.size()) {
				c = couponList.coupon_list.get(position);
				break;
			} else {
				position -= couponList.coupon_list.size();
			}
		}
		
		return c;
	}
	
	public Gson_CouponList.Coupon findCoupon(String coupon_no) {
		Gson_CouponList.Coupon c = null;
		// The label lets the first match end both loops.
		LOOP: for (Gson_CouponList couponList : mCoupons) {
			for (Gson_CouponList.Coupon coupon : couponList.coupon_list) {
				if (coupon.coupon_no.equals(coupon_no)) {
					c = coupon;
					break LOOP;
				}
			}
		}
		
		return c;
	}
	
	public int countCouponAvailable() {
		int count = 0;
		for (Gson_CouponList couponList : mCoupons) {
			for (Gson_CouponList.Coupon c : couponList.coupon_list) {
				// Counts, across every page, only coupons whose isCouponValid returns true.
				if (c.isCouponValid()) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	public void addCoupon(final String phone, final String coupon) {
		// A null phone or coupon posts nothing.
		if (phone != null && coupon != null) {
			Runnable whichRunnable_AddCoupon = new WhichRunnable_AddCoupon(phone,
					coupon);
			mWorker.post(whichRunnable_AddCoupon);
		}
	}
	
	/**
	 * Callbacks run from mHandler posts, and every registered observer is cast to this type, so
	 * each must implement it.
	 */
	public interface Item_OthersObserver extends IItem.Item_Observer {
		public void onFeedbackSent();
		public void onFeedbackFailed(String reason);
		public void onOTAUpgradable(boolean byUser);
		public void onOTANoUpgradable(boolean byUser);
		public void onCouponListGot(int cursor);
		public void onCouponAddedOK();
		public void onCouponAddedFailed(String reason);
	}
	

	/**
	 * One page request, sent with phone and cursor; its reply either appends a page, replaces the
	 * pages, or is dropped in favour of a newer request.
	 */
	class WhichRunnable_CouponList implements IItem.IWhich {
		private String phone;
		private int cursor;

		public WhichRunnable_CouponList(String phone, int cursor) {
			super();
			this.phone = phone;
			this.cursor = cursor;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.couponList(this, Item_Others.this, false);
		}

		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_Others CouponList handleResponseJson json:" + json);

			final boolean isLoadMore;
			final int final_cursor;

			// Reads and moves the slots under the lock because listCoupons can change them from
			// another thread.
			synchronized (mQuery_Lock) {
				if (mQuery_RunOver != null) {
					// A reply appends only when it is exactly the next page after the last
					// finished one: a last finished cursor of 2 and this cursor of 3 gives append,
					// while a refresh with cursor 0 replaces.
					isLoadMore = mQuery_RunOver.cursor + 1 == mQuery_Running.cursor;
					final_cursor = mQuery_Running.cursor;
				} else {
					isLoadMore = false;
					final_cursor = 1;
				}

				mQuery_RunOver = mQuery_Running;
				mQuery_Running = null;

				// If a newer request is waiting, it becomes running and this reply is dropped
				// unparsed; no observer hears of it.
				if (mQuery_Pending != null) {
					mQuery_Running = mQuery_Pending;
					mQuery_Pending = null;
					return;
				}
			}

			Type type = new TypeToken<Gson_CouponList>() {

			}.getType();

			final Gson_CouponList gson = Gson_S.fromJson(json, type);

			if (gson != null) {
				Utils.Log.d("Item_Others couponlist handleResponseJson gson:" + gson);
			}

			// mCoupons is changed only inside mHandler posts, together with the observer calls.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isLoadMore) {
						if (gson != null) {
							mCoupons.add(gson);
						}
					} else {
						mCoupons.clear();
						if (gson != null) {
							mCoupons.add(gson);
						}
					}
					
					for (IItem.Item_Observer obs:mObservers) {
						((Item_OthersObserver)obs).onCouponListGot(final_cursor);
					}
				}
			});

		}

		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
			synchronized (mQuery_Lock) {
				// A failed load-more is not recorded, so the same page is asked for again.
				if (mQuery_RunOver == null || mQuery_Running.cursor != mQuery_RunOver.cursor + 1)
					mQuery_RunOver = mQuery_Running;
				mQuery_Running = null;

				// As in the success path, a waiting request takes over and this error goes
				// unreported.
				if (mQuery_Pending != null) {
					mQuery_Running = mQuery_Pending;
					mQuery_Pending = null;
					return;
				}
			}

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_Others.this, err);
					}

				}
			});

		}

		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			// The cursor is sent as decimal text.
			map.put("cursor", String.valueOf(cursor));
			return map;
		}
	}
	
	class WhichRunnable_OTA implements IItem.IWhich{
		private boolean mByUser;
		
		
		public WhichRunnable_OTA(boolean byUser) {
			super();
			mByUser = byUser;
		}

		@Override
		public int which() {
			return 0;
		}
		@Override
		public void run() {
			mConnProxy.checkUpdate(this, Item_Others.this, true);
		}
		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_Others OTA handleResponseJson json:" + json);
			Type type = new TypeToken<Gson_OTA>(){}.getType();
			
			final Gson_OTA gson = Gson_S.fromJson(json, type);
			
			if (gson != null) {
				Utils.Log.d("Item_Others handleResponseJson ota gson:" + gson);
			}
			
			// An unparseable reply counts as no update, and mGson_OTA is left unchanged.
			if (gson != null) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mGson_OTA = gson;
						
						// mByUser is passed through so observers can tell a user-started check
						// from another.
						if (mGson_OTA.isUpgradable()) {
							for (IItem.Item_Observer obs : mObservers) {
								((Item_OthersObserver)obs).onOTAUpgradable(mByUser);
							}
						} else {
							for (IItem.Item_Observer obs : mObservers) {
								((Item_OthersObserver)obs).onOTANoUpgradable(mByUser);
							}
						}
					}
				});
				
			} else {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						for (IItem.Item_Observer obs : mObservers) {
							((Item_OthersObserver)obs).onOTANoUpgradable(mByUser);
						}
					}
				});
			}
		}
		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_Others.this, err);
					}
				}
			});
		}
		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			// Identifies the client by platform and by the app's version code.
			map.put("client_os", "ANDROID");
			map.put("version_code", String.valueOf(Utils.Version.getVersionCode()));
			return map;
		}
	};
	
	class WhichRunnable_Feedback implements IItem.IWhich {
		String phone;
		String feedback;

		/**
		 * Used by sendFeedback when the caller gives a null or empty phone.
		 */
		public static final String DEFAULT_PHONE = "10000000000";
		
		public WhichRunnable_Feedback(String phone, String feedback) {
			super();
			this.phone = phone;
			this.feedback = feedback;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.sendFeedback(this, Item_Others.this, true);
		}

		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_Others Feedback handleResponseJson json:" + json);
			Type type = new TypeToken<Gson_AuthResult>() {
			}.getType();

			final Gson_AuthResult gson = Gson_S.fromJson(json, type);

			if (gson != null) {
				Utils.Log.d("Item_Others handleResponseJson Feedback gson:" + gson);
			}

			// Success needs both a parsed reply and isPass; otherwise observers get the reply's
			// reason, or null when parsing failed.
			if (gson != null && gson.isPass()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (IItem.Item_Observer obs : mObservers) {
							((Item_OthersObserver) obs).onFeedbackSent();
						}
					}
				});
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						String reason = gson == null ? null : gson.reason;
						for (IItem.Item_Observer obs : mObservers) {
							((Item_OthersObserver) obs)
									.onFeedbackFailed(reason);
						}
					}
				});
			}
		}

		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
			Utils.Log.e("Item_Others Feedback handleResponseError err:" + err);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_Others.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			// Reads the fields from the request passed in, cast to this type, so the caller must
			// hand over a WhichRunnable_Feedback.
			WhichRunnable_Feedback wr = (WhichRunnable_Feedback) which;
			map.put("phone", wr.phone);
			map.put("feedback", wr.feedback);
			return map;
		}
	};
	
	class WhichRunnable_AddCoupon implements IItem.IWhich {
		public String phone;
		public String coupon;
		
		public WhichRunnable_AddCoupon(String phone, String coupon) {
			super();
			this.phone = phone;
			this.coupon = coupon;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.addCoupon(this, Item_Others.this, true);
		}

		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_Others CouponList handleResponseJson json:" + json);
			
			Type type = new TypeToken<Gson_CouponList.Coupon>() {

			}.getType();

			// The reply is parsed as a single coupon, not as a page.
			final Gson_CouponList.Coupon gson = Gson_S.fromJson(json, type);

			if (gson != null) {
				Utils.Log.d("Item_Others addCoupon handleResponseJson gson:" + gson);
			}

			if (gson != null) {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Observers hear of success before the list changes; the onCouponListGot
						// call below then reports the updated list.
						for (IItem.Item_Observer obs : mObservers) {
							((Item_OthersObserver) obs).onCouponAddedOK();
						}
						
						// add to the latest coupon list
						Gson_CouponList couponList = mCoupons.isEmpty() ? null : mCoupons.get(0);
						// With no pages, an empty page is created at the front so the coupon has
						// somewhere to go.
						if (couponList == null) {
							couponList = new Gson_CouponList();
							mCoupons.add(0, couponList);
						} 
						if (couponList.coupon_list == null) {
							couponList.coupon_list = new ArrayList<Gson_CouponList.Coupon>();
						}
						// The new coupon goes first in the first page, so couponAt(0) returns it.
						couponList.coupon_list.add(0, gson);
						
						// Observers are told cursor 0, the value a refresh uses.
						int cursor = 0;
						for (IItem.Item_Observer obs : mObservers) {
							((Item_OthersObserver) obs).onCouponListGot(cursor);
						}
					}
				});

			} else {
				// An unparseable reply is reported as a failure with no reason.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (IItem.Item_Observer obs : mObservers) {
							((Item_OthersObserver) obs).onCouponAddedFailed(null);
						}
					}
				});
			}
		}

		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
			// Network errors go to onItemError, not to onCouponAddedFailed.
			Utils.Log.d("Item_Others handleResponseError addCoupon err:" + err);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_Others.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			map.put("coupon", coupon);
			return map;
		}
	};
	
	
}
