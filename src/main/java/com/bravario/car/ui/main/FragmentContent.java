/*
 * Runs the home screen: the time-split, day-rent and order tabs switch between three child
 * fragments that share one container, and the my-info tab is passed on to a FragmentMainListener.
 * When shared preferences ask for it, a guide mask layer covers the screen and the tabs get no
 * click listeners. Each tab's horizontal bounds are read after layout, and once three tabs have
 * reported, the guide images are placed against them. Tapping the I-know button hides the mask,
 * wires the tabs and records in preferences that the guide was seen. A "hot" badge is shrunk away
 * when the time-split tab is clicked or when onHotClick is called.
 */
package com.bravario.car.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravario.car.R;
import com.bravario.car.ui.BaseFragment;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class FragmentContent extends BaseFragment implements View.OnClickListener,
		FragmentTimeSplitCar.FragmentTimeSplitCarListener {

	private static final String TAG = "FragmentContent";

	private RelativeLayout lyt_time_split, lyt_day_rent,
			lyt_order, lytMyInfo, viewContentMaskLayer;
	private ImageView img_hot;
	private List<Fragment> mFragments;
	private FragmentManager fm;


	// guide mask layer.
	private boolean isShowMaskLayer;
	private View viewRootMaskLayer;
	private ImageView imgChooseAreaGuide, imgTimeSplitGuide, imgTenantAuthGuide,
			imgMemberAuthGuide;
	private Button btnIknow;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContent(R.layout.fragment_main);
		// Decides in initView whether the tabs get click listeners at once or only after the guide
		// is dismissed.
		isShowMaskLayer = SharedPreferencesUtil.GuideMaskLayer
				.isShowHomePageMaskLayer(getActivity());
		// get screen size.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		// -1 means "not measured yet"; locationGet positions the guides only when none of these
		// six values is still -1.
		timeSplitLeft = -1;
		timeSplitRight = -1;
		orderLeft = -1;
		orderRight = -1;
		myInfoLeft = -1;
		myInfoRight = -1;
		initView();
	}

	private int mScreenWidth,mScreenHeight;
	private int timeSplitLeft, timeSplitRight, orderLeft, orderRight, myInfoLeft,
			myInfoRight;

	private FragmentMainListener mListener;
	public void setFragmentMainListener(FragmentMainListener listener) {
		mListener = listener;
	}
	private void initView() {
		fm = getActivity().getSupportFragmentManager();

		lyt_time_split = (RelativeLayout) mRootView
				.findViewById(R.id.time_split);

		lyt_day_rent = (RelativeLayout) mRootView.findViewById(R.id.day_rent);

		lyt_order = (RelativeLayout) mRootView.findViewById(R.id.order);

		lytMyInfo = (RelativeLayout) mRootView.findViewById(R.id.my_info);
		if (isShowMaskLayer) {
			viewContentMaskLayer = (RelativeLayout) mRootView
					.findViewById(R.id.lyt_content_mask_layer_guide);
			viewContentMaskLayer.setOnClickListener(this);

			imgChooseAreaGuide = (ImageView) mRootView
					.findViewById(R.id.img_choose_area_guide);
			btnIknow = (Button) mRootView.findViewById(R.id.btn_i_know);
			btnIknow.setOnClickListener(this);

			imgTimeSplitGuide = (ImageView) mRootView
					.findViewById(R.id.img_time_split_guide);
			imgTenantAuthGuide = (ImageView) mRootView
					.findViewById(R.id.img_tenant_auth_guide);
			imgMemberAuthGuide = (ImageView) mRootView
					.findViewById(R.id.img_member_auth_guide);
			viewRootMaskLayer = mRootView.findViewById(R.id.root_mask_layer);
			// post defers the reads until after layout, since getLeft and getRight are 0 before
			// the view is laid out. The three runnables each fill their own pair of bounds, so
			// their order does not matter.
			lyt_time_split.post(new Runnable() {

				@Override
				public void run() {
					locationGet(lyt_time_split.getLeft(),
							lyt_time_split.getRight(), 1);
				}
			});
			lyt_order.post(new Runnable() {

				@Override
				public void run() {
					locationGet(lyt_order.getLeft(), lyt_order.getRight(), 2);
				}
			});
			lytMyInfo.post(new Runnable() {

				@Override
				public void run() {
					locationGet(lytMyInfo.getLeft(), lytMyInfo.getRight(), 3);
				}
			});

		} else {
			// With the mask showing, the tabs stay without listeners until the I-know case in
			// onClick wires them.
			lyt_time_split.setOnClickListener(this);
			lyt_day_rent.setOnClickListener(this);
			lyt_order.setOnClickListener(this);
			lytMyInfo.setOnClickListener(this);
		}

		img_hot = (ImageView) mRootView.findViewById(R.id.img_hot);
		if (SharedPreferencesUtil.IconHot
				.isShowIcon(getActivity())) {
			img_hot.setVisibility(View.VISIBLE);
		}

		// Starts on the time-split tab; this first call also creates the three child fragments and
		// adds them.
		showFragment(0);
	}

	/**
	 * Stores the measured bounds of a tab and, once all three are known,
	 * positions the guide images on the mask layer.
	 */
	private void locationGet(int left, int right, int tag) {
		// Tags 1, 2 and 3 stand for time-split, order and my-info; any other tag stores nothing.
		switch (tag) {
		case 1:
			timeSplitLeft = left;
			timeSplitRight = right;
			break;
		case 2:
			orderLeft = left;
			orderRight = right;
			break;
		case 3:
			myInfoLeft = left;
			myInfoRight = right;
			break;
		default:
			break;
		}
		// Only the measurement that completes the set gets past this check, so the guides are
		// placed once per set of posts.
		if (timeSplitLeft != -1 && timeSplitRight != -1 && orderLeft != -1
				&& orderRight != -1 && myInfoLeft != -1 && myInfoRight != -1) {
			LogUtil.d(TAG, "time split: left-" + timeSplitLeft + " right-"
					+ timeSplitRight);
			LogUtil.d(TAG, "order: left-" + orderLeft + " right-" + orderRight);
			LogUtil.d(TAG, "my info: left-" + myInfoLeft + " right-"
					+ myInfoRight);
			viewContentMaskLayer.setVisibility(View.VISIBLE);
			viewRootMaskLayer.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgChooseAreaGuide
					.getLayoutParams();
			// The top margin is 21/64 of the screen width, worked left to right in integer maths:
			// width 1080 gives 7560/8=945, times 3 is 2835, /8 is 354.
			int margin = mScreenWidth * 7 / 8 * 3 / 8;
			layoutParams.setMargins(0, margin, 0, 0);
			imgChooseAreaGuide.setLayoutParams(layoutParams);

			layoutParams = (RelativeLayout.LayoutParams) btnIknow.getLayoutParams();
			// This puts the button below 7/8 of the width plus a sixth of it: width 1080 gives
			// 945+180=1125.
			margin = mScreenWidth * 7 / 8 + mScreenWidth / 6;
			layoutParams.setMargins(0, margin, 0, 0);
			btnIknow.setLayoutParams(layoutParams);

			// The left margin starts the guide a quarter of the way into the time-split tab:
			// bounds 0..360 give 0+90=90.
			margin = timeSplitLeft + (timeSplitRight - timeSplitLeft) / 4;
			layoutParams = (RelativeLayout.LayoutParams) imgTimeSplitGuide.getLayoutParams();
			layoutParams.setMargins(margin, 0, 0, 0);
			imgTimeSplitGuide.setLayoutParams(layoutParams);

			// The right margin is measured from the screen's right edge, so the image ends 5/8 of
			// the way across the order tab: width 1080 and bounds 360..720 give
			// 1080-(360+225)=495.
			margin = mScreenWidth
					- (orderLeft + (orderRight - orderLeft) * 5 / 8);
			layoutParams = (RelativeLayout.LayoutParams) imgTenantAuthGuide.getLayoutParams();
			layoutParams.setMargins(0, 0, margin, 0);
			imgTenantAuthGuide.setLayoutParams(layoutParams);

			// Same rule at 3/4 across the my-info tab: width 1080 and bounds 720..1080 give
			// 1080-(720+270)=90.
			margin = mScreenWidth
					- (myInfoLeft + (myInfoRight - myInfoLeft) * 3 / 4);
			layoutParams = (RelativeLayout.LayoutParams) imgMemberAuthGuide.getLayoutParams();
			layoutParams.setMargins(0, 0, margin, 0);
			imgMemberAuthGuide.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The first call builds the children in the order time-split, day-rent, order, so list index
	 * equals tab index; later calls reuse them. The child at index is shown and the others are
	 * hidden. An index outside 0..2 hides all three and leaves the tab selection unchanged. Only
	 * the time-split child gets this fragment as its listener, which routes its hot clicks to
	 * onHotClick.
	 */
	public void showFragment(int index) {
		FragmentTransaction ft = fm.beginTransaction();

		if (mFragments == null) {
			mFragments = new ArrayList<Fragment>();

			FragmentTimeSplitCar fragmentTimeSplitCar = new FragmentTimeSplitCar();
			fragmentTimeSplitCar.setFragmentTimeSplitCarListener(this);
			mFragments.add(fragmentTimeSplitCar);
			ft.add(R.id.realtabcontent, fragmentTimeSplitCar);

			FragmentDayRent fragmentDayRent = new FragmentDayRent();
			mFragments.add(fragmentDayRent);
			ft.add(R.id.realtabcontent, fragmentDayRent);

			FragmentOrder fragmentOrder = new FragmentOrder();
			mFragments.add(fragmentOrder);
			ft.add(R.id.realtabcontent, fragmentOrder);
		}

		for (int i = 0; i < mFragments.size(); i++) {
			if (index == i) {
				ft.show(mFragments.get(i));
			} else {
				ft.hide(mFragments.get(i));
			}
		}

		// Every switch goes onto the back stack. commitAllowingStateLoss lets the commit run even
		// after state has been saved, but then the change is not kept if that state is restored.
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();

		setCurrentTab(index);
	}

	@Override
	public void onClick(View view) {
		// A click on the mask layer itself matches no case and does nothing, so it just keeps taps
		// away from the views beneath.
		switch (view.getId()) {
		case R.id.btn_i_know:
			viewRootMaskLayer.setVisibility(View.GONE);
			viewContentMaskLayer.setVisibility(View.GONE);
			lyt_time_split.setOnClickListener(this);
			lyt_day_rent.setOnClickListener(this);
			lyt_order.setOnClickListener(this);
			lytMyInfo.setOnClickListener(this);
			SharedPreferencesUtil.GuideMaskLayer
					.hideHomePageMaskLayer(getActivity());
			if(mListener!=null){
				mListener.onIknow();
			}
			break;
		case R.id.time_split:
			showFragment(0);
			// isShown is true only when the badge and all its parents are visible. The preference
			// is cleared at once, and the badge itself is hidden when the shrink animation ends.
			if (img_hot.isShown()) {
				Animation img_hot_in_small = AnimationUtils.loadAnimation(
						getActivity(), R.anim.scale_in_small);
				img_hot_in_small.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						img_hot.setVisibility(View.GONE);
					}
				});
				img_hot.startAnimation(img_hot_in_small);

				SharedPreferencesUtil.IconHot.setIsShowIcon(
						getActivity(), false);
			}
			break;
		case R.id.day_rent:
			showFragment(1);
			break;
		case R.id.order:
			showFragment(2);
			break;
		// My-info opens no child fragment and does not change the selected tab.
		case R.id.my_info:
			if(mListener!=null){
				mListener.onPersonalCenterClick();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the tab at the given position as selected.
	 */
	private void setCurrentTab(int position) {
		// Only the three fragment tabs take part; my-info is never marked as selected here.
		switch (position) {
		case 0:
			lyt_time_split.setSelected(true);
			lyt_day_rent.setSelected(false);
			lyt_order.setSelected(false);
			break;
		case 1:
			lyt_time_split.setSelected(false);
			lyt_day_rent.setSelected(true);
			lyt_order.setSelected(false);
			break;
		case 2:
			lyt_time_split.setSelected(false);
			lyt_day_rent.setSelected(false);
			lyt_order.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Same badge handling as the time-split click, without switching tabs; the time-split child
	 * calls it through its listener.
	 */
	@Override
	public void onHotClick() {
		if (img_hot.isShown()) {
			Animation img_hot_in_small = AnimationUtils.loadAnimation(
					getActivity(), R.anim.scale_in_small);
			img_hot_in_small.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					img_hot.setVisibility(View.GONE);
				}
			});
			img_hot.startAnimation(img_hot_in_small);

			SharedPreferencesUtil.IconHot.setIsShowIcon(getActivity(),
					false);
		}
	}
	/**
	 * Both callbacks are skipped while no listener has been set.
	 */
	public interface FragmentMainListener{
		void onPersonalCenterClick();
		void onIknow();
	}
}
