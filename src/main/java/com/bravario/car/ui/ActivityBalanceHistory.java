/*
 * Shows the user's balance transaction history in a pull-to-refresh XListView. The inner adapter
 * does the list wiring: its constructor registers with Item_BalanceList as observer, requests the
 * list for the user's phone and puts the screen in the loading state. Results arrive through
 * onBalanceListGot or onItemError, which move the screen to content or error through switchTo and
 * stop the list's refresh indicators. A refresh can come from the pull gesture or from the error
 * panel's button, and onDestroy unhooks the adapter from both the list view and the item.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_BalanceList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_BalanceList;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class ActivityBalanceHistory extends Activity implements View.OnClickListener,
		AppConstants {

	/**
	 * The three states, 0, 1 and 2, choose which of the content, loading and network-error panels
	 * is visible.
	 */
	private static final int ASTATUS_LOADING = 0;
	private static final int ASTATUS_CONTENT = ASTATUS_LOADING + 1;
	private static final int ASTATUS_ERROR = ASTATUS_CONTENT + 1;

	private AppModel mModel;
	private BravarioApplication mApp;
	private Item_BalanceList mItem_BalanceList;
	private BalanceListAdapter mAdapter;
	/**
	 * Starts at -1, outside all three states, so the first switchTo call always updates the
	 * panels.
	 */
	private int mCurrentStatus = -1;
	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_BalanceList = (Item_BalanceList) mModel
				.getOrNewItem(IItem.ItemType.ITEM_BALANCELIST);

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
		mAdapter.onDestroyed();
	}

	/**
	 * Repeated calls with the current status return early, so callbacks can call this freely
	 * without redoing the visibility changes.
	 */
	private void switchTo(int status) {
		if (mCurrentStatus == status) {
			return;
		}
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
		}
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_balance_history_list);

		findViewById(R.id.title_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.balance_history);

		findViewById(R.id.button_refresh).setOnClickListener(this);

		mListView = (XListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.view_empty));
		// The adapter constructor calls switchTo, which uses findViewById, so it must run after
		// setContentView.
		mAdapter = new BalanceListAdapter(this, mItem_BalanceList, mListView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_refresh:
			// The button brings back the loading panel before asking for a fresh list;
			// onBalanceListGot later switches to content.
			switchTo(ASTATUS_LOADING);
			mItem_BalanceList.loadRefresh();
			break;
		default:
			break;
		}
	}

	class BalanceListAdapter extends BaseAdapter implements
			XListView.IXListViewListener, Item_BalanceList.Item_BalanceListObserver,
			AdapterView.OnItemClickListener {

		private Context mContext;
		private Item_BalanceList mItem_BalanceList;
		private XListView mListView;

		public BalanceListAdapter(Context context, Item_BalanceList item,
				XListView lv) {
			mContext = context;
			mItem_BalanceList = item;
			mListView = lv;
			mListView.setPullRefreshEnable(true);
			// Load-more starts disabled and is turned on in onBalanceListGot only when the item
			// reports more pages.
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(BalanceListAdapter.this);
			mListView.setAdapter(BalanceListAdapter.this);
			mListView.setOnItemClickListener(BalanceListAdapter.this);

			mItem_BalanceList.attach(BalanceListAdapter.this);
			Item_User item_user = (Item_User) mModel
					.getOrNewItem(IItem.ItemType.ITEM_USER);
			// The first fetch starts here, before the activity's mAdapter field has been assigned.
			mItem_BalanceList.listBalances(item_user.getUserPhone());

			switchTo(ASTATUS_LOADING);
		}

		/**
		 * Called from the activity's onDestroy; nulling the item is why onRefresh and onLoadMore
		 * check it before use.
		 */
		public void onDestroyed() {
			mListView.setAdapter(null);
			mListView = null;
			mItem_BalanceList.detach(BalanceListAdapter.this);
			mItem_BalanceList = null;
		}

		@Override
		public int getCount() {
			return mItem_BalanceList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItem_BalanceList.balanceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Gson_BalanceList.Balance balance = mItem_BalanceList
					.balanceAt(position);

			// Recycled rows are reused, and all three fields are rebound every time, so a reused
			// row never keeps the previous entry's text.
			View view = convertView;
			if (null == view) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.balance_list_item, null);
			}

			TextView payment = (TextView) view.findViewById(R.id.balance_payment);
			payment.setText(balance.paymentTitle());
			TextView date = (TextView) view.findViewById(R.id.balance_date);
			date.setText(balance.pay_time);
			TextView status = (TextView) view.findViewById(R.id.balance_status);
			status.setText(balance.paymentStatus());

			return view;
		}

		@Override
		public void onBalanceListGot(int size) {
			Utils.Log.d("ActivityBalanceHistory onBalanceListGot cursor:"
					+ size);
			switchTo(ASTATUS_CONTENT);

			// mAdapter stays null until this adapter's constructor returns, so a result delivered
			// during construction only switches the status and skips the list updates.
			if (null != mAdapter) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(mItem_BalanceList.couldLoadMore());
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onItemError(IItem item, ErrorNO err) {
			Utils.Log.d("ActivityBalanceHistory onItemError err:" + err);
			// Errors from other item types are ignored; the error panel offers the refresh button
			// as the way back.
			if (item instanceof Item_BalanceList) {
				Utils.ErrHandler.toastErrMsg(mContext, err);
				switchTo(ASTATUS_ERROR);
				if (null != mAdapter) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
			}
		}

		private void updateRefreshTime() {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from 0, hence the +1: a refresh in March reads 2 and is shown
			// as 3.
			String time = String.format(
					getString(R.string.xlistview_refresh_time),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			mListView.setRefreshTime(time);
		}

		@Override
		public void onRefresh() {
			Utils.Log.d("ActivityBalanceHistory onRefresh...");
			if (null != mItem_BalanceList) {
				mItem_BalanceList.loadRefresh();
			}
			// The timestamp is set when the refresh is requested, not when its result arrives.
			updateRefreshTime();
		}

		@Override
		public void onLoadMore() {
			Utils.Log.d("ActivityBalanceHistory onLoadMore...");
			if (null != mItem_BalanceList) {
				mItem_BalanceList.loadMore();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Utils.Log
					.d("ActivityBalanceHistory Adapter onItemClick position:"
							+ position);
			// Position 0 is the list's pull-refresh header, so it is skipped, and later positions
			// are shifted down by one to match the data index used by balanceAt.
			if (position < 1) {
				return;
			}
			position--;
		}
	}
}
