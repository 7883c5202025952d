/*
 * Lists comments that owners left for the current user, with a summary bar (percentage, count,
 * average rating) above a pull-to-refresh list. The adapter built in setupViews registers itself
 * as an observer of the shared comment-list item, requests the "FROM_OWNER" list for the user's
 * phone and shows the loading panel. The item's callbacks, onCommentListGot and onItemError, then
 * switch between the content and error panels and stop the list's refresh indicators.
 * Pull-to-refresh, load-more and the refresh button all go back to the item, whose callbacks drive
 * the screen again. onDestroy calls onDestroyed so the item drops its reference to the adapter.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

public class ActivityCommentFromOwner extends Activity implements View.OnClickListener, AppConstants {
    private static final int ASTATUS_LOADING = 0;
    private static final int ASTATUS_CONTENT = 1;
    private static final int ASTATUS_ERROR = 2;
	
    private BravarioApplication mApp;
    private AppModel mModel;
    private Item_CommentList mItem_CommentList;
    
    /**
     * -1 matches no state, so the first switchTo call always applies the visibilities.
     */
    private int mCurrentStatus = -1;
    
    private XListView mListView;
    
    private TextView mSummaryPercent;
    private TextView mSummaryCommented;
    private RatingBar mSummaryRatingBar;
    
    private CommentListAdapter mAdapter;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) this.getApplicationContext();
		mModel = mApp.getModel();
		mItem_CommentList = (Item_CommentList) mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENTLIST);
		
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
	
	private void switchTo(int status) {
		// Calling switchTo with the current state does nothing, so repeated callbacks don't touch
		// the views again.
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
					//ignored
					break;
			}
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_comment_from_owner);
	
		findViewById(R.id.title_back).setOnClickListener(this);
		
		((TextView)findViewById(R.id.title_text)).setText(R.string.comment_from_owner);
		
		findViewById(R.id.button_refresh).setOnClickListener(this);
		
		mListView = (XListView) findViewById(R.id.listview);
		// The adapter constructor already starts the first request and shows the loading panel.
		// The summary views are looked up after it returns.
		mAdapter = new CommentListAdapter(this, mItem_CommentList, mListView);
		
		View summary = (View) findViewById(R.id.bar_summary);
		mSummaryPercent = (TextView) summary.findViewById(R.id.text_percent);
		mSummaryCommented = (TextView) summary.findViewById(R.id.text_how_many);
		mSummaryRatingBar = (RatingBar) summary.findViewById(R.id.ratingbarId);
	}
	
	/**
	 * Invoked by the default {@link View.OnClickListener}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_refresh:
			switchTo(ASTATUS_LOADING);
			// The refresh button asks again for the whole list for the user's phone, the same
			// request the adapter makes on construction.
			Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mItem_CommentList.listCommentsFromOwners(user.getUserPhone());
			break;
		default:
			//Ignored
			break;
		}
	}
	
	class CommentListAdapter extends BaseAdapter
		implements XListView.IXListViewListener, 
			Item_CommentList.Item_CommentListObserver
	{
		private Context mContext;
		private Item_CommentList mItem_CommentList;
		private XListView mListView;
		
		public CommentListAdapter(Context context, Item_CommentList item, XListView listview) {
			mContext = context;
			mItem_CommentList = item;
			mListView = listview;
			
			// Pull-to-refresh is on from the start. Load-more stays off until onCommentListGot
			// learns from the item that more pages exist.
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setAdapter(this);
			
			// The adapter attaches before it sends the request, so the result callback can reach
			// it.
			mItem_CommentList.attach(this);
			
			Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mItem_CommentList.listCommentsFromOwners(user.getUserPhone());
			
			switchTo(ASTATUS_LOADING);
		}
		
		public void onDestroyed() {
			// Unhooking both directions lets the list and the shared item release this adapter.
			// After this, mItem_CommentList is null, which the refresh handlers check.
			mListView.setAdapter(null);
			mListView = null;
			
			mItem_CommentList.detach(this);
			mItem_CommentList = null;
		}
		
		@Override
		public int getCount() {
			// Every list access uses the "FROM_OWNER" key, the same key onCommentListGot filters
			// on.
			return mItem_CommentList.size("FROM_OWNER");
		}

		@Override
		public Object getItem(int position) {
			return mItem_CommentList.commentAt("FROM_OWNER", position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Gson_CommentList.Comment comment = mItem_CommentList.commentAt("FROM_OWNER", position);
			
			View v = convertView;
			// A recycled row is reused as is. All four fields below are overwritten, so no data
			// from its previous position remains.
			if (null == v) {
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_history_list_item, null);
			}
			
			TextView textviewTime = (TextView) v.findViewById(R.id.text_time);
			textviewTime.setText(comment.time);
			
			TextView textviewContent = (TextView) v.findViewById(R.id.text_content);
			textviewContent.setText(comment.content);
			
			RatingBar ratingbar = (RatingBar) v.findViewById(R.id.ratingbarId);
			// The same parsed value fills both the bar and the text. For example, a parsed 4.5
			// shows as "(4.5)".
			float rating = Utils.Rating.parseRenterRating(comment.rating);
			ratingbar.setRating(rating);
			
			TextView textviewvalue = (TextView) v.findViewById(R.id.text_value);
			textviewvalue.setText(String.format("(%s)", String.valueOf(rating)));
			
			return v;
		}

		@Override
		public void onCommentListGot(String car_no, int cursor) {
			Utils.Log.d("ActivityCommentFromOwner onCommentListGot cursor:" + cursor);
			// Results for any other key are ignored.
			if (car_no.equals("FROM_OWNER")) {
				switchTo(ASTATUS_CONTENT);
				
				// mAdapter is the activity field, assigned only after the adapter constructor
				// returns. A callback that arrives earlier skips the list updates.
				if (null != mAdapter) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(mItem_CommentList.couldLoadMore("FROM_OWNER"));
					mAdapter.notifyDataSetChanged();
				}
				
				// The summary comes from the list page at cursor-1. For example, cursor 2 reads
				// page index 1.
				Gson_CommentList item = mItem_CommentList.commentListAt(car_no, (cursor-1));
				mSummaryPercent.setText(String.valueOf(item.commented_percent));
				mSummaryCommented.setText(String.format(mContext.getString(R.string.comment_commented_people), item.commented_count));
				mSummaryRatingBar.setRating(Utils.Rating.parseRenterRating(item.commented_rating));
			}
		}

		@Override
		public void onItemError(IItem item, AppConstants.ErrorNO err) {
			Utils.Log.d("ActivityCommentFromOwner onItemError err:" +err);
			// Only comment-list errors are handled: the user sees a toast, then the error panel,
			// and any spinning header or footer is stopped.
			if (item instanceof Item_CommentList) {
				Utils.ErrHandler.toastErrMsg(mContext, err);
				switchTo(ASTATUS_ERROR);
				
				if (null != mAdapter) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
			}
		}
		
		private void updateRefreshTime() {
			final Calendar cal = Calendar.getInstance();
			// Calendar months start at zero, hence the +1. For example, March is 2 and is shown as
			// 3.
			final String time = String.format(getString(R.string.xlistview_refresh_time), 
					cal.get(Calendar.YEAR), 
					cal.get(Calendar.MONTH) + 1, 
					cal.get(Calendar.DAY_OF_MONTH), 
					cal.get(Calendar.HOUR_OF_DAY), 
					cal.get(Calendar.MINUTE), 
					cal.get(Calendar.SECOND)
					);
			mListView.setRefreshTime(time);
		}

		/**
		 * Implemented by the IXListViewListener
		 */
		@Override
		public void onRefresh() {
			Utils.Log.d("ActivityCommentFromOwner onRefresh...");
			
			// Guards against a pull that arrives after onDestroyed has cleared the item.
			if (null != mItem_CommentList) {
				mItem_CommentList.loadRefresh("FROM_OWNER");
			}
			
			// The refresh time is stamped when the request is sent, not when it returns.
			updateRefreshTime();
		}

		/**
		 * Implemented by the IXListViewListener
		 */
		@Override
		public void onLoadMore() {
			Utils.Log.d("ActivityCommentFromOwner onLoadMore...");
			
			if (null != mItem_CommentList) {
				mItem_CommentList.loadMore("FROM_OWNER");
			}
		}
		
	} //end class CommentListAdapter

}
