/*
 * Lists the user's favorite cars in a pull-to-refresh XListView, and tapping a row opens
 * ActivityCarDetail for that car. Each row shows the cover image, saving percent, brand and model,
 * daily price, gear box, location, distance and owner rating. onCreate takes four items from the
 * shared AppModel, and the inner adapter attaches as an observer of Item_FavorCarList and requests
 * the first page. The observer callbacks switch between the loading, list and error panels, and
 * the error bar's refresh button repeats the request. onDestroy detaches the adapter.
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
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.Item_FavorCarList;
import com.bravario.car.model.item.Item_Location;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class ActivityFavorite extends Activity implements View.OnClickListener, AppConstants {

	private BravarioApplication mApp;
	private AppModel mModel;

	private Item_User mItem_User;
	private Item_Location mItem_Location;
	private Item_FavorCarList mItem_FavorCarList;
	private Item_CarModelConfig mItem_CarModelConfig;

	private FavorCarListAdapter mAdapter;

	private XListView mListView;
	
	/**
	 * Cached in setupViews so that switchTo can toggle these views without looking them up each
	 * time.
	 */
	private View mProgressBarLoading;
	private View mNetworkErrBar;

	/**
	 * -1 matches no ASTATUS value, so the first switchTo call always takes effect.
	 */
	private int mCurrentStatus = -1;
	private static final int ASTATUS_LOADING = 0;
	private static final int ASTATUS_LIST = 1;
	private static final int ASTATUS_ERROR = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_Location = (Item_Location)mModel.getOrNewItem(IItem.ItemType.ITEM_LOCATION);
		mItem_FavorCarList = (Item_FavorCarList)mModel.getOrNewItem(IItem.ItemType.ITEM_FAVORCARLIST);
		// All four items must be set before setupViews. The adapter constructor reads mItem_User,
		// and getView reads mItem_CarModelConfig and mItem_Location.
		mItem_CarModelConfig = (Item_CarModelConfig)mModel.getOrNewItem(IItem.ItemType.ITEM_CARMODELCONFIG);
		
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
	    // Detaches the adapter from Item_FavorCarList so it gets no callbacks after destruction.
	    mAdapter.onDestroyed();
	}
	
	/**
	 * Toggles the list and its empty view directly, so setEmptyView must have run before the first
	 * call. setupViews does that before it creates the adapter.
	 */
	private void switchTo(int status) {
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
			switch (mCurrentStatus) {
			case ASTATUS_LOADING:
				mListView.setVisibility(View.INVISIBLE);
				mListView.getEmptyView().setVisibility(View.INVISIBLE);
				mProgressBarLoading.setVisibility(View.VISIBLE);
				mNetworkErrBar.setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_LIST:
				mListView.setVisibility(View.VISIBLE);
				mListView.getEmptyView().setVisibility(View.VISIBLE);
				mProgressBarLoading.setVisibility(View.INVISIBLE);
				mNetworkErrBar.setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_ERROR:
				mListView.setVisibility(View.INVISIBLE);
				mListView.getEmptyView().setVisibility(View.INVISIBLE);
				mProgressBarLoading.setVisibility(View.INVISIBLE);
				mNetworkErrBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_favorite);
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText(R.string.bar_favorite_title);
		
		mProgressBarLoading = findViewById(R.id.loading_bar);
		mNetworkErrBar = findViewById(R.id.bar_network_err);
		// The refresh button is looked up inside the error bar, not in the whole layout.
		mNetworkErrBar.findViewById(R.id.button_refresh).setOnClickListener(this);
		
		mListView = (XListView)findViewById(R.id.listview_favorite_cars);
		mListView.setEmptyView(findViewById(R.id.view_empty));
		
		// Created after the views are cached, because the constructor calls switchTo right away.
		mAdapter = new FavorCarListAdapter(this, mItem_FavorCarList, mListView);
	}
	
	//
	// View.OnClickListener
	//
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_refresh:
			// Shows the loading panel first. onFavorCarListGot or onItemError then replaces it.
			switchTo(ASTATUS_LOADING);
			mItem_FavorCarList.listFavorCars(mItem_User.getUserPhone());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adapter for favorite car list.
	 */
	class FavorCarListAdapter extends BaseAdapter implements XListView.IXListViewListener, Item_FavorCarList.Item_FavorCarListObserver, AdapterView.OnItemClickListener {
		
		private Context mContext;
		private Item_FavorCarList mItem_FavorCarList;
		private XListView mListView;
		private DisplayImageOptions mDisplayOptions;
		
		public FavorCarListAdapter(Context context, Item_FavorCarList carlist, XListView listview) {
			mContext = context;
			mItem_FavorCarList = carlist;
			mListView = listview;
			
			// Uses ic_outback for a missing cover and caches images in memory and on disk. It
			// downsamples by powers of two and decodes as RGB_565, which takes 2 bytes per pixel
			// instead of 4 for ARGB_8888. Images fade in over 300 ms.
			mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_outback)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
			
			// Load-more stays off until onFavorCarListGot reports that more pages exist.
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			
			mItem_FavorCarList.attach(this);
			// Reads the phone number through the outer activity's mItem_User.
			mItem_FavorCarList.listFavorCars(mItem_User.getUserPhone());
			switchTo(ASTATUS_LOADING);
		}
		
		public void onDestroyed() {
		    mListView.setAdapter(null);
		    mListView = null;
		    
		    mItem_FavorCarList.detach(this);
		    mItem_FavorCarList = null;
		}
		
		@Override
		public int getCount() {
			return mItem_FavorCarList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mItem_FavorCarList.carAt(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// getItem returns Object, so the car item is cast back to its real type.
			Gson_CarList.CarListItem item = (Gson_CarList.CarListItem)getItem(position);
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.car_list_item, null);
			}

			ImageView viewCarCover = (ImageView)view.findViewById(R.id.view_car_cover);
			ImageLoader.getInstance().displayImage(item.cover, viewCarCover, mDisplayOptions);
			
			TextView text0 = (TextView)view.findViewById(R.id.view_car_save);
			// A result of 0 or below hides the label. For example, 15 fills the car_price_saving
			// format and then has "%" appended.
			int saving = mItem_CarModelConfig.calcPriceSavingPercent(item.price_per_day, item.brand, item.model);
			if (saving <= 0) {
				text0.setVisibility(View.INVISIBLE);
			} else {
				text0.setVisibility(View.VISIBLE);
				text0.setText(String.format(getString(R.string.car_price_saving), saving) + "%");
			}

			TextView text1 = (TextView)view.findViewById(R.id.view_car_model);
			text1.setText(item.brand + " " + item.model);
			
			TextView text2 = (TextView)view.findViewById(R.id.view_car_price);
			text2.setText(item.price_per_day + getString(R.string.mycar_price_daily_unit));
			
			TextView text3 = (TextView)view.findViewById(R.id.view_car_gear_box);
			text3.setText(item.getGearBoxString(mContext));
			
			TextView text4 = (TextView)view.findViewById(R.id.view_car_location);
			text4.setText(item.location);

			text0 = (TextView)view.findViewById(R.id.view_car_distance);
			// Passes longitude before latitude. String.valueOf prints the double without rounding.
			double distance = mItem_Location.getDistance(item.longitude, item.latitude);
			text0.setText(String.format(getString(R.string.car_distance), String.valueOf(distance)));
			
			RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingbarId);
			// Only the first element of the parsed owner rating is shown.
			ratingBar.setRating(Utils.Rating.parseOwnerRating(item.rating)[0]);
			return view;
		}
		
		//
		// Item_FavorCarListObserver
		//
		@Override
		public void onFavorCarListGot(int cursor) {
			Utils.Log.d("ActivityFavorite onFavorCarListGot cursor:" + cursor);
			switchTo(ASTATUS_LIST);
			// mAdapter is still null if this fires during the adapter's constructor. In that case
			// only the panel switches, and the list is not updated.
			if (mAdapter != null) {
				mListView.stopRefresh();
		        mListView.stopLoadMore();
		        mListView.setPullLoadEnable(mItem_FavorCarList.couldLoadMore());
				mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onItemError(IItem item, ErrorNO err) {
			Utils.Log.d("ActivityFavorite onItemError err:" + err);
			// Only errors from Item_FavorCarList are handled here. They show a toast and the error
			// bar and end any pull gesture in progress.
			if (item instanceof Item_FavorCarList) {
				Utils.ErrHandler.toastErrMsg(mContext, err);
				switchTo(ASTATUS_ERROR);
				if (mAdapter != null) {
					mListView.stopRefresh();
			        mListView.stopLoadMore();
				}
			}
		}
		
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
			if (mItem_FavorCarList != null) {
				mItem_FavorCarList.loadRefresh();
			}
			// The shown time is set when the refresh is requested, not when it finishes.
			updateRefreshTime();
		}

		@Override
		public void onLoadMore() {
			Utils.Log.d("ActivityFavorite onLoadMore...");
			if (mItem_FavorCarList != null) {
				mItem_FavorCarList.loadMore();
			}
		}
		
		//
		// AdapterView.OnItemClickListener
		//
		@Override
		public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
			Utils.Log.d("ActivityFavorite Adapter onItemClick position:" + position);
			// Shifted down by one for the list's leading row. A tap reported at 2 opens car 1, and
			// a tap at 0 stays at 0.
			if (position >= 1) {
				position--;
			}
			
			Gson_CarList.CarListItem item = (Gson_CarList.CarListItem)getItem(position);
			ActivityCarDetail.launchAt(mContext, item.car_no);
		}
	}
}
