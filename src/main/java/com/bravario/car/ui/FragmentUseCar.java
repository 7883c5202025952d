/*
 * Shows the renter's car orders in a pull-to-refresh list split into going, done and cancelled
 * tabs, or an initial page inviting the user to rent when the user's status does not qualify. The
 * title tabs are bound in onTitleSet, the layout in onCreateView, and the user and order-list
 * items arrive from the model in onInitialized; these can happen in either order, so each path
 * checks what the others have set before touching views. The inner adapter observes the order list
 * and reads rows for mCurrentCategory, a field it shares with the fragment. A tab click changes
 * that field and asks the order list for that category, and the order list's callback then
 * refreshes the list.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_OrderList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

import me.maxwin.view.XListView;

/**
 * Observing Item_User lets login, logoff and profile updates switch the screen between the initial
 * page and the order list.
 */
public class FragmentUseCar extends FragmentWithTitle implements 
	View.OnClickListener,
	Item_User.Item_UserObserver,
	AppConstants {

	/**
	 * Built in setupViews or in onInitialized, whichever runs second with both a list view and an
	 * order list present. It is nulled in onDestroyView so that a recreated view gets a fresh
	 * adapter.
	 */
	private OrderListAdapter mAdapter;
	//Controls
	private TextView mViewGoing;
	private TextView mViewDone;
	private TextView mViewCancelled;
	private TextView mViewRenterStatus;
	private ViewGroup mFrameInitPage;
	private ViewGroup mFrameOrderList;
	
	private XListView mListView;
	private ViewGroup mViewRoot;
	private Item_User mItem_User;
	private Item_OrderList mItem_OrderList;
	
	//Category
	private String mCurrentCategory = "GOING";
	
	/**
	 * The following methods is for class's life cycle control
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState){
		mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_use_car_orders, container, false);
		setupViews(savedInstanceState);
		return mViewRoot;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The adapter unhooks itself from the list view and detaches from the order list, so no
		// callbacks reach a destroyed view.
		if(mAdapter != null)
			mAdapter.onViewDestroyed();
		mAdapter = null;
		mListView = null;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Null if onInitialized never ran, so nothing was attached.
		if(mItem_User != null)
			mItem_User.detach(this);
	}
	
	@Override
	public void onTitleSet() {
		Utils.Log.d("FragmentUseCar onTitleSet");
		// Without a title view the tab fields stay null; updateAccordingToUser and
		// updateAccordingToCategory dereference them, which is why onInitialized checks mViewGoing
		// first.
		if(mViewTitle != null){
			mViewGoing = (TextView) ((ViewGroup)mViewTitle).
				findViewById(R.id.title_car_going);
			mViewDone = (TextView) ((ViewGroup)mViewTitle).
				findViewById(R.id.title_car_done);
			mViewCancelled = (TextView) ((ViewGroup)mViewTitle).
				findViewById(R.id.title_car_cancelled);
			mViewRenterStatus = (TextView) ((ViewGroup)mViewTitle).
				findViewById(R.id.title_car_renter_status);
	
			mViewGoing.setOnClickListener(this);
			mViewDone.setOnClickListener(this);
			mViewCancelled.setOnClickListener(this);
			mViewRenterStatus.setOnClickListener(this);
		}
	}
	
	/**
	 * The initial page is shown when the user is neither logged on nor was logged on, or when the
	 * status is IDLE or REJECTED. For example, a logged-on user with status IDLE gets the
	 * renter-status title and the init frame, while any other status gets the three tabs and the
	 * order list.
	 */
	private void updateAccordingToUser(){
		boolean mShowInitPageTitle = true;
		if(mItem_User.wasLoggedOn() || mItem_User.isLoggedOn()){
			String userStatus = mItem_User.getUserStatus();
			// equals is called on the returned status, so it must be non-null for a user who is or
			// was logged on.
			if(userStatus.equals("IDLE")
					|| userStatus.equals("REJECTED")){
				mShowInitPageTitle = true;
			}else
				mShowInitPageTitle = false;
		}
		
		if(mShowInitPageTitle){
			mViewRenterStatus.setVisibility(View.VISIBLE);
			mViewGoing.setVisibility(View.GONE);
			mViewDone.setVisibility(View.GONE);
			mViewCancelled.setVisibility(View.GONE);
			mFrameInitPage.setVisibility(View.VISIBLE);
			mFrameOrderList.setVisibility(View.GONE);
		}else{
			mViewRenterStatus.setVisibility(View.GONE);
			mViewGoing.setVisibility(View.VISIBLE);
			mViewDone.setVisibility(View.VISIBLE);
			mViewCancelled.setVisibility(View.VISIBLE);
			mFrameInitPage.setVisibility(View.GONE);
			mFrameOrderList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Any category other than GOING or DONE selects the cancelled tab.
	 */
	private void updateAccordingToCategory(){
		if(mCurrentCategory.equals("GOING")){
			mViewGoing.setSelected(true);
			mViewDone.setSelected(false);
			mViewCancelled.setSelected(false);
		}else if(mCurrentCategory.equals("DONE")){
			mViewDone.setSelected(true);
			mViewGoing.setSelected(false);
			mViewCancelled.setSelected(false);
		}else{
			mViewCancelled.setSelected(true);
			mViewDone.setSelected(false);
			mViewGoing.setSelected(false);
		}
	}
	
	private void setupViews(Bundle savedState){
		mViewProgress = mViewRoot.findViewById(R.id.progress_bar);
		mListView = (XListView)mViewRoot.findViewById(R.id.listview_use_car);
		// The list shows this view whenever the adapter count is zero; its button is wired to this
		// fragment's click handler.
		mListView.setEmptyView(mViewRoot.findViewById(R.id.view_empty));
		((ViewGroup)mListView.getEmptyView()).findViewById(R.id.view_use_now)
			.setOnClickListener(this);
		mFrameInitPage = (ViewGroup)mViewRoot.findViewById(R.id.frame_renter_init_page);
		mFrameOrderList = (ViewGroup)mViewRoot.findViewById(R.id.frame_renter_order_list);
		mFrameInitPage.findViewById(R.id.view_rent_car_now).setOnClickListener(this);
		
		//If the item is not null, we have to update views immediately
		if(mItem_User != null)
			updateAccordingToUser();
		
		// The adapter is created here only if onInitialized already supplied the order list;
		// otherwise onInitialized creates it once the list view exists.
		if(mItem_OrderList != null){
			mAdapter = new OrderListAdapter(getActivity(), mItem_OrderList, mListView);
			updateAccordingToCategory();
		}
	}
	
	/**
	 * The following methods are view callbacks
	 */
	@Override
	public void onClick(View v) {
		Utils.Log.d("FragmentUseCar onClick view id:" + v.getId());
		// Each tab case sets mCurrentCategory before requesting data, so getCount already reads
		// the new category when onOrderListGot notifies the list.
		switch(v.getId()){
		case R.id.view_rent_custom_service:
			contactCustomService();
			break;
			
		case R.id.title_car_going:
			mCurrentCategory = "GOING";
			mViewGoing.setSelected(true);
			mViewDone.setSelected(false);
			mViewCancelled.setSelected(false);
			setIsLoading(true);
			mItem_OrderList.listGoing(mItem_User.getUserPhone());
			break;
			
		case R.id.title_car_done:
			mCurrentCategory = "DONE";
			mViewDone.setSelected(true);
			mViewGoing.setSelected(false);
			mViewCancelled.setSelected(false);
			setIsLoading(true);
			mItem_OrderList.listDone(mItem_User.getUserPhone());
			break;
			
		case R.id.title_car_cancelled:
			mCurrentCategory = "CANCELLED";
			mViewCancelled.setSelected(true);
			mViewDone.setSelected(false);
			mViewGoing.setSelected(false);
			setIsLoading(true);
			mItem_OrderList.listCanceled(mItem_User.getUserPhone());
			break;
		
		case R.id.view_rent_car_now:
			// A user who has never logged on is sent to logon first; anyone who is or was logged
			// on goes to renter authentication.
			if(!mItem_User.isLoggedOn() && !mItem_User.wasLoggedOn()){
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityLogon.class);
				getActivity().startActivity(intent);
			}else{
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityAuthRenter.class);
				getActivity().startActivity(intent);
			}
			break;
			
		case R.id.view_use_now:
			snapToPage(0);
			break;
		}
	}

	@Override
	public void onInitializing() {
		Utils.Log.d("FragmentUseCar onInitializing...");
	}
	
	@Override
	public void onInitialized() {
		Utils.Log.d("FragmentUseCar onInitialized...");
		//Get the item_user from Model
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_User.attach(this);
		// Both checks are needed because the update touches the frames set in setupViews and the
		// tab views set in onTitleSet.
		if(mFrameInitPage != null && mViewGoing != null)
			updateAccordingToUser();
		
		//Get the item_orderlist from Model
		mItem_OrderList = (Item_OrderList) mModel.getOrNewItem(IItem.ItemType.ITEM_ORDERLIST);
		if((mAdapter == null) && (mListView != null))
			mAdapter = new OrderListAdapter(getActivity(), mItem_OrderList, mListView);
		// Only a current logon triggers the fetch; a user who merely was logged on gets orders
		// later through onUserLoggedOn.
		if(mItem_User.isLoggedOn()){
			setIsLoading(true);
			mItem_OrderList.listOrders(mItem_User.getUserPhone(), mCurrentCategory);
		}
		if(mViewGoing != null)
			updateAccordingToCategory();
	}

	@Override
	public void onUserLoggedOn() {
		Utils.Log.d("FragmentUseCar onUserLoggedOn");
		setIsLoading(true);
		// Fetches the category currently selected, so a logon restores the same tab's orders.
		mItem_OrderList.listOrders(mItem_User.getUserPhone(), mCurrentCategory);
		updateAccordingToUser();
	}

	@Override
	public void onUserLoggedFailed(String errMsg) {
	}

	@Override
	public void onUserLoggedOff() {
		Utils.Log.d("FragmentUseCar onUserLoggedOff");
		updateAccordingToUser();
	}

	@Override
	public void onResetOK() {
	}

	@Override
	public void onResetFailed(String errMsg) {
	}

	@Override
	public void onVeriCodeGot(int valid_period) {
	}

	@Override
	public void onVeriCodePass() {
	}

	@Override
	public void onVeriCodeFailed() {
	}

	@Override
	public void onUpdateOK() {
		Utils.Log.d("FragmentUserCar onUpdateOK...");
		updateAccordingToUser();
	}

	@Override
	public void onUpdateFailed() {
	}

	@Override
	public void onUserInfoUpdated(boolean success) {
	}

	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		// The fragment only logs here; order-list errors get a toast from the adapter's own
		// handler.
		Utils.Log.d("FragmentUseCar asdf onItemError err:" + err);
	}
	
	//The last class is for ListView
	class OrderListAdapter extends BaseAdapter 
		implements XListView.IXListViewListener,
			Item_OrderList.Item_OrderListObserver,
			AdapterView.OnItemClickListener {
		
		/**
		 * The adapter keeps its own references, which onViewDestroyed nulls independently of the
		 * fragment's fields.
		 */
		private Context mContext;
		private Item_OrderList mItem_OrderList;
		private XListView mListView;
		
		public OrderListAdapter(Context context, Item_OrderList orderlist, XListView listview){
			this.mContext = context;
			this.mItem_OrderList = orderlist;
			this.mListView = listview;
			
			// Load-more stays off until a result reports through couldLoadMore that the category
			// has further pages.
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			
			// Paired with the detach in onViewDestroyed; without it, a discarded adapter would
			// keep receiving order-list callbacks.
			mItem_OrderList.attach(this);
		}
		
		public void onViewDestroyed(){
			mListView.setAdapter(null);
			mListView = null;
			mItem_OrderList.detach(this);
			mItem_OrderList = null;
		}
		
		@Override
		public int getCount() {
			// The count follows the fragment's mCurrentCategory, so switching tabs changes which
			// stored orders are shown, even before new data arrives.
			return mItem_OrderList.size(mCurrentCategory);
		}

		@Override
		public Object getItem(int position) {
			return mItem_OrderList.orderAt(mCurrentCategory, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// Rows reuse convertView when given; a new row is inflated without a parent and filled
			// entirely from the order at this position.
			Gson_Order order = (Gson_Order) getItem(position);
			View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getActivity().
	            		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.order_list_item, null);
	        }
	        
	        ImageView viewCarCover = (ImageView) v.findViewById(R.id.view_order_car_cover);
			ImageLoader.getInstance().displayImage(order.cover, viewCarCover);
			
			TextView viewCarModel = (TextView) v.findViewById(R.id.view_order_car_model);
			viewCarModel.setText(order.brand + " " + order.model);
			
			TextView viewOrderPeriod = (TextView) v.findViewById(R.id.view_order_car_period);
			// The period reads as the start time, the label_to string, then the end time.
			viewOrderPeriod.setText(order.time_from + 
					getString(R.string.label_to)+ order.time_to);
			
			TextView viewOrderStatus = (TextView) v.findViewById(R.id.view_order_status);
			viewOrderStatus.setText(order.getStatusString(mContext));
				
			return v;
		}

		@Override
		public void onOrderListGot(int count) {
			Utils.Log.d("FragmentUseCar onOrderListGot cursor:" + count);
			// Loading is cleared even when the view is gone; the list calls run only while the
			// fragment still holds an adapter, since onDestroyView nulls it.
			setIsLoading(false);
			if(mAdapter != null) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(mItem_OrderList.couldLoadMore(mCurrentCategory));
				mAdapter.notifyDataSetChanged();
			}
		}
		
		
		@Override
		public void onOrderListUpdated(String category) {
			//Only refresh when the updated category is the one shown
			if(mCurrentCategory.equals(category))
				mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemError(IItem item, AppConstants.ErrorNO err) {
			Utils.Log.d("FragmentUseCar onItemError err:" + err);
			// Only errors from the order list toast and end the loading state; other items' errors
			// are just logged.
			if(item instanceof Item_OrderList){
				Utils.ErrHandler.toastErrMsg(mContext, err);
				setIsLoading(false);
			}
		}		
		
		private void updateRefreshTime(){
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so one is added: March yields 2 and is shown as 3.
			String refreshTime = String.format(getString(R.string.xlistview_refresh_time), 
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND)
					);
			mListView.setRefreshTime(refreshTime);
		}
		
		@Override
		public void onRefresh() {
			Utils.Log.d("FragmentFindCar onRefresh...");
			// The refresh time is stamped as soon as the reload is requested, not when the result
			// arrives.
			if(mItem_OrderList != null) 
				mItem_OrderList.loadRefresh();
			updateRefreshTime();
		}

		@Override
		public void onLoadMore() {
			Utils.Log.d("FragmentFindCar onLoadMore...");
			if(mItem_OrderList != null) 
				mItem_OrderList.loadMore();
		}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Utils.Log.d("FragmentUseCar Adapter onItemClick position:" + position);
            //Skip the list header
            if(position >= 1)
            	position = position - 1;
            
            // After the header adjustment, a click on position 3 opens the order at index 2, while
            // position 0 stays 0.
            Gson_Order order = (Gson_Order) getItem(position);
            ActivityOrderDetail.launchMe(mContext, order.order_no);
        }
	}

}
