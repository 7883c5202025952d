/*
 * Shows a swipeable intro of four full-screen images, each loaded through BitmapUtils.readBitMap,
 * with a CirclePageIndicator following the pager position. Resuming this screen clears the stored
 * leading-page flag, so ActivityWelcome's moveToNextPage goes straight to ActivityMain on later
 * launches. Only the last page carries a button, and tapping it opens ActivityMain and finishes
 * this activity, so Back does not return to the intro.
 */
package com.bravario.car.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.BitmapUtils;
import com.bravario.car.util.SharedPreferencesUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class ActivityLeadingPage extends BActivity implements AppConstants {

	private ViewPager mViewPager;
	
	/**
	 * Array order sets page order, and the last entry is always built from the layout that holds
	 * the button, so appending a page moves the button onto the new entry.
	 */
	public static final int[] PAGES = new int[] { 
		R.drawable.leading_page_1,
		R.drawable.leading_page_2, 
		R.drawable.leading_page_3,
		R.drawable.leading_page_4 
	};
	
	private LeadingPagerAdapter mAdapter;
	
	private CirclePageIndicator mIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the flag is cleared as soon as the intro is visible, even if
		// the user leaves before reaching the last page.
		SharedPreferencesUtil.LeadingPage.setLeadingPageNeeded(this, false);
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_leading_page);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new LeadingPagerAdapter(this);
		mViewPager.setAdapter(mAdapter);
		
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator is bound after the adapter is set, because it reads the page count from
		// the pager's adapter.
		mIndicator.setViewPager(mViewPager);
	}
	
	class LeadingPagerAdapter extends PagerAdapter {

		private Context mContext;

		public LeadingPagerAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			// Every page but the last gets a bare ImageView stretched with FIT_XY; with four
			// pages, positions 0 to 2 take this branch and position 3 takes the else branch.
			if (position < PAGES.length - 1) {
				ImageView imageView = new ImageView(mContext);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				Bitmap bitmap = BitmapUtils.readBitMap(ActivityLeadingPage.this, PAGES[position]);
				imageView.setImageBitmap(bitmap);
				container.addView(imageView);
				view = (View)imageView;
			} else {
				// Inflated with a null parent, so the view is not attached yet; it is added to the
				// container by hand below.
				view = getLayoutInflater().inflate(R.layout.leading_page_item_last, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				Bitmap bitmap = BitmapUtils.readBitMap(ActivityLeadingPage.this, PAGES[position]);
				imageView.setImageBitmap(bitmap);
				
				view.findViewById(R.id.txt_experience).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLeadingPage.this.startActivity(new Intent(ActivityLeadingPage.this, ActivityMain.class));
						ActivityLeadingPage.this.finish();
					}
				});
				
				container.addView(view);
			}
			
			// The returned view is the key object that isViewFromObject compares and destroyItem
			// removes.
			return view;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = (View)object;
			container.removeView(v);
		}

		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and recreate every page whenever
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
}
