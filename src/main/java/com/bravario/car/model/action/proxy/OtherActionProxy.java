/*
 * Runs coupon, version, feedback and black-box requests on the worker handler and reports the
 * results to attached listeners on the other handler. Coupon listing is paged through the Running,
 * Pending and RunOver slots guarded by mQuery_Lock, with cursors starting at 0. The other requests
 * are posted straight to the worker, with no queueing or replacement. getVersion and the coupon
 * accessors read the impl directly on the caller's thread. Failures are mapped to localized
 * messages by error code before delivery.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.impl.OtherActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CouponListBean;
import com.bravario.car.model.bean.VersionBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他代理
 */
public class OtherActionProxy implements OtherAction, ActionListener {

	private Context	             mContext;
	/**
	 * Every listener callback is posted to this handler.
	 */
	private Handler	             mHandler;
	/**
	 * Every request runnable, whether a coupon listing or another request, runs on this handler.
	 */
	private Handler	             mWorker;

	/**
	 * This lock guards the three coupon query slots below and is taken by loadMore, loadRefresh,
	 * listCoupons and the listing callbacks.
	 */
	private Object	             mQuery_Lock	= new Object();
	/**
	 * This is the listing whose callback has not arrived yet; it is null when idle.
	 */
	private WhichRunnable_listCoupons	 mQuery_Running;
	/**
	 * At most one listing waits here, and a newer request replaces it.
	 */
	private WhichRunnable_listCoupons	 mQuery_Pending;
	/**
	 * This is the last finished listing; after a failure it is rebuilt one cursor back. While it
	 * is null, loadMore and loadRefresh do nothing.
	 */
	private WhichRunnable_listCoupons	 mQuery_RunOver;

	private OtherActionImpl	     mImpl;
	private List<ActionListener>	listeners;

	public OtherActionProxy(Handler worker, Handler handler, Context context,
			HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;

		// The impl receives this proxy as its listener, so anything it reports that way reaches
		// onSuccess and onFailure and is moved to mHandler.
		mImpl = new OtherActionImpl(conn, this);
		listeners = new ArrayList<ActionListener>();
	}

	@Override
	public void attach(ActionListener l) {
		if (l != null) {
			// Null is ignored. Duplicates are kept and notified once per copy.
			listeners.add(l);
		}
	}

	@Override
	public void detach(ActionListener l) {
		// remove drops only the first copy of a listener that was attached twice.
		if (l != null && listeners.contains(l)) {
			listeners.remove(l);
		}
	}

	@Override
	public VersionBean getVersion() {
		return mImpl.getVersion();
	}

	@Override
	public void checkVersion(int versionCode, String whichAck) {
		// Each call posts its own runnable; repeated calls are neither merged nor cancelled.
		mWorker.post(new Runnable_checkVersion(versionCode, whichAck));
	}

	@Override
	public void sendFeedback(String phone, String feedback, String whichAck) {
		mWorker.post(new Runnable_sendFeedback(phone, feedback, whichAck));
	}

	@Override
	public void listCoupons(String phone, String tkInfo, String category,
			String whichAck) {
		// Coupon listing starts at cursor 0, and the category is passed on without a check.
		listCoupons(phone, tkInfo, category, 0, whichAck);
	}

	@Override
	public void loadMore() {
		boolean runnningNotNull;
		boolean pendingNotNull;
		boolean runOverNotNull;
		WhichRunnable_listCoupons runOver;
		synchronized (mQuery_Lock) {
			runnningNotNull = (mQuery_Running != null);
			pendingNotNull = (mQuery_Pending != null);
			runOverNotNull = (mQuery_RunOver != null);
			runOver = mQuery_RunOver;
		}

		// This requires that no listing is running or waiting and that one has finished. For
		// example, RunOver at cursor 0 requests cursor 1.
		if (!runnningNotNull && !pendingNotNull && runOverNotNull) {
			// 没有请求待处理、有上次请求完成
			listCoupons(runOver.phone, runOver.tkInfo,
					runOver.category, runOver.cursor + 1,
					runOver.whichAck);
		}
	}

