/*
 * Wraps several unrelated server calls around one HttpConnection: version check, feedback, coupon
 * listing and adding, and black-box upload. Each outcome goes to an ActionListener, tagged with
 * the caller's operation string. Every request takes the same path: build a parameter map, log it,
 * post it, parse the JSON reply with GsonUtil, then call onSuccess or onFailure. Coupon pages
 * fetched by listCoupons build up in mCoupons, and addCoupon and the read methods (couponSize,
 * couponAt, findCoupon and the rest) all work over that shared list, so they find nothing until a
 * page has been loaded or added. Failure code 3 is sent when the connection reports failure, and
 * code 4 when a reply arrives but does not parse or fails validation.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CouponListBean;
import com.bravario.car.model.bean.CouponListBean.Coupon;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.bean.VersionBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OtherActionImpl implements OtherAction {
	private static final String TAG = "OtherActionImpl";
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Starts as an empty bean; each checkVersion reply replaces it with the parse result, so after
	 * an unparseable reply getVersion returns null.
	 */
	private VersionBean mVersion;
	/**
	 * Holds one CouponListBean per fetched page, in fetch order; a fetch from cursor 0 or below
	 * clears it first, so index 0 holds the first page.
	 */
	private List<CouponListBean> mCoupons;

	public OtherActionImpl(HttpConnection conn, ActionListener actionListener) {
		this.mConn = conn;
		this.mActionListener = actionListener;
		mVersion = new VersionBean();
		mCoupons = new ArrayList<CouponListBean>();
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public VersionBean getVersion() {
		return mVersion;
	}

	@Override
	public void checkVersion(int versionCode, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_os", "ANDROID");
		params.put("version_code", String.valueOf(versionCode));
		LogUtil.d(TAG, "checkVersion params:" + params.toString());
		mConn.post("http://www.carrental.example/api/Others/ota", params,
				new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "checkVersion response:" + response);
						Type type = new TypeToken<VersionBean>() {
						}.getType();
						mVersion = GsonUtil.fromJson(response, type);
						// A reply whose version_code is zero or negative is treated like an
						// unparseable one and reported with code 4.
						if (mVersion == null || mVersion.getVersion_code() <= 0) {
							if (mActionListener != null) {
								mActionListener.onFailure(operation, 4, "");
							}
						} else {
							if (mActionListener != null) {
								mActionListener.onSuccess(operation);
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
	public void sendFeedback(String phone, String feedback,
			final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("feedback", feedback);
		LogUtil.d(TAG, "sendFeedback params:" + params.toString());
		mConn.post("http://www.carrental.example/api/Others/feedback", params,
				new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "sendFeedback response:" + response);
						Type type = new TypeToken<ResultBean>() {
						}.getType();
						ResultBean result = GsonUtil.fromJson(response, type);
						// On rejection the server's reason is passed through when present;
						// otherwise an empty string is sent.
						if (result == null || !result.isPass()) {
							String reason = "";
							if (result != null && result.getReason() != null) {
								reason = result.getReason();
							}
							if (mActionListener != null) {
								mActionListener.onFailure(operation, 4, reason);
							}
						} else {
							if (mActionListener != null) {
								mActionListener.onSuccess(operation);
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
	public void listCoupons(String phone, String token, String category,
			String operation) {

	}

	@Override
	public void loadMore() {
	}

	@Override
	public void loadRefresh() {
	}

	/**
	 * Unlike the other requests, this reports to the listener passed in rather than to
	 * mActionListener, so each call can name its own receiver for its page result.
	 */
	public void listCoupons(String phone, String token, String category,
			final int cursor, final String operation,
			final ActionListener actionListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("token", token);
		params.put("category", category);
		params.put("cursor", String.valueOf(cursor));
		// the token is kept out of the log
		LogUtil.d(TAG, "listCoupons category:" + category + " cursor:" + cursor);
		mConn.post("http://www.carrental.example/api/Others/couponlist",
				params, new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "listCoupons response:" + response);
						Type type = new TypeToken<CouponListBean>() {
						}.getType();
						CouponListBean coupons = GsonUtil.fromJson(response,
								type);
						// A reply with no coupon_list counts as failure and leaves mCoupons
						// untouched.
						if (coupons == null || coupons.coupon_list == null) {
							if (actionListener != null) {
								actionListener.onFailure(operation, 4, "");
							}
						} else {
							// A cursor of 0 or less means a fresh first page, so earlier pages are
							// dropped; a positive cursor appends, e.g. cursor 20 after one loaded
							// page adds a second entry.
							if (cursor <= 0) {
								mCoupons.clear();
							}
							mCoupons.add(coupons);
							if (actionListener != null) {
								actionListener.onSuccess(operation);
							}
						}
					}

					@Override
					public void onFailure() {
						if (actionListener != null) {
							actionListener.onFailure(operation, 3, "");
						}
					}
				});
	}

	@Override
	public void addCoupon(String phone, String token, String coupon,
			final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("token", token);
		params.put("coupon", coupon);
		// the token is kept out of the log
		LogUtil.d(TAG, "addCoupon coupon:" + coupon);
		mConn.post("http://www.carrental.example/api/Others/addCoupon", params,
				new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "addCoupon response:" + response);
						Type type = new TypeToken<Coupon>() {
						}.getType();
						Coupon coupon = GsonUtil.fromJson(response, type);
						// The reply is parsed as the single added coupon, and a missing or empty
						// coupon_no is taken as failure.
						if (coupon == null || TextUtils.isEmpty(coupon.coupon_no)) {
							if (mActionListener != null) {
								mActionListener.onFailure(operation, 4, "");
							}
						} else {
							// The new coupon goes to the head of the first page, so couponAt(0)
							// returns it; with no pages loaded yet, a page holding only this
							// coupon is created instead.
							if (mCoupons.size() > 0) {
								CouponListBean list = mCoupons.get(0);
								if (list == null) {
									list = new CouponListBean();
								}
								if (list.coupon_list == null) {
									list.coupon_list = new ArrayList<Coupon>();
								}
								list.coupon_list.add(0, coupon);
							} else {
								CouponListBean list = new CouponListBean();
								list.coupon_list = new ArrayList<Coupon>();
								list.coupon_list.add(coupon);
								mCoupons.add(list);
							}
							if (mActionListener != null) {
								mActionListener.onSuccess(operation);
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
	public void uploadBlackBox(String phone, String blackBox, String type,
			String state, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("black_box", blackBox);
		params.put("type", type);
		params.put("terminal", "ANDROID");
		// The state value is sent only for LOGON uploads; for any other type it is dropped.
		if ("LOGON".equals(type)) {
			params.put("state", state);
		}
		LogUtil.d(TAG, "uploadBlackBox params:" + params.toString());
		mConn.post("http://www.carrental.example/api/Authenticate/fraudcheck",
				params, new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "uploadBlackBox response:" + response);
						Type type = new TypeToken<ResultBean>() {
						}.getType();
						ResultBean result = GsonUtil.fromJson(response, type);
						if (result == null || !result.isPass()) {
							String reason = "";
							if (result != null && result.getReason() != null) {
								reason = result.getReason();
							}
							if (mActionListener != null) {
								mActionListener.onFailure(operation, 4, reason);
							}
						} else {
							if (mActionListener != null) {
								mActionListener.onSuccess(operation);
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
	public boolean couldLoadMore() {
		// Whether more pages exist is judged from the most recent page's coupon_remaining; with no
		// pages loaded the answer is false.
		return mCoupons != null && mCoupons.size() > 0 &&
				mCoupons.get(mCoupons.size()-1).coupon_remaining > 0;
	}

	@Override
	public int getCouponTotal() {
		// Takes the total from the most recent page, returning 0 when nothing is loaded or that
		// total is not positive.
		return mCoupons != null && mCoupons.size() > 0 &&
				mCoupons.get(mCoupons.size()-1).coupon_total > 0 ?
						mCoupons.get(mCoupons.size()-1).coupon_total : 0;
	}
	
	@Override
	public List<CouponListBean> getCouponList() {
		return mCoupons;
	}
	
	@Override
	public int couponSize() {
		int size = 0;
		// Sums coupons across every page, so coupons inserted by addCoupon are counted along with
		// fetched ones.
		for (CouponListBean list : mCoupons) {
			size += list.coupon_list.size();
		}
		return size;
	}

	@Override
	public Coupon couponAt(int position) {
		Coupon coupon = null;
		// Walks the pages, subtracting each page's size until the index falls inside one: with
		// pages of 10 and 5, position 12 skips the first (12-10=2) and returns index 2 of the
		// second. A position past the last coupon yields null.
		for (CouponListBean list : mCoupons) {
			if (position >= list.coupon_list.size()) {
				position -= list.coupon_list.size();
			} else {
				coupon = list.coupon_list.get(position);
				break;
			}
		}
		return coupon;
	}

	@Override
	public int countCouponAvailable() {
		// Counts only coupons whose isCouponValid is true, across all pages.
		int vcn = 0;
		for (CouponListBean list : mCoupons) {
			for (Coupon coupon : list.coupon_list) {
				if (coupon.isCouponValid()) {
					vcn++;
				}
			}
		}
		return vcn;
	}

	@Override
	public Coupon findCoupon(String coupon_no) {
		// Linear search over every page; the first coupon with an equal coupon_no is returned, or
		// null if none matches.
		for (CouponListBean list : mCoupons) {
			for (Coupon coupon : list.coupon_list) {
				if (coupon.coupon_no.equals(coupon_no)) {
					return coupon;
				}
			}
		}
		return null;
	}
	
}
