/*
 * Lists the logged-in user's cars in a pull-to-refresh list that loads more pages on scroll. An
 * empty-state page is shown instead when no user is logged in or the list is empty. controller
 * attaches this activity to UserAction, MyCarAction and MyCarListAction and, when logged in,
 * requests the first list. Results arrive in onSuccess and onFailure keyed by operation string;
 * these rebuild the adapter and switch between the list and the empty-state page. Tapping a car
 * stores it in MyCarAction before opening the next screen, the add buttons clear it first, and
 * onDestroy detaches all three listeners.
 */
package com.bravario.car.ui.mycar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterMyCar;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarListBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.personal.ActivityLogin;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

public class ActivityMyCar extends BaseActivity implements ActionListener, View.OnClickListener {

	private RelativeLayout lytBack;
	private ImageView imgAdd;
	private TextView txtTitle;
	private TextView txtHaveLoadAll;
	private ListView lv_my_car_list;
	private PtrClassicFrameLayout mPtrFrame;
	private LinearLayout lytLoadMoreIng;
	private ViewGroup mFrameInitPage;
	private TextView view_rent_car_now;
	/**
	 * The footer holds the load-more spinner and the "all loaded" text. Because it is added to the
	 * ListView, it counts as one extra list position.
	 */
	private View footView;
	private MyCarListAction mMyCarListAction;
	private MyCarAction mMyCarAction;
	private UserAction mUserAction;
	private AdapterMyCar adapterMyCar;

