/*
 * Shows a car's cover image, its three summary ratings and the comments left on it, all read from
 * the car and comment items held by the application model. onCreate closes the screen when no car
 * is loaded. Otherwise it builds the image options and calls setupViews, whose adapter subscribes
 * to the comment item and requests the first page. Results arrive through observer callbacks,
 * which use switchTo to flip the screen between the loading, content and error panels.
 * Pull-to-refresh and load-more gestures ask the same item for more pages, and onDestroy detaches
 * the adapter so the item stops calling back.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.Item_Comment;
import com.bravario.car.model.item.gson.Gson_Car;
import com.bravario.car.model.item.gson.Gson_CommentList;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class ActivityOwnerComments extends Activity implements View.OnClickListener, AppConstants {
	/**
	 * The three panel states used by switchTo; each value shows exactly one of the content,
	 * loading and network-error panels.
	 */
	private static final int ASTATUS_LOADING	= 0;
	private static final int ASTATUS_CONTENT	= 1;
	private static final int ASTATUS_ERROR		= 2;
	
	/**
	 * Starting one below LOADING means the first switchTo call, even with LOADING, is never
	 * treated as a repeat and always applies the visibilities.
	 */
	private int mCurrentStatus = ASTATUS_LOADING - 1; //set to a invalid status.
	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_Car mItem_Car;
	private Item_Comment mItem_Comment;
	private Gson_Car mGson_Car;
	
    private XListView mListView;
    private CommentListAdapter mAdapter;
    
    private DisplayImageOptions mDisplayOptions;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) this.getApplicationContext();
		mModel = mApp.getModel();
		mItem_Car = (Item_Car) mModel.getOrNewItem(IItem.ItemType.ITEM_CAR);
		mItem_Comment = (Item_Comment) mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENT);
		
		// Nothing is drawn without a car. Finishing here also skips setupViews, which leaves
		// mAdapter null for onDestroy.
		mGson_Car = mItem_Car.getCar();
		if (null == mGson_Car) {
			finish();
			return;
		}
		
		// Used for the cover image: the fallback drawable covers a missing URL, RGB_565 and
		// power-of-two sampling keep the decoded bitmap small, and the image fades in over 300 ms.
		mDisplayOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_outback)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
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
		
		// mAdapter is null when onCreate finished early; otherwise detaching stops the comment
		// item from calling back into a destroyed activity.
		if (null != mAdapter) {
			mAdapter.onDestroyed();
		}
	}


	
	/**
	 * A repeated call with the current state returns without touching views. A status outside the
	 * three constants is recorded but changes no visibility.
	 */
	private void switchTo(int status) {
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
		} else {
			return;
		}
		
	    switch(mCurrentStatus) {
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
	
	/**
	 * Fills the header from mGson_Car alone, so it shows the car's stored summary and is not
	 * redrawn when comment pages arrive.
	 */
	private void updateAccordingToUser() {
		View view = findViewById(R.id.bar_content);

		//cover
		ImageView cover = (ImageView) view.findViewById(R.id.car_cover);
		ImageLoader.getInstance().displayImage(mGson_Car.getPhotoCover(), cover, mDisplayOptions);
		
		
		//rating overall
		float[] ratings = Utils.Rating.parseOwnerRating(mGson_Car.rating);
		RatingBar ratingbarTotal = (RatingBar) view.findViewById(R.id.ratingbarIdTotal);
		ratingbarTotal.setRating(ratings[0]);
		TextView textTotal = (TextView) view.findViewById(R.id.text_total_value);
		textTotal.setText(String.format(getString(R.string.comment_rating_total_value), String.valueOf(ratings[0])));
		
		RatingBar ratingbarCar = (RatingBar) view.findViewById(R.id.ratingbarIdCar);
		ratingbarCar.setRating(ratings[1]);
		TextView textCar = (TextView) view.findViewById(R.id.text_car_value);
		textCar.setText(String.format(getString(R.string.comment_rating_car_value), String.valueOf(ratings[1])));
		
		RatingBar ratingbarOwner = (RatingBar) view.findViewById(R.id.ratingbarIdOwner);
		ratingbarOwner.setRating(ratings[2]);
		TextView textOwner = (TextView) view.findViewById(R.id.text_owner_value);
		textOwner.setText(String.format(getString(R.string.comment_rating_owner_value), String.valueOf(ratings[2])));
		
		
		TextView title = (TextView) view.findViewById(R.id.renter_comments_title);
		// comment_count comes from the car record, so the title does not change with the number of
		// comments loaded.
		title.setText(String.format(getString(R.string.comments_title_summary), mGson_Car.comment_count));

		
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_owner_comments) ;
		
		findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText(R.string.comments_owner_title);

        findViewById(R.id.button_refresh).setOnClickListener(this);
        
        mListView = (XListView) findViewById(R.id.listview);
        // The empty view takes the list's place while the adapter reports zero comments.
        mListView.setEmptyView(findViewById(R.id.bar_renter_comments_content));
        // This must come after setContentView, because the constructor requests the first page and
        // calls switchTo, which looks up panels in this layout.
        mAdapter = new CommentListAdapter(this, mItem_Comment, mListView);
		
		updateAccordingToUser();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_refresh:
			// Requests the first page for this car again and shows the loading panel until a
			// listed or error callback switches it away.
			mItem_Comment.listOwnerComments(mGson_Car.car_no);
			this.switchTo(ASTATUS_LOADING);
			break;
		default:
			break;
		}
	}
	
	//List category 1 holds the comments on the owner's car.
	class CommentListAdapter extends BaseAdapter implements XListView.IXListViewListener,
			Item_Comment.Item_CommentObserver, AdapterView.OnItemClickListener {
		private Context mContext;
		private Item_Comment mItem_Comment;
		private XListView mListView;

		/**
		 * Registers itself as the list's adapter, pull listener, click listener and comment
		 * observer, then starts the first load. Load-more stays off until a page reports more
		 * data.
		 */
		public CommentListAdapter(Context context, Item_Comment item, XListView listview) {
			mContext = context;
			mItem_Comment = item;

			mListView	  = listview;
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			
			mItem_Comment.attach(this);
			mItem_Comment.listOwnerComments(mGson_Car.car_no);
			switchTo(ASTATUS_LOADING);
		}
		
		/**
		 * Unbinds from the list and the comment item and drops both references, so a later
		 * onRefresh or onLoadMore finds mItem_Comment null and skips the request.
		 */
		public void onDestroyed() {
			mListView.setAdapter(null);
			mListView = null;

			mItem_Comment.detach(this);
			mItem_Comment = null;
		}

		@Override
		public int getCount() {
			// Category 1 is read throughout this adapter. Count and rows come straight from the
			// item, so they change only after it loads and notifyDataSetChanged runs.
			return mItem_Comment.size(1);
		}

		@Override
		public Object getItem(int position) {
			return mItem_Comment.commentAt(1, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Gson_CommentList.Comment comment = mItem_Comment.commentAt(1, position);
			// A row is inflated only when no recycled view is offered; every field is rewritten
			// below, so values from a reused row never show.
			if(null == convertView) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.comment_history_list_item, null);
			}
			
	        TextView commenter = (TextView) convertView.findViewById(R.id.text_time);
	        commenter.setText(comment.getCommenter() + " " + comment.time);
	        
	        TextView content = (TextView) convertView.findViewById(R.id.text_content);
	        content.setText(comment.content);
			
	        RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.ratingbarId);
	        // Each comment row shows only the first parsed value, the total.
	        float[] ratings = Utils.Rating.parseOwnerRating(comment.rating);
	        ratingBar.setRating(ratings[0]);

			return convertView;
		}

		@Override
		public void onUserCommentsListed(int category, int cursor) {
			Utils.Log.d("ActivityOwnerComments onCommentListGot cursor:" + cursor);
			if(1 == category) {
				switchTo(ASTATUS_CONTENT);
				if(null != mAdapter) {
	                mListView.stopRefresh();
	                mListView.stopLoadMore();
	                // Load-more is enabled only while the item reports further pages for category
	                // 1.
	                mListView.setPullLoadEnable(mItem_Comment.couldLoadMore(1));
	                mAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onCommentOK() {
		}

		@Override
		public void onCommentFailed(String reason) {
		}

		@Override
		public void onItemError(IItem item, ErrorNO err) {
			Utils.Log.d("ActivityOwnerComments onItemError err:" + err);
			if(item instanceof Item_Comment) {
				Utils.ErrHandler.toastErrMsg(mContext, err);
				switchTo(ASTATUS_ERROR);
				if(null != mAdapter) {
	                mListView.stopRefresh();
	                mListView.stopLoadMore();
				}
			}
		}
		
		/**
		 * Calendar months are zero-based, hence the +1; for example, March gives 2 + 1 = 3 in the
		 * format.
		 */
		private void updateRefreshTime() {
			Calendar cal = Calendar.getInstance();
			String time = String.format(getString(R.string.xlistview_refresh_time), 
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND));
			mListView.setRefreshTime(time);
		}

		@Override
		public void onRefresh() {
			Utils.Log.d("ActivityOwnerComments onRefresh...");
			if (null != mItem_Comment) {
				mItem_Comment.loadRefresh(1);
			}
			updateRefreshTime();
		}

		@Override
		public void onLoadMore() {
			Utils.Log.d("ActivityOwnerComments onLoadMore...");
			if (null != mItem_Comment) {
				mItem_Comment.loadMore(1);
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Utils.Log.d("ActivityOwnerComments Adapter onItemClick position:" + position);

			if (position >= 1) {
				final int index = position - 1;
			}
		}
	}
}