	@Override
	public void loadRefresh() {
		boolean runnningNotNull;
		boolean pendingNotNull;
		boolean runOverNotNull;
		WhichRunnable_listCoupons runOver;
		synchronized (mQuery_Lock) {
			runnningNotNull = (mQuery_Running != null);
			pendingNotNull = (mQuery_Pending != null);
			runOverNotNull = (mQuery_RunOver != null);
			runOver = mQuery_RunOver;
		}

		// This uses the same guard as loadMore, but restarts the last listing at cursor 0.
		if (!runnningNotNull && !pendingNotNull && runOverNotNull) {
			// 没有请求待处理、有上次请求完成
			listCoupons(runOver.phone, runOver.tkInfo,
					runOver.category, 0, runOver.whichAck);
		}
	}

	private void listCoupons(String phone, String tkInfo, String category,
			int cursor, String whichAck) {
		WhichRunnable_listCoupons run = new WhichRunnable_listCoupons(phone, tkInfo,
				category, cursor, whichAck);
		synchronized (mQuery_Lock) {
			// An idle proxy runs the listing, a busy one queues it as Pending, and a third request
			// takes the old Pending runnable off the worker queue and replaces it.
			if (mQuery_Running == null) {
				mQuery_Running = run;
			} else if (mQuery_Pending == null) {
				mQuery_Pending = run;
			} else {
				mWorker.removeCallbacks(mQuery_Pending);
				mQuery_Pending = run;
			}
		}
		// The listing is posted whichever slot it took.
		mWorker.post(run);

	}

	@Override
	public void addCoupon(String phone, String tkInfo, String cpnNo,
			String whichAck) {
		// This is not queued behind listCoupons and does not touch the coupon slots.
		mWorker.post(new Runnable_addCoupon(phone, tkInfo, cpnNo, whichAck));
	}

	@Override
	public void uploadBlackBox(String phone, String blackBox, String type, String state, String whichAck) {
	    mWorker.post(new Runnable_uploadBlackBox(phone, blackBox, type, state, whichAck));
    }

    @Override
	public boolean couldLoadMore() {
		// This and the accessors below delegate to the impl on the caller's thread.
		return mImpl.couldLoadMore();
	}

	@Override
	public int getCouponTotal() {
		return mImpl.getCouponTotal();
	}

	@Override
	public List<CouponListBean> getCouponList() {
		return mImpl.getCouponList();
	}

	@Override
	public int couponSize() {
		return mImpl.couponSize();
	}

	@Override
	public CouponListBean.Coupon couponAt(int index) {
		return mImpl.couponAt(index);
	}

	@Override
	public CouponListBean.Coupon findCoupon(String cpnNo) {
		return mImpl.findCoupon(cpnNo);
	}

	@Override
	public int countCouponAvailable() {
		return mImpl.countCouponAvailable();
	}

