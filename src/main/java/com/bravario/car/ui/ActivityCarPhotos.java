/*
 * Shows the current car's valid photos full screen in a swipeable pager with a dot indicator,
 * opened at a chosen index. onCreate takes the shared car item from the application model.
 * setupViews builds the views and the adapter, reads the start position from the launch bundle,
 * loads the photo list and then moves the pager. The adapter recycles zoomable image views through
 * a pool: destroyItem resets a view and stores it, and instantiateItem takes the most recently
 * stored one back before the image loader fills it. launchAt packs the position into the bundle
 * that setupViews reads.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.gson.Gson_Car;
import com.bravario.car.util.Utils;
import com.example.touch.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ActivityCarPhotos extends Activity implements View.OnClickListener, AppConstants {
	/**
	 * Key under which launchAt writes, and setupViews reads, the starting page inside the
	 * "bundle_extra_activity" bundle.
	 */
	public static final String ACTIVITYCARPHOTOS_POSITION_KEY = "cardphotos_at_position";

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_Car mItem_Car;
	
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private PhotosAdapter mAdapter;
	
	private int mPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) this.getApplicationContext();
		mModel = mApp.getModel();
		mItem_Car = (Item_Car) mModel.getOrNewItem(IItem.ItemType.ITEM_CAR);
		// Default, so the pager opens on the first photo when the intent carries no launch bundle.
		mPosition = 0;
		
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
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_car_photos);
		
		findViewById(R.id.title_back).setOnClickListener(this);
		
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_car_photos);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mAdapter = new PhotosAdapter(this, mPager, mIndicator);
		
	    // The nested bundle name must match the one launchAt writes, or the position stays 0.
	    Bundle lunchBundle = this.getIntent().getBundleExtra("bundle_extra_activity");
	    if (null != lunchBundle) {
	    	mPosition = lunchBundle.getInt(ACTIVITYCARPHOTOS_POSITION_KEY);
			Utils.Log.d("ActivityCarPhotos setupViews launched at pos:"+mPosition);
	    }
	    
	    // The photo list is loaded before setCurrentItem, so the pager already knows its page
	    // count when the index is applied.
	    mAdapter.updateAccordingToCar(mItem_Car);
	    mPager.setCurrentItem(mPosition);
	}

	@Override
	public void onClick(View v) {
		Utils.Log.d("ActivityCarDetail onClick id:" + v.getId());
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		default:
			//ignored
			break;
		}
	}
	
	/**
	 * Negative positions start nothing. For example, launchAt(ctx, 2) opens on the third photo.
	 * The position is not checked against the photo count here.
	 */
	public static final void launchAt(Context context, int position) {
		if (position >= 0) {
	    	Intent intent = new Intent();
	    	intent.setClass(context, ActivityCarPhotos.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putInt(ACTIVITYCARPHOTOS_POSITION_KEY, position);
	    	intent.putExtra("bundle_extra_activity", bundle);
	        context.startActivity(intent);
		}
	}
	
	class PhotosAdapter extends PagerAdapter {
		private Context mContext;
		
		private ViewPager mViewPager;
		private CirclePageIndicator mIndicator;
		
		private ArrayList<String> mPhotos;
		private ArrayList<TouchImageView> mPoolImageViews;
		
		private DisplayImageOptions mDisplayOptions;
		
		public PhotosAdapter(Context context, ViewPager view, CirclePageIndicator indicator) {
			mContext = context;
			mViewPager = view;
			mIndicator = indicator;
			
			// Images are cached in memory and on disk and downsampled by a power-of-two factor.
			// They are decoded as RGB_565, which uses 2 bytes per pixel instead of 4, and fade in
			// over 300 ms.
			mDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
			
			// The adapter is set on the pager before the indicator is bound to that pager, so
			// building this object is enough to wire both views.
			mViewPager.setAdapter(this);
			mIndicator.setViewPager(mViewPager);
			mPoolImageViews = new ArrayList<TouchImageView>();
		}
		
		public void updateAccordingToCar(Item_Car item) {
			Gson_Car thecar = item.getCar();
			// With no car, mPhotos keeps its previous value, which is null at first, so getCount
			// returns 0.
			if (null != thecar) {
				mPhotos = thecar.getValidPhotos();
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return (null == mPhotos ? 0 : mPhotos.size());
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			// reuse a pooled view when available
			TouchImageView imageview = null;
			// The pool is taken from its end, so removing an entry never shifts the other
			// elements.
			if (mPoolImageViews.size() > 0) {
				int lastPoolIndex = mPoolImageViews.size() - 1;
				imageview = mPoolImageViews.get(lastPoolIndex);
				mPoolImageViews.remove(lastPoolIndex);
			}
			else {
				imageview = new TouchImageView(mContext);
				imageview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Only newly created views are configured. Pooled views keep their layout params
				// and 4x zoom limit.
				imageview.setMaxZoom(4f);
			}
			
			ImageLoader.getInstance().displayImage(mPhotos.get(pos), imageview, mDisplayOptions);
			container.addView(imageview);
			
			return imageview;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int pos, Object object) {
			TouchImageView imageview = (TouchImageView) object;
			// The zoom is reset so a recycled view doesn't open the next photo magnified.
			if (imageview.isZoomed()) {
				imageview.resetZoom();
			}
			container.removeView(imageview);
			// The bitmap is cleared so a reused view doesn't show the old photo while the loader
			// fetches the new one.
			imageview.setImageBitmap(null);
			mPoolImageViews.add(imageview);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and recreate every page on
			// notifyDataSetChanged, so a new photo list replaces any stale pages.
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, which is what instantiateItem returns.
			return view == object;
		}
	} //end class PhotosAdapter
	
}
