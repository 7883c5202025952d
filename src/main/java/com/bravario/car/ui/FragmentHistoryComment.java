/*
 * Shows the comments renters left for one car, named by the "car_no" argument, as a
 * pull-to-refresh list under a summary bar with a percentage, a count and three rating bars. The
 * inner adapter binds itself to the list, registers as an observer of the shared comment-list
 * model item and requests the first page as soon as it is built. Results and errors arrive through
 * observer callbacks, which fill the list and the summary and switch between the loading, error
 * and content bars. Pull-to-refresh, load-more and the error bar's refresh button all ask the
 * model again and wait for the next callback.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CommentList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_CommentList;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class FragmentHistoryComment extends Fragment implements View.OnClickListener{
	
	/**
	 * These three values are handled by switchTo, each showing one of the content, loading or
	 * error bars.
	 */
	private static final int FSTATUS_ORDERLIST = 1;
	private static final int FSTAUTS_LOADING = 0;
	private static final int FSTATUS_ERROR = 2;
	
	private ViewGroup mViewRoot;
	
	private View mContentBar;	
	private XListView mListView;
	private CommentListAdapter mAdapter;
	
	private TextView mSummaryPercent;
	private TextView mSummaryCommented;
	
	private RatingBar mSummaryRatingBarTotal;
	private RatingBar mSummaryRatingBarCar;
	private RatingBar mSummaryRatingBarOwner;
	
	private View mLoadingBar;
	private View mErrorBar;
	
	private TextView mWhichCar;
	
	/**
	 * Starts at -1, which matches none of the status constants, so the first switchTo call passes
	 * its inequality check.
	 */
	private int mCurrentStatus = -1;
	
	private BravarioApplication mApp;
	private AppModel mModel;
	
	/**
	 * Comes from the application model, so the adapter's observer registration and requests go to
	 * the model's item rather than one owned by this fragment.
	 */
	private Item_CommentList mItem_CommentList;
	
	private String mCarNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.Log.d("FragmentHistoryComment onCreate...");
		
		mApp = (BravarioApplication)getActivity().getApplicationContext();
		mModel = mApp.getModel();
		
		mItem_CommentList = (Item_CommentList) mModel
				.getOrNewItem(IItem.ItemType.ITEM_COMMENTLIST);		
		
		// The fragment must be created with an argument bundle holding "car_no"; the value is used
		// for the title, every request and the callback filter.
		mCarNo = getArguments().getString("car_no");
		Utils.Log.d("FragmentHistoryComment onCreate carno:"+mCarNo);
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.Log.d("FragmentHistoryComment onCreateView");
		
		mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_comment_history,
				container, false);
		// Building the views also builds the adapter, which starts the first load, so loading
		// begins with view creation.
		setupViews(savedInstanceState);
		
		return mViewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.Log.d("FragmentHistoryComment onStart");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Utils.Log.d("FragmentHistoryComment onStop");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.Log.d("FragmentHistoryComment onDestroyView");
		
		// Relies on onCreateView having run, since mAdapter is only assigned in setupViews.
		mAdapter.onViewDestroyed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.Log.d("FragmentHistoryComment onDestroy");
		
	}

	/**
	 * Shows one bar and sets the other two INVISIBLE, so they keep their layout space; a value
	 * other than the three constants changes nothing.
	 */
	private void switchTo(int fstatus)
	{
		Utils.Log.d("FragmentHistoryComment switchTo fstatus:"+fstatus+", curr:"+mCurrentStatus);
		if(mCurrentStatus != fstatus)
		{
			switch(fstatus)
			{
				case FSTATUS_ERROR:
					mContentBar.setVisibility(View.INVISIBLE);
					mErrorBar.setVisibility(View.VISIBLE);
					mLoadingBar.setVisibility(View.INVISIBLE);
					break;
					
				case FSTAUTS_LOADING:
					mContentBar.setVisibility(View.INVISIBLE);
					mErrorBar.setVisibility(View.INVISIBLE);
					mLoadingBar.setVisibility(View.VISIBLE);
					break;
					
				case FSTATUS_ORDERLIST:
					mContentBar.setVisibility(View.VISIBLE);
					mErrorBar.setVisibility(View.INVISIBLE);
					mLoadingBar.setVisibility(View.INVISIBLE);
					break;
					
				default:
					break;
					
			}
		}
	}
	
	private void setupViews(Bundle savedInstanceState)
	{
		mWhichCar = (TextView) mViewRoot.findViewById(R.id.which_car);
		mWhichCar.setText(mCarNo);
		
		mListView = (XListView) mViewRoot.findViewById(R.id.xlistview);
		mContentBar = mViewRoot.findViewById(R.id.bar_content);
	
		mLoadingBar = mViewRoot.findViewById(R.id.loading_bar);
		mErrorBar = mViewRoot.findViewById(R.id.error_bar);
		// The refresh button sits inside the error bar, so the user reaches it only after
		// switchTo(FSTATUS_ERROR) has shown that bar.
		View v = mErrorBar.findViewById(R.id.button_refresh);
		v.setOnClickListener(this);				
		
		// Must come after the content, loading and error bars are found, because the constructor
		// calls switchTo, which sets their visibility.
		mAdapter = new CommentListAdapter(this.getActivity(), mListView, mCarNo);			
		
		View summary = mViewRoot.findViewById(R.id.bar_summary);
		mSummaryPercent = (TextView) summary.findViewById(R.id.text_percent);
		mSummaryCommented = (TextView) summary.findViewById(R.id.text_how_many);
		
		mSummaryRatingBarTotal = (RatingBar)summary.findViewById(R.id.ratingbarIdTotal);
		mSummaryRatingBarCar = (RatingBar)summary.findViewById(R.id.ratingbarIdCar);
		mSummaryRatingBarOwner = (RatingBar)summary.findViewById(R.id.ratingbarIdOwner);
	}

	/////////////////////Interface of Listener/////////////////////////
	
	@Override
	public void onClick(View v) {
		Utils.Log.d("FragmentHistoryComment onClick view id:"+v.getId());
		
		switch(v.getId())
		{		
			case R.id.view_find_car:
				getActivity().finish();
				MainActivity.launchMeAndSnapToPage_FindCar(getActivity());
				break;
			
			case R.id.view_rent_car:
				getActivity().finish();
				MainActivity.launchMeAndSnapToPage_MyCar(getActivity());
				break;
				
			// Repeats the adapter's first request, using the current user's phone and this car
			// number, and shows the loading bar until a callback arrives.
			case R.id.button_refresh:
				// reload the comment list.
				Item_User user = (Item_User) mModel
						.getOrNewItem(IItem.ItemType.ITEM_USER);							
				mItem_CommentList.listCommentsFromRenters(user.getUserPhone(), mCarNo);
				switchTo(FSTAUTS_LOADING);
				break;
		}
	}
	
	/////////////////////List Adapter/////////////////////////////////////
	
	class CommentListAdapter extends BaseAdapter implements XListView.IXListViewListener,
			Item_CommentList.Item_CommentListObserver
	{
		private Context mContext;
		private XListView mListView;
		private String mCarNo;

		public CommentListAdapter(Context context, XListView listview, String car_no)
		{
			mContext = context;
			mListView = listview;
			mCarNo = car_no;
					
			// Loading more stays off until a result arrives; onCommentListGot then enables it only
			// when the model reports further pages.
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			
			mListView.setXListViewListener(this);
			
			// 绑定！
			mListView.setAdapter(this);						
			
			// Registering before the request below means the observer is in place when the result
			// is delivered.
			mItem_CommentList.attach(this);
			
			// 刷新数据
			Item_User user = (Item_User) mModel
					.getOrNewItem(IItem.ItemType.ITEM_USER);							
			mItem_CommentList.listCommentsFromRenters(user.getUserPhone(), mCarNo);
			
			// show the loading bar until the comment list arrives
			switchTo(FSTAUTS_LOADING);
		}
		
		/**
		 * Reverses the constructor: stops model callbacks, unbinds the list and drops the
		 * reference to it.
		 */
		public void onViewDestroyed()
		{
			mItem_CommentList.detach(this);
			mListView.setAdapter(null); // 取消对listview的绑定
			mListView = null;
		}
		
		@Override
		public int getCount() {
			// Count and items are looked up in the model by car number on each call, so they
			// reflect whatever pages the model holds.
			return mItem_CommentList.size(mCarNo);
		}

		@Override
		public Object getItem(int position) {
			return mItem_CommentList.commentAt(mCarNo, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Gson_CommentList.Comment comment = 
					mItem_CommentList.commentAt(mCarNo, position);	
			
			// A recycled row is reused and only its texts and rating are rewritten; a new one is
			// inflated otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.comment_history_list_item, null);
			}
			
			TextView text = (TextView) v.findViewById(R.id.text_time);
			text.setText(comment.time);
			
			TextView text2 = (TextView)v.findViewById(R.id.text_content);
			text2.setText(comment.content);
			
			RatingBar ratingbar = (RatingBar)v.findViewById(R.id.ratingbarId);
			// Each row shows only the first element of the parsed rating, while the summary uses
			// three.
			float[] rating = Utils.Rating.parseOwnerRating(comment.rating);
			ratingbar.setRating(rating[0]);
			
			TextView text3 = (TextView) v.findViewById(R.id.text_value);
			// For example, a first rating of 4.5 is shown as "(4.5)".
			text3.setText(String.format("(%s)", String.valueOf(rating[0])));
			
			return v;
		}
		
		private void updateRefreshTime()
		{
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from zero, so March yields 2 and the +1 makes it 3.
			String time = String.format(
					FragmentHistoryComment.this.getString(R.string.xlistview_refresh_time), 
					cal.get(Calendar.YEAR),
					(cal.get(Calendar.MONTH)+1),
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY), 
					cal.get(Calendar.MINUTE), 
					cal.get(Calendar.SECOND));
			
			mListView.setRefreshTime(time);
		}

		@Override
		public void onCommentListGot(String car_no, int cursor) {
			
			// Callbacks for other car numbers are ignored, since the model item is shared.
			if( car_no.equals(mCarNo) )
			{
				Utils.Log.d("FragmentHistoryComment onCommentListPendingGot mCarNo:"
						+mCarNo+", cursor:"+cursor);
				
				// Ends any refresh or load-more animation before the data changes, then redraws
				// the rows.
				if(FragmentHistoryComment.this.mAdapter != null)
				{
					mListView.stopRefresh();
					mListView.stopLoadMore();
					
					mListView.setPullLoadEnable(mItem_CommentList.couldLoadMore(mCarNo));
					
					FragmentHistoryComment.this.mAdapter.notifyDataSetChanged();
				}
				
				// update the summary info
				Gson_CommentList list = mItem_CommentList.commentListAt(car_no, cursor-1);
				mSummaryPercent.setText(String.valueOf(list.commented_percent));
				mSummaryCommented.setText(String.format(
						mContext.getString(R.string.comment_commented_people), 
								list.commented_count));
				
				// The three parsed values fill the total, car and owner bars in that order.
				float[] ratings = Utils.Rating.parseOwnerRating(list.commented_rating);
				mSummaryRatingBarTotal.setRating(ratings[0]);	
				mSummaryRatingBarCar.setRating(ratings[1]);
				mSummaryRatingBarOwner.setRating(ratings[2]);
				
				switchTo(FSTATUS_ORDERLIST);	
			}
		}	
		
		@Override
		public void onItemError(IItem item, AppConstants.ErrorNO err) 
		{
			Utils.Log.d("FragmentHistoryComment onItemError err:"+err);
			// Errors from other model items are ignored; for the comment list, a toast is shown
			// and the error bar offers a retry.
			if(item instanceof Item_CommentList)
			{
				Utils.ErrHandler.toastErrMsg(mContext, err);
				switchTo(FSTATUS_ERROR);
				
				if(FragmentHistoryComment.this.mAdapter != null)
				{
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
			}
		}
		
		/////////////////////Interface of IXListViewListener///////////////////
		
		@Override
		public void onRefresh() 
		{
			Utils.Log.d("FragmentHistoryComment onRefresh...");
			if(mItem_CommentList != null)
			{
				// The result comes back later through onCommentListGot or onItemError.
				mItem_CommentList.loadRefresh(mCarNo);
			}
			// The shown refresh time is set when the request is sent, not when it completes.
			updateRefreshTime();
		}
		
		@Override
		public void onLoadMore() 
		{
			Utils.Log.d("FragmentHistoryComment onLoadMore...");
			if(mItem_CommentList != null)
			{
				mItem_CommentList.loadMore(mCarNo);
			}
		}		
	}
}
