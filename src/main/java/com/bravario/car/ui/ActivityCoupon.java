/*
 * Shows the signed-in user's coupons and lets the user add one by typing its code. When started
 * through launchMeForCoupon, tapping a usable coupon returns its coupon_no as the activity result
 * and closes the screen. Item_Others, taken from the shared AppModel, holds the list and sends the
 * requests. The inner adapter attaches itself as an observer of Item_Others and sends the first
 * list request. Its callbacks then switch between the loading, content and error panels and update
 * the XListView. onDestroy detaches the adapter again.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Others;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_CouponList;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class ActivityCoupon extends Activity implements View.OnClickListener,
		AppConstants {

	/**
	 * Passed to startActivityForResult, and also sent back as the result code when a coupon is
	 * picked.
	 */
	public final static int REQUEST_CODE_COUPON = 400;

	/**
	 * Static, so it holds the mode of whichever launcher ran last, across all instances.
	 * REQUEST_CODE_COUPON means pick-and-return, and 0 means browse only. Starting this activity
	 * without either launcher keeps the previous value.
	 */
	private static int sRequestCode = 0;

	private Item_Others mItem_Others;

	private ProgressDialog mDialogProgress;

	private CouponListAdapter mAdapter;

	private XListView mListView;

	/**
	 * -1 matches no ASTATUS value, so the first switchTo call always applies its visibility
	 * changes.
	 */
	private int mCurrentStatus = -1;
	
	private static final int ASTATUS_LOADING = 0;
	private static final int ASTATUS_CONTENT = 1;
	private static final int ASTATUS_ERROR = 2;

	private BravarioApplication mApp;
	private AppModel mModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_Others = (Item_Others) mModel
				.getOrNewItem(IItem.ItemType.ITEM_OTHERS);

		// setupViews builds the adapter, and the adapter's constructor already sends the first
		// coupon list request.
		setupViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Detaches the adapter from Item_Others so its callbacks stop reaching this finished
	    // activity.
	    mAdapter.onDestroyed();
	}
	
	/**
	 * Makes exactly one of the content bar, loading bar and network error bar visible. A call with
	 * the current status does nothing. An unknown status is stored but changes no views.
	 */
	private void switchTo(int status) {
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
			switch (mCurrentStatus) {
			case ASTATUS_LOADING:
				findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_CONTENT:
				findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_ERROR:
				findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_coupon);
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text))
				.setText(R.string.bar_coupon_title);
		findViewById(R.id.view_friend).setOnClickListener(this);
		findViewById(R.id.view_add).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);

		mListView = (XListView) findViewById(R.id.listview_coupon);
		// XListView shows view_empty whenever the adapter count is zero.
		mListView.setEmptyView(findViewById(R.id.view_empty));

		// Must run after setContentView. The constructor configures mListView and calls switchTo,
		// which looks up the bars with findViewById.
		mAdapter = new CouponListAdapter(this, mItem_Others, mListView);
	}

	/**
	 * Reuses one spinner dialog that the back key cannot cancel. It is dismissed only by the
	 * add-coupon and error callbacks.
	 */
	private void popupProgress(String msg) {
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}

		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.view_friend:
			Intent intent = new Intent();
			intent.setClass(this, ActivityFriend.class);
			startActivity(intent);
			break;
		case R.id.button_refresh:
			Item_User user = (Item_User) mModel
					.getOrNewItem(IItem.ItemType.ITEM_USER);
			// The result arrives later through onCouponListGot or onItemError, and either one
			// leaves the loading state set on the next line.
			mItem_Others.listCoupons(user.getUserPhone());
			switchTo(ASTATUS_LOADING);
			break;
		case R.id.view_add:
			EditText edit = (EditText) findViewById(R.id.edit_coupon_input);
			String coupon = edit.getText().toString().trim();

			// The input is trimmed, so text made only of spaces counts as empty and just shows a
			// toast.
			if (coupon.length() == 0) {
				Toast.makeText(this, R.string.coupon_input_coupon,
						Toast.LENGTH_SHORT).show();
			} else {
				popupProgress(getString(R.string.coupon_sending));
				user = (Item_User) mModel
						.getOrNewItem(IItem.ItemType.ITEM_USER);
				// The dialog stays up until onCouponAddedOK, onCouponAddedFailed or onItemError
				// dismisses it.
				mItem_Others.addCoupon(user.getUserPhone(), coupon);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The context must be an Activity, because of the cast for startActivityForResult.
	 */
	public static void launchMeForCoupon(Context context) {
		Intent i = new Intent();
		i.setClass(context, ActivityCoupon.class);

		sRequestCode = REQUEST_CODE_COUPON;
		((Activity) context).startActivityForResult(i, REQUEST_CODE_COUPON);
	}
	
	public static void launchMe(Context context) {
		Intent i = new Intent();
		i.setClass(context, ActivityCoupon.class);

		// Browse mode: onItemClick ignores taps, because sRequestCode is not REQUEST_CODE_COUPON.
		sRequestCode = 0;
		context.startActivity(i);
	}

	/**
	 * Adapter for coupon list.
	 */
	class CouponListAdapter extends BaseAdapter implements
			XListView.IXListViewListener, Item_Others.Item_OthersObserver,
			AdapterView.OnItemClickListener {

		private Context mContext;
		private Item_Others mItem_Others;
		private XListView mListView;

		/**
		 * Turns on pull-to-refresh and keeps load-more off until onCouponListGot reports that more
		 * data exists. It registers itself as the list's listener, adapter and click handler,
		 * attaches to Item_Others and requests the first page. It uses the outer mModel and
		 * switchTo, so onCreate must have set mModel first.
		 */
		public CouponListAdapter(Context context, Item_Others others,
				XListView listview) {
			mContext = context;
			mItem_Others = others;
			mListView = listview;

			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);

			mItem_Others.attach(this);
			
			Item_User u = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mItem_Others.listCoupons(u.getUserPhone());
			switchTo(ASTATUS_LOADING);
		}
		
		/**
		 * Nulls both references after unhooking. onRefresh and onLoadMore check that mItem_Others
		 * is not null before they use it.
		 */
		public void onDestroyed() {
		    mListView.setAdapter(null);
		    mListView = null;
		    
		    mItem_Others.detach(this);
		    mItem_Others = null;
		}

		@Override
		public int getCount() {
			// Rows are read live from Item_Others, so notifyDataSetChanged must follow every
			// change to its coupon list.
			return mItem_Others.couponSize();
		}

		@Override
		public Object getItem(int position) {
			return mItem_Others.couponAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Gson_CouponList.Coupon coupon = mItem_Others.couponAt(position);
			View view = convertView;
			// Inflates a new row only when the list offers no recycled view to reuse.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.coupon_list_item, null);
			}

			TextView text1 = (TextView) view.findViewById(R.id.coupon_title);
			text1.setText(String.format(getString(R.string.coupon_title),
					coupon.save));

			TextView text2 = (TextView) view.findViewById(R.id.coupon_summary);
			text2.setText(String.format(getString(R.string.coupon_title),
					coupon.save));

			TextView text3 = (TextView) view.findViewById(R.id.coupon_status);
			text3.setText(coupon.getCouponStatusString(mContext));

			TextView text4 = (TextView) view
					.findViewById(R.id.coupon_valid_date);
			// The valid date is appended as it is to the coupon_valid_to label.
			text4.setText(getString(R.string.coupon_valid_to)
					+ coupon.valid_date);

			return view;
		}

		@Override
		public void onFeedbackSent() {
		}

		@Override
		public void onFeedbackFailed(String reason) {
		}

		@Override
		public void onOTAUpgradable(boolean byUser) {
		}

		@Override
		public void onOTANoUpgradable(boolean byUser) {
		}

		/**
		 * mAdapter is assigned only after the constructor returns. A callback that arrives during
		 * the constructor's listCoupons call therefore switches the panel but skips the list
		 * updates.
		 */
		@Override
		public void onCouponListGot(int cursor) {
			Utils.Log.d("ActivityCoupon onCouponListGot cursor:" + cursor);
			switchTo(ASTATUS_CONTENT);
			if (mAdapter != null) {
				mListView.stopRefresh();
		        mListView.stopLoadMore();
		        // Load-more stays on only while Item_Others says more pages remain.
		        mListView.setPullLoadEnable(mItem_Others.couldLoadMore());
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCouponAddedOK() {
			Utils.Log.d("ActivityCoupon onCouponAddedOK");
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
		}

		@Override
		public void onCouponAddedFailed(String reason) {
			Utils.Log.d("ActivityCoupon onCouponAddedFailed");
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			Toast.makeText(mContext, R.string.coupon_invalid_coupon,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onItemError(IItem item, ErrorNO err) {
			Utils.Log.d("ActivityCoupon onItemError err:" + err);
			// Errors from other items are ignored. For Item_Others, any pending add dialog is
			// closed and the error bar, with its refresh button, is shown.
			if (item instanceof Item_Others) {
				Utils.ErrHandler.toastErrMsg(mContext, err);
				if (mDialogProgress != null) {
					mDialogProgress.dismiss();
				}
				switchTo(ASTATUS_ERROR);
				if (mAdapter != null) {
					mListView.stopRefresh();
			        mListView.stopLoadMore();
				}
			}
		}
		
		/**
		 * Formats the current time as year, month, day, 24-hour hour, minute and second.
		 * Calendar.MONTH starts at 0, so March gives 2+1=3.
		 */
		private void updateRefreshTime() {
			Calendar cal = Calendar.getInstance();
			String time = String.format(getString(R.string.xlistview_refresh_time), 
					cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			mListView.setRefreshTime(time);
		}

		//
		// IXListViewListener
		//
		@Override
		public void onRefresh() {
			Utils.Log.d("ActivityFavorite onRefresh...");
			if (mItem_Others != null) {
				mItem_Others.loadRefresh();
			}
			// The shown time is set when the refresh is requested, not when it completes.
			updateRefreshTime();
		}

		@Override
		public void onLoadMore() {
			Utils.Log.d("ActivityFavorite onLoadMore...");
			if (mItem_Others != null) {
				mItem_Others.loadMore();
			}
		}

		//
		// AdapterView.OnItemClickListener
		//
		@Override
		public void onItemClick(AdapterView<?> parentView, View v, int position,
				long id) {
			Utils.Log.d("ActivityFavorite Adapter onItemClick position:" + position);

			// Positions are shifted down by one for the list's leading row. A tap reported at 3
			// reads coupon 2, and a tap at 0 still reads coupon 0.
			if (position >= 1) {
				position--;
			}
			
			if (sRequestCode == ActivityCoupon.REQUEST_CODE_COUPON) {
				Gson_CouponList.Coupon coupon = mItem_Others.couponAt(position);
				int status = coupon.getCouponStatus();
				// 2: coupon in use, 3: coupon invalid
				if (status == 2) {
					Toast.makeText(mContext, R.string.coupon_is_using,
							Toast.LENGTH_SHORT).show();
				} else if (status == 3) {
					Toast.makeText(mContext, R.string.coupon_is_invalid,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent data = new Intent();
					data.putExtra("coupon_no", coupon.coupon_no);
					ActivityCoupon.this.setResult(sRequestCode, data);
					ActivityCoupon.this.finish();
				}
			}
		}
	}
}
