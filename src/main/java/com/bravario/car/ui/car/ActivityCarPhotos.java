/*
 * Shows the current car's photos as a swipeable, zoomable full-screen gallery that opens at a
 * chosen index. launchAt packs the start index into a bundle extra. onCreate takes the car action
 * from the application's model, and setupViews reads the index back, fills the adapter from the
 * car's valid photos, then moves the pager there. The inner adapter binds itself to the pager and
 * circle indicator when constructed, and loads each page's photo through the shared image loader
 * into touch views that it recycles through a pool.
 */
package com.bravario.car.ui.car;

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

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.bean.CarBeanBean;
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
     * Key for the start index inside the "bundle_extra_activity" bundle; launchAt writes it and
     * setupViews reads it.
     */
    public static final String ACTIVITYCARPHOTOS_POSITION_KEY = "cardphotos_at_position";

    private AppModel mModel;
    private BravarioApplication mApp;
    private CarAction mCarAction;
    private PhotosAdapter mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    /**
     * Page shown first; stays 0 when the intent carries no bundle.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mCarAction = (CarAction) mModel.getAction(AppModel.ActionType.CarAction);
        mPosition = 0;
        setupViews(savedInstanceState);
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_car_photos);
        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_title)).setText(R.string.title_car_photos);
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The constructor attaches the adapter to the pager and links the indicator, so both views
        // must be found before this line.
        mAdapter = new PhotosAdapter(this, mPager, mIndicator);
        Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
        if (bundle != null) {
            mPosition = bundle.getInt(ACTIVITYCARPHOTOS_POSITION_KEY);
            Utils.Log.d("ActivityCarPhotos setupViews launched at pos:" + mPosition);
        }
        // Photos must be loaded before setCurrentItem, because ViewPager ignores a requested page
        // while its adapter count is zero.
        mAdapter.updateAccordingToCar(mCarAction);
        // An index past the last photo is clamped by ViewPager; for example, 7 with 5 photos shows
        // page 4.
        mPager.setCurrentItem(mPosition);
    }

    @Override
    public void onClick(View v) {
        Utils.Log.d("ActivityCarDetail onClick id:" + v.getId());
        switch (v.getId()) {
            case R.id.lyt_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Negative positions start nothing. For example, launchAt(ctx, 2) opens the third photo.
     */
    public static final void launchAt(Context context, int position) {
        if (position >= 0) {
            Intent i = new Intent();
            i.setClass(context, ActivityCarPhotos.class);
            Bundle b = new Bundle();
            b.putInt(ACTIVITYCARPHOTOS_POSITION_KEY, position);
            i.putExtra("bundle_extra_activity", b);
            context.startActivity(i);
        }
    }

    class PhotosAdapter extends PagerAdapter {

        private Context mContext;
        private ViewPager mViewPager;
        private CirclePageIndicator mIndicator;
        private DisplayImageOptions mDisplayOptions;
        /**
         * Null until updateAccordingToCar finds a car; getCount then reports zero pages.
         */
        private ArrayList<String> mPhotos;
        /**
         * Views detached in destroyItem wait here until instantiateItem takes them back.
         */
        private ArrayList<TouchImageView> mPoolImageViews;

        public PhotosAdapter(Context context, ViewPager viewPager, CirclePageIndicator indicator) {
            mContext = context;
            mViewPager = viewPager;
            mIndicator = indicator;

            // Caches in memory and on disk, downsamples by powers of two, and uses 16-bit RGB_565
            // to halve bitmap memory against ARGB_8888, with a 300 ms fade-in.
            mDisplayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            mViewPager.setAdapter(this);
            mIndicator.setViewPager(mViewPager);

            mPoolImageViews = new ArrayList<TouchImageView>();
        }

        /**
         * When getCar returns null, the previous photo list and pages are kept.
         */
        public void updateAccordingToCar(CarAction carAction) {
            CarBeanBean car = carAction.getCar();
            if (car != null) {
                mPhotos = car.getValidPhotos();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mPhotos == null ? 0 : mPhotos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView mImageView;
            // Reuse a recycled view from the pool when one is available
            if (mPoolImageViews.size() > 0) {
                // Taking the last element avoids shifting the rest of the ArrayList on removal.
                int lastIndex = mPoolImageViews.size() - 1;
                mImageView = mPoolImageViews.get(lastIndex);
                mPoolImageViews.remove(lastIndex);
            } else {
                mImageView = new TouchImageView(mContext);
                mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Only new views get layout params and max zoom; pooled views keep the ones set at
                // creation.
                mImageView.setMaxZoom(4f);
            }

            ImageLoader.getInstance().displayImage(mPhotos.get(position), mImageView, mDisplayOptions);
            container.addView(mImageView);
            return mImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TouchImageView mImageView = (TouchImageView) object;
            // Resetting zoom keeps a recycled view from opening zoomed in on another photo.
            if (mImageView.isZoomed()) {
                mImageView.resetZoom();
            }
            container.removeView(mImageView);
            // Clearing the bitmap stops a reused view from briefly showing its old photo while the
            // new one loads.
            mImageView.setImageBitmap(null);
            mPoolImageViews.add(mImageView);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so a new
            // photo list replaces stale views.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the TouchImageView itself, as returned by instantiateItem.
            return view == object;
        }

    }
}
