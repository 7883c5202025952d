/*
 * Lists the user's balance records with pull-to-refresh and load-more paging, driven by the shared
 * balance action. setupViews builds the list with a footer, attaches this activity and requests
 * the first page under the tag "BalanceAction_listBalances". Pulling, the refresh button and
 * scrolling to the end call loadRefresh or loadMore instead. A success under that tag makes the
 * activity flatten all pages held by the action into one list for the adapter and update the
 * footer. The footer shows a loading row while more is fetched and an all-loaded note once no
 * further page is reported.
 */
package com.bravario.car.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.adapter.MBaseAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.BalanceAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.BalanceListBean;
import com.bravario.car.ui.BActivity;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class ActivityBalanceHistory extends BActivity implements
		View.OnClickListener, AppConstants, ActionListener {

	private static final String TAG = "ActivityBalanceHistory";

	/** 页面各种状态 */
	private static final int ASTATUS_LOADING = 0;
	private static final int ASTATUS_CONTENT = 1;
	private static final int ASTATUS_ERROR = 2;

	/** 当前页面的状态(各种视图layout，对应不同的状态) */
	private int mCurrentStatus = -1;

	private BravarioApplication mApp;
	private AppModel mModel;
	private BalanceAction mBalanceAction;
	private BalanceListAdapter mAdapter;
	private PtrClassicFrameLayout mPtrFrame;
	private ListView mListView;
	private LinearLayout lytLoadMoreIng;
	private TextView txtHaveLoadAll;
	private View footView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		// The listener is attached later in setupViews, just before the first request, and
		// detached in onDestroy.
		mBalanceAction = (BalanceAction) mModel.getAction(AppModel.ActionType.BalanceAction);

		// setupViews
		setupViews(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBalanceAction.detach(this);
	}

	/**
	 * 切换为不同视图layout
	 * 
	 * @param status
	 */
	private void switchTo(int status) {
		// Same rule as a fresh start from -1: only a change of state touches views. mPtrFrame must
		// already be assigned, which is why setupViews calls this last.
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
			switch (mCurrentStatus) {
			case ASTATUS_LOADING:
				mPtrFrame.setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_CONTENT:
				mPtrFrame.setVisibility(View.VISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_ERROR:
				mPtrFrame.setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_balance_history);
		findViewById(R.id.lyt_back).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.balance_history);
		findViewById(R.id.button_refresh).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listview);

		footView = LayoutInflater.from(this).inflate(
				R.layout.layout_listview_root, null);
		lytLoadMoreIng = (LinearLayout) footView
				.findViewById(R.id.lyt_load_more_ing);
		txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
		// The footer is added before setAdapter, which older Android versions require.
		mListView.addFooterView(footView);
		mAdapter = new BalanceListAdapter(ActivityBalanceHistory.this);
		mListView.setAdapter(mAdapter);

		// view_empty is shown in place of the list while the adapter has no items.
		mListView.setEmptyView(findViewById(R.id.view_empty));

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// scrollState 0 is the idle state. More is requested only after scrolling stops
				// with the last row visible and the action reports another page; that last row is
				// the footer, which getCount includes.
				if (scrollState == 0
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& mBalanceAction.couldLoadMore()) { // 加载更多
					txtHaveLoadAll.setVisibility(View.INVISIBLE);
					lytLoadMoreIng.setVisibility(View.VISIBLE);
					mBalanceAction.loadMore();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				/** refresh */
				mBalanceAction.loadRefresh();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// The list itself is checked rather than the content view, so a pull starts a
				// refresh only when the list is at its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}
		});

		// Attaching before listBalances lets this activity receive the reply to that request.
		mBalanceAction.attach(this);

		UserAction mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
		// The user's phone and token from the user action go with the first-page request.
		mBalanceAction.listBalances(mUserAction.getUser().getPhone(), 
				mUserAction.getUser().getToken(), "BalanceAction_listBalances");
		switchTo(ASTATUS_LOADING);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.button_refresh:
			switchTo(ASTATUS_LOADING);
			// The button reloads through loadRefresh rather than repeating listBalances.
			mBalanceAction.loadRefresh();
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		if ("BalanceAction_listBalances".equals(operation)) {
			switchTo(ASTATUS_CONTENT);

			// mAdapter is created in setupViews before any request, so this branch runs for
			// replies to those requests.
			if (mAdapter != null) {
				mPtrFrame.refreshComplete();
				lytLoadMoreIng.setVisibility(View.INVISIBLE);
				
				// Every stored page is concatenated in order, and the adapter gets the whole list
				// each time; for example, pages of 10 and 4 records give 14 items.
				List<BalanceListBean.Balance> balancesAll = new ArrayList<BalanceListBean.Balance>();
				List<BalanceListBean> balanceListBeans = mBalanceAction.getBalances();
				for(BalanceListBean balanceList : balanceListBeans) {
					balancesAll.addAll(balanceList.pay_list);
				}
				mAdapter.setItems(balancesAll);

				// The all-loaded note appears only when there are items and no further page; an
				// empty list relies on the empty view instead.
				if (!mAdapter.isEmpty() && !mBalanceAction.couldLoadMore()) {
					txtHaveLoadAll.setVisibility(View.VISIBLE);
				} else {
					txtHaveLoadAll.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("BalanceAction_listBalances".equals(operation)) {
			// Any failure under this tag switches to the error layout and stops the pull header
			// and the load-more row.
			switchTo(ASTATUS_ERROR);
			
			if (mAdapter != null) {
				mPtrFrame.refreshComplete();
				lytLoadMoreIng.setVisibility(View.INVISIBLE);
			}
			
			Toast.makeText(ActivityBalanceHistory.this, reason, Toast.LENGTH_SHORT).show();
		}
	}

	class BalanceListAdapter extends MBaseAdapter<BalanceListBean.Balance> {
		
		public BalanceListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Row views are reused: a new row is inflated and its holder stored as the tag only
			// when no recycled view is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.balance_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.txt_payment = (TextView) convertView.findViewById(R.id.balance_payment);
				viewHolder.txt_date = (TextView) convertView.findViewById(R.id.balance_date);
				viewHolder.txt_status = (TextView) convertView.findViewById(R.id.balance_status);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Each row shows the record's title, time and status as the record formats them.
			BalanceListBean.Balance balance = (BalanceListBean.Balance) getItem(position);
			viewHolder.txt_payment.setText(balance.paymentTitle());
			viewHolder.txt_date.setText(balance.paymentTime());
			viewHolder.txt_status.setText(balance.paymentStatus());
			return convertView;
		}

		private class ViewHolder {
			TextView txt_payment;
			TextView txt_date;
			TextView txt_status;
		}
	}
}