	@Override
	public void onSuccess(final String whichAck) {
		// Listeners run on mHandler's thread, whichever thread reported the result.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						l.onSuccess(whichAck);
					}
				}
			}
		});

	}

	@Override
	public void onFailure(final String whichAck, final int errCode,
			final String reason) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						String rsn = reason;
						// Codes 1 to 3 get fixed localized messages, and code 4 keeps a non-empty
						// reason or falls back to msg_err_fail. Other codes pass the reason
						// through.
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
								rsn = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						l.onFailure(whichAck, errCode, rsn);
					}
				}

			}
		});

	}

	class Runnable_checkVersion implements Runnable {
		private int	   versionCode;
		private String	whichAck;

		public Runnable_checkVersion(int versionCode, String whichAck) {
			this.versionCode = versionCode;
			this.whichAck = whichAck;
		}

		@Override
		public void run() {
			mImpl.checkVersion(versionCode, whichAck);
		}

	}

	class Runnable_sendFeedback implements Runnable {
		private String	phone;
		private String	feedback;
		private String	whichAck;

		public Runnable_sendFeedback(String phone, String feedback,
				String whichAck) {
			this.phone = phone;
			this.feedback = feedback;
			this.whichAck = whichAck;
		}

		@Override
		public void run() {
			mImpl.sendFeedback(phone, feedback, whichAck);
		}

	}

	/**
	 * One paged coupon request. Its public fields are read back through RunOver to rebuild it with
	 * another cursor.
	 */
	class WhichRunnable_listCoupons implements Runnable {
		public String	phone;
		public String	tkInfo;
		public String	category;
		public int	   cursor;
		public String	whichAck;

		public WhichRunnable_listCoupons(String phone, String tkInfo, String category,
				int cursor, String whichAck) {
			this.phone = phone;
			this.tkInfo = tkInfo;
			this.category = category;
			this.cursor = cursor;
			this.whichAck = whichAck;
		}

		@Override
		public void run() {
			// A per-listing listener is used, so the slot hand-over finishes before the proxy
			// posts any result.
			mImpl.listCoupons(phone, tkInfo, category, cursor, whichAck,
					new ActionListener() {

						@Override
						public void onSuccess(String whichAck) {
							synchronized (mQuery_Lock) {
								// The finished listing becomes RunOver. A waiting listing is
								// promoted and this result is dropped, because its runnable is
								// already queued on the worker.
								mQuery_RunOver = mQuery_Running;
								mQuery_Running = null;
								if (mQuery_Pending != null) {
									mQuery_Running = mQuery_Pending;
									mQuery_Pending = null;
									return;
								}
							}

							OtherActionProxy.this.onSuccess(whichAck);
						}

						@Override
						public void onFailure(String whichAck, int errCode,
								String reason) {
							// This is the same hand-over as onSuccess, except RunOver points one page
							// back so loadMore asks for this page again. A superseded failure is
							// not reported.
							synchronized (mQuery_Lock) {
								// The whichAck parameter shadows the field, hence the qualified
								// name. Example: a failure at cursor 0 stores -1, so loadMore asks
								// for 0 again.
								mQuery_RunOver = new WhichRunnable_listCoupons(phone, tkInfo,
										category, cursor - 1, WhichRunnable_listCoupons.this.whichAck);
								mQuery_Running = null;
								if (mQuery_Pending != null) {
									mQuery_Running = mQuery_Pending;
									mQuery_Pending = null;
									return;
								}
							}
							OtherActionProxy.this.onFailure(whichAck, errCode,
									reason);
						}
					});

		}

	}

	class Runnable_addCoupon implements Runnable {
		private String	phone;
		private String	tkInfo;
		private String	cpnNo;
		private String	whichAck;

		public Runnable_addCoupon(String phone, String tkInfo, String cpnNo,
				String whichAck) {
			this.phone = phone;
			this.tkInfo = tkInfo;
			this.cpnNo = cpnNo;
			this.whichAck = whichAck;
		}

		@Override
		public void run() {
			// The coupon list slots are not involved here, so a repeated addCoupon is simply
			// posted again.
			mImpl.addCoupon(phone, tkInfo, cpnNo, whichAck);
		}
	}

    class Runnable_uploadBlackBox implements Runnable {
        private String phone;
        private String blackBox;
        private String type;
        private String state;
        private String whichAck;

        public Runnable_uploadBlackBox(String phone, String blackBox, String type, String state,
                String whichAck) {
            this.phone = phone;
            this.blackBox = blackBox;
            this.type = type;
            this.state = state;
            this.whichAck = whichAck;
        }

        @Override
        public void run() {
            mImpl.uploadBlackBox(phone, blackBox, type, state, whichAck);
        }
    }
}