	@Override
	protected void onCreate(Bundle savedInstanceStat) {
		super.onCreate(savedInstanceStat);
		setHead(R.layout.head_base_with_right_image);
		setContent(R.layout.activity_my_car_layout);
		initView();
		controller();
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(getString(R.string.my_favorate_car));
		imgAdd = (ImageView) findViewById(R.id.img_right_menu);
		imgAdd.setImageResource(R.drawable.icon_add);
		imgAdd.setOnClickListener(this);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.scrollview_mycar);
		lv_my_car_list = (ListView) findViewById(R.id.lv_my_car_list);
		footView = LayoutInflater.from(this).inflate(
				R.layout.layout_listview_root, null);
		lytLoadMoreIng = (LinearLayout) footView
				.findViewById(R.id.lyt_load_more_ing);
		txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
		lv_my_car_list.addFooterView(footView);
		mFrameInitPage = (ViewGroup) findViewById(R.id.frame_owner_init_page);
		view_rent_car_now = (TextView) findViewById(R.id.view_rent_car_now);
		view_rent_car_now.setOnClickListener(this);
	}

	private void controller() {

		// The adapter starts empty and is filled only in onSuccess.
		adapterMyCar = new AdapterMyCar(this);
		lv_my_car_list.setAdapter(adapterMyCar);
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);
		mMyCarAction = (MyCarAction) mAppModel.getAction(AppModel.ActionType.MyCarAction);
		mMyCarAction.attach(this);
		mMyCarListAction = (MyCarListAction) mAppModel.getAction(AppModel.ActionType.MyCarListAction);
		mMyCarListAction.attach(this);
		// When logged out, no request is sent and the empty-state page is shown straight away.
		if(mUserAction.isLoggedOn()){
			//获取汽车列表
			initLoadStatus(Status.Loading);
			mMyCarListAction.listMyCars(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "MyCarListAction_listMyCars");
		}else{
			//用户未登录
			updateAccordingToItems();
		}

		// 滚动到底部加载下一页汽车信息
		lv_my_car_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging fires only when scrolling stops with the last row visible. getCount
				// includes the footer, so with 10 cars the count is 11 and position 10, the
				// footer, must be on screen. loadMore runs only if couldLoadMore allows it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (mMyCarListAction.couldLoadMore()) {
							// 加载更多车
							txtHaveLoadAll.setVisibility(View.INVISIBLE);
							lytLoadMoreIng.setVisibility(View.VISIBLE);
							mMyCarListAction.loadMore();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 点击车辆条目：已审核通过的进入车辆详情页面，否则进入审核页面
		lv_my_car_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// The footer sits at the position equal to the adapter's count (5 for five cars),
				// so this check ignores taps on it.
				if (position < adapterMyCar.getCount()) {
					MyCarBean myCar = (MyCarBean) adapterMyCar.getItem(position);
					if(myCar.isPassed()){
						Intent intent = new Intent(ActivityMyCar.this, ActivityMyCarDetailPassed.class);
						// The car is stored before the screen starts so the next screen reads it
						// from MyCarAction. Passed cars open the detail screen and all others open
						// the verification screen.
						mMyCarAction.setMyCar(myCar);
						startActivity(intent);
					}else{
						Intent intent = new Intent(ActivityMyCar.this, ActivityVerifyCar.class);
						mMyCarAction.setMyCar(myCar);
						startActivity(intent);
					}
				}
			}
		});

		// checkCanDoRefresh allows a pull only when the list is scrolled to the top, and a started
		// refresh calls loadRefresh.
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mMyCarListAction.loadRefresh();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.img_right_menu:
			// Clearing the selected car makes the submit screen open in add mode with no car.
			mMyCarAction.setMyCar(null);
			ActivitySubmitCarInfo.launchSubmitCarInfoAdd(this);
			break;
		case R.id.view_rent_car_now:
			if(mUserAction.isLoggedOn()){
				mMyCarAction.setMyCar(null);
				ActivitySubmitCarInfo.launchSubmitCarInfoAdd(this);
			}else{
				Intent i = new Intent(this, ActivityLogin.class);
				startActivity(i);
			}
			break;
		default:
			break;

		}
	}

	/**
	 * The empty-state page shows when logged out or when size() is 0; otherwise the list and the
	 * add icon show. Because the add icon is hidden on the empty-state page, only
	 * view_rent_car_now leads to the submit screen from there.
	 */
	private void updateAccordingToItems() {
		boolean showInitPage = true;
		if(mUserAction.isLoggedOn()){
			if(mMyCarListAction.size() == 0){
				showInitPage = true;
			}else{
				showInitPage = false;
			}
			
		}
		
		if (showInitPage) {
			mFrameInitPage.setVisibility(View.VISIBLE);
			imgAdd.setVisibility(View.GONE);
			mPtrFrame.setVisibility(View.GONE);
		} else {
			mFrameInitPage.setVisibility(View.GONE);
			imgAdd.setVisibility(View.VISIBLE);
			mPtrFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMyCarAction.detach(this);
		mMyCarListAction.detach(this);
		mUserAction.detach(this);
	}

	/** 重试加载 */
	@Override
	protected void onRefresh() {
		// Retry path from the base activity: sets the status to Loading and requests the list
		// again with the current phone and token, the same as the first load.
		super.onRefresh();
		initLoadStatus(Status.Loading);
		mMyCarListAction.listMyCars(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "MyCarListAction_listMyCars");
	}

	/*******************************************************************************************/
	@Override
	public void onSuccess(String operation) {
		// The adapter is cleared, then every stored page's mycar_list is added, so repeated
		// callbacks never duplicate rows. The "all loaded" text shows only when there are items
		// and couldLoadMore is false.
		if ("MyCarListAction_listMyCars".equals(operation)) {
			initLoadStatus(Status.Success);
			if (adapterMyCar != null) {
				mPtrFrame.refreshComplete();
				lytLoadMoreIng.setVisibility(View.INVISIBLE);
				adapterMyCar.clearItems();
				List<MyCarListBean> mlistCar = mMyCarListAction.getMyCarLists();
				for(MyCarListBean gson : mlistCar){
					adapterMyCar.addItems(gson.mycar_list);
				}
				adapterMyCar.notifyDataSetChanged();
				if (adapterMyCar.isEmpty()) {
					txtHaveLoadAll.setVisibility(View.INVISIBLE);
				} else {
					if (mMyCarListAction.couldLoadMore()) {
						txtHaveLoadAll.setVisibility(View.INVISIBLE);
					} else {
						txtHaveLoadAll.setVisibility(View.VISIBLE);
					}
				}
			}
			updateAccordingToItems();
		}else if ("MyCarAction_updateMyCar".equals(operation)) {
			// A car update only redraws the existing rows without rebuilding the list.
			adapterMyCar.notifyDataSetChanged();
		}
	}

	@Override
	public void onFailure(String operation, int errcode, String errstr) {
		// Stops both the pull-to-refresh and the footer spinners, then sets the NetworkErr status.
		// The list contents are left as they were.
		if ("MyCarListAction_listMyCars".equals(operation)) {
			mPtrFrame.refreshComplete();
			lytLoadMoreIng.setVisibility(View.INVISIBLE);
			initLoadStatus(Status.NetworkErr);
		}

	}

}
