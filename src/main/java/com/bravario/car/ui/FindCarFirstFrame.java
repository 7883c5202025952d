/*
 * Builds a car-finding screen from an already-inflated layout: a grid of service-category icons
 * above a pull-to-refresh list of cars. The list adapter observes an Item_CarList. Pull gestures
 * call loadRefresh or loadMore on it, and results or errors come back through onCarListGot and
 * onItemError, which stop the list's spinners and redraw the rows. The model-config and location
 * items are taken from the car list once, in the constructor, and every row uses them to show its
 * price saving and distance. A tap on a category is passed on to the registered
 * OnCategoryListener, and onDestroy unhooks the adapter from both the list view and the data.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CarList;
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.Item_Location;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.model.item.gson.Gson_CarListCondition;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class FindCarFirstFrame implements View.OnClickListener {
	public interface OnCategoryListener {
		public void onCategoryChosen(int category);
	}
	/**
	 * Stays null until setOnCategoryListener is called, and category taps are dropped while it is
	 * null.
	 */
	public OnCategoryListener mListener;

	private Context mContext;
	private View mLayout;
	private GridView mGridView;
	private XListView mListView;
	private CategoryAdapter mCategoryAdapter;
	private CarListAdapter mAdapter;
	private Item_CarList mItem_CarList;
	private Gson_CarListCondition mGson_Condition;
	private Item_CarModelConfig mItem_CarModelConfig;
	private Item_Location mItem_Location;

	public FindCarFirstFrame(Context context, View layout, Item_CarList item,
			Gson_CarListCondition condition) {
		mContext = context;
		mLayout = layout;
		// mItem_CarList must be assigned before setupViews runs, because the CategoryAdapter
		// constructor reads its categories through this outer field.
		mItem_CarList = item;
		mGson_Condition = condition;
		mItem_CarModelConfig = (Item_CarModelConfig) mItem_CarList
				.getItem(IItem.ItemType.ITEM_CARMODELCONFIG);
		mItem_Location = (Item_Location) mItem_CarList
				.getItem(IItem.ItemType.ITEM_LOCATION);
		setupViews();
	}

	private void setupViews() {
		mGridView = (GridView) mLayout.findViewById(R.id.gridview);
		mCategoryAdapter = new CategoryAdapter(mContext, mGridView);
		mListView = (XListView) mLayout.findViewById(R.id.listview_find_car);
		mListView.setEmptyView(mLayout.findViewById(R.id.view_empty));
		// Creating the adapter is enough to wire the list, since the adapter constructor installs
		// itself as adapter, scroll listener and click listener and attaches to the data.
		mAdapter = new CarListAdapter(mContext, mItem_CarList, mListView);
	}

	public void setOnCategoryListener(OnCategoryListener listener) {
		mListener = listener;
	}

	public void refreshCarList() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The adapter is unhooked before the references are cleared, because onViewDestroyed still
	 * needs its own list view reference to detach.
	 */
	public void onDestroy() {
		mAdapter.onViewDestroyed();
		mAdapter = null;
		mListView = null;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Serves rows straight from Item_CarList and acts as that list's observer, so data changes
	 * reach the view only through the callbacks below.
	 */
	@SuppressWarnings("deprecation")
	class CarListAdapter extends BaseAdapter implements XListView.IXListViewListener,
			Item_CarList.Item_CarListObserver, AdapterView.OnItemClickListener {
		private Context mContext;
		private Item_CarList mItem_CarList;
		private XListView mListView;
		private DisplayImageOptions mDisplayOptions;

		public CarListAdapter(Context context, Item_CarList carlist,
				XListView listview) {
			mContext = context;
			mItem_CarList = carlist;
			mListView = listview;
			// RGB_565 uses two bytes per pixel and power-of-two subsampling decodes smaller
			// bitmaps, which keeps memory down for a scrolling list. Covers are cached in memory
			// and on disk and fade in over 300 ms.
			mDisplayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_outback)
					.cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			mListView.setPullRefreshEnable(true);
			// Load-more is switched on at first only if the data already reports more pages, and
			// onCarListGot updates this after every load.
			mListView.setPullLoadEnable(mItem_CarList.couldLoadMore());
			mListView.setXListViewListener(this);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			// Registers for onCarListGot and onItemError, and onViewDestroyed undoes this with
			// detach.
			mItem_CarList.attach(this);
		}

		public void onViewDestroyed() {
			mListView.setAdapter(null);
			mListView = null;
			mItem_CarList.detach(this);
			mItem_CarList = null;
		}

		@Override
		public int getCount() {
			return mItem_CarList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItem_CarList.carAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			Gson_CarList.CarListItem car = (Gson_CarList.CarListItem) getItem(position);
			// A recycled row keeps its old contents, so every field below is set again on each
			// call and no stale value from another car can remain.
			if (item == null) {
				item = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.car_list_item, null);
			}

			ImageView viewCarCover = (ImageView) item
					.findViewById(R.id.view_car_cover);
			ImageLoader.getInstance().displayImage(car.cover, viewCarCover,
					mDisplayOptions);

			TextView text = (TextView) item.findViewById(R.id.view_car_save);
			final int saving = mItem_CarModelConfig.calcPriceSavingPercent(
					car.price_per_day, car.brand, car.model);
			// INVISIBLE rather than GONE keeps the label's space, so rows with and without a
			// saving line up the same way.
			if (saving <= 0) {
				text.setVisibility(View.INVISIBLE);
			} else {
				text.setVisibility(View.VISIBLE);
				text.setText(String.format(
						mContext.getString(R.string.car_price_saving), saving)
						+ "%");
			}

			text = (TextView) item.findViewById(R.id.view_car_model);
			text.setText(car.brand + " " + car.model);

			text = (TextView) item.findViewById(R.id.view_car_price);
			text.setText(car.price_per_day
					+ mContext.getString(R.string.mycar_price_daily_unit));

			text = (TextView) item.findViewById(R.id.view_car_gear_box);
			text.setText(car.getGearBoxString(mContext));

			text = (TextView) item.findViewById(R.id.view_car_location);
			text.setText(car.location);

			text = (TextView) item.findViewById(R.id.view_car_distance);
			// The distance is computed on each bind from the current location item and shown in
			// String.valueOf form, with no rounding applied here.
			double distance = mItem_Location.getDistance(car.longitude,
					car.latitude);
			text.setText(String.format(
					mContext.getString(R.string.car_distance),
					String.valueOf(distance)));
			RatingBar re_rbar=(RatingBar)item.findViewById(R.id.ratingbarId);
			// Only the first value of the parsed rating array is shown on the bar.
			float[] ownerRating =Utils.Rating.parseOwnerRating(car.rating);
		    re_rbar.setRating(ownerRating[0]);


			return item;
		}

		@Override
		public void onCarListGot(int cursor) {
			Utils.Log.d("FindCarFirstFrame onCarListGot cursor:" + cursor);
			// This checks the outer frame's mAdapter, which onDestroy sets to null, so a callback
			// that arrives after teardown leaves the view alone.
			if (mAdapter != null) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				// Recomputed after each page, so once the data reports no more pages the
				// pull-to-load footer is turned off.
				mListView.setPullLoadEnable(mItem_CarList.couldLoadMore());
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onItemError(IItem item, AppConstants.ErrorNO err) {
			Utils.Log.d("FindCarFirstFrame onItemError err:" + err);
			// Only errors from the car list itself are reported. Errors from other items are
			// logged and ignored here.
			if (item instanceof Item_CarList) {
				Utils.ErrHandler.toastErrMsg(mContext, err);
				if (mAdapter != null) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
			}
		}

		@SuppressWarnings("deprecation")
		private void updateRefreshTime() {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from zero, so 1 is added to print the calendar month, for
			// example 0 becomes 1 for January.
			String time = String.format(
					mContext.getString(R.string.xlistview_refresh_time),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			mListView.setRefreshTime(time);
		}

		@Override
		public void onRefresh() {
			Utils.Log.d("FindCarFirstFrame onRefresh...");
			if (mItem_CarList != null) {
				mItem_CarList.loadRefresh();
			}
			// The refresh time is stamped when the pull starts, whether or not the load later
			// succeeds.
			updateRefreshTime();
		}

		@Override
		public void onLoadMore() {
			Utils.Log.d("FindCarFirstFrame onLoadMore...");
			if (mItem_CarList != null) {
				mItem_CarList.loadMore();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Utils.Log.d("FindCarFirstFrame Adapter onItemClick position:"
					+ position);
			// the list header takes position 0
			Gson_CarList.CarListItem car = (Gson_CarList.CarListItem) getItem(position >= 1 ? position - 1
					: position);
			ActivityCarDetail.launchAt(mContext, car.car_no);
		}
	}

	/**
	 * Draws one icon per service category id and sends the chosen id, not the grid position, to
	 * the frame's listener.
	 */
	class CategoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context mContext;
		private GridView mGridView;
		/**
		 * Read once at construction, so later changes to the categories are not shown unless a new
		 * adapter is made.
		 */
		private int[] mCategories;

		public CategoryAdapter(Context context, GridView gridView) {
			mContext = context;
			mGridView = gridView;
			mCategories = mItem_CarList.getServiceCategories();
			mGridView.setOnItemClickListener(this);
			mGridView.setAdapter(this);
		}

		@Override
		public int getCount() {
			return mCategories.length;
		}

		@Override
		public Object getItem(int position) {
			// Nothing uses the item object. Clicks and views index mCategories directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			if (convertView == null) {
				imageView = new ImageView(mContext);
				// Fresh ImageViews are set up only once, and a recycled one keeps its CENTER scale
				// type while its image is replaced.
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(Item_CarList
					.getServiceCategoryImageResID(mCategories[position]));
			return imageView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mListener != null) {
				mListener.onCategoryChosen(mCategories[position]);
			}
		}
	}
}
