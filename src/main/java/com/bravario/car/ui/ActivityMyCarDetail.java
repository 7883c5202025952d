/*
 * Shows how complete one of the user's cars is and opens an editor for each section of it.
 * onCreate looks the car up by its number in the shared Item_MyCarList and hands it to the shared
 * Item_MyCar. Only then does it build the views; if no car matches, it finishes without inflating
 * anything. updateAccordingToItemMyCar reads the car held by Item_MyCar to fill the progress bar,
 * the cover image and one indicator per section, and runs again whenever Item_MyCar reports a
 * successful update. The activity observes Item_MyCar from onCreate until onDestroy.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Registered as an observer on the shared Item_MyCar, so its update and cover callbacks redraw
 * this screen while the activity is alive.
 */
public class ActivityMyCarDetail extends Activity implements View.OnClickListener,
		AppConstants, Item_MyCar.Item_MyCarObserver {

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_MyCar mItem_MyCar;
	/**
	 * Used only to find the launched car by its number.
	 */
	private Item_MyCarList mItem_MyCarList;

	private TextView mProgressText;
	private ProgressBar mProgressBar;
	private ImageView mImageCover;

	private ViewGroup mBarBasic, mBarLocation;
	private ViewGroup mBarPrice, mBarAuthentication;
	private ViewGroup mBarDesc, mBarHowGet;

	/**
	 * Stays null if the launching intent carried no bundle; it is passed to findByCarNO unchanged.
	 */
	private String mLaunchedCarNO;
	/**
	 * The car found at launch; setupViews reads its car_no for the title, while status fields are
	 * read back from mItem_MyCar.mGson_MyCar.
	 */
	private Gson_MyCar mGson_MyCar;

	/**
	 * Built once in onCreate and shared by updateAccordingToItemMyCar and onCoverUpdated: an empty
	 * URI shows ic_outback, images are cached in memory and on disk, decoded as RGB_565 and faded
	 * in over 300 ms.
	 */
	private DisplayImageOptions mDisplayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();

		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		// Attached before the car lookup, so the detach in onDestroy has a matching attach even
		// when the activity finishes early.
		mItem_MyCar.attach(this);
		mItem_MyCarList = (Item_MyCarList) mModel
				.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);

		// The bundle and key names must match those written by launchAt.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");

		if (null != bundle) {
			mLaunchedCarNO = bundle.getString("car_no");
			Utils.Log.d("ActivityCarDetail setupViews launched at carno:"
					+ mLaunchedCarNO);
		}

		mGson_MyCar = mItem_MyCarList.findByCarNO(mLaunchedCarNO);

		// No matching car: the activity closes without a layout or display options.
		if (null == mGson_MyCar) {
			finish();
		} else {
			// Makes this car the one Item_MyCar holds, which updateAccordingToItemMyCar reads from
			// then on.
			mItem_MyCar.setMyCar(mGson_MyCar);

			mDisplayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_outback)
					.cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			// Must run after the display options are built, because setupViews ends by loading the
			// cover with them.
			setupViews(savedInstanceState);
		}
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
	public void onDestroy() {
		super.onDestroy();
		mItem_MyCar.detach(this);
	}

	/**
	 * Does nothing until Item_MyCar holds a car, and relies on setupViews having bound the view
	 * fields. The progress is completedPercentage for the current user's id; for example 60 sets
	 * the bar to 60 and the text to "60%".
	 */
	private void updateAccordingToItemMyCar() {
		if (null != mItem_MyCar && null != mItem_MyCar.mGson_MyCar) {

			Item_User itemUser = (Item_User) mModel
					.getOrNewItem(IItem.ItemType.ITEM_USER);
			int percent = mItem_MyCar.mGson_MyCar
					.completedPercentage(itemUser.getUser().id);

			mProgressBar.setProgress(percent);
			mProgressText.setText(new StringBuilder().append(percent)
					.append("%").toString());

			// A non-empty cover hides both "add photo" prompts and loads the image; a null or
			// empty cover shows the prompts and clears the image view so an earlier cover does not
			// linger.
			String cover = mItem_MyCar.mGson_MyCar.getPhotoCover();
			if (null != cover && cover.length() > 0) {
				findViewById(R.id.text_add_photo).setVisibility(View.INVISIBLE);
				findViewById(R.id.text_add_photo_desc).setVisibility(
						View.INVISIBLE);
				ImageLoader.getInstance().displayImage(
						cover,
						mImageCover, mDisplayOptions);
			} else {
				findViewById(R.id.text_add_photo).setVisibility(View.VISIBLE);
				findViewById(R.id.text_add_photo_desc).setVisibility(
						View.VISIBLE);
				mImageCover.setImageDrawable(null);
			}

			// Each of the six section bars shows the completed tick or the arrow, according to the
			// matching isXxxCompleted check on the car.
			ImageView completeImage = (ImageView) mBarBasic
					.findViewById(R.id.mycar_basic_indicator);
			if (mItem_MyCar.mGson_MyCar.isBasicCompleted()) {
				completeImage.setImageResource(R.drawable.item_bar_completed);
			} else {
				completeImage.setImageResource(R.drawable.item_bar_arrow);
			}

			completeImage = (ImageView) mBarLocation
					.findViewById(R.id.mycar_location_indicator);
			if (mItem_MyCar.mGson_MyCar.isLocationCompleted()) {
				completeImage.setImageResource(R.drawable.item_bar_completed);
			} else {
				completeImage.setImageResource(R.drawable.item_bar_arrow);
			}

			completeImage = (ImageView) mBarPrice
					.findViewById(R.id.mycar_price_indicator);
			if (mItem_MyCar.mGson_MyCar.isPriceCompleted()) {
				completeImage.setImageResource(R.drawable.item_bar_completed);
			} else {
				completeImage.setImageResource(R.drawable.item_bar_arrow);
			}

			completeImage = (ImageView) mBarAuthentication
					.findViewById(R.id.mycar_auth_indicator);
			if (mItem_MyCar.mGson_MyCar.isAuthenticationCompleted()) {
				completeImage.setImageResource(R.drawable.item_bar_completed);
			} else {
				completeImage.setImageResource(R.drawable.item_bar_arrow);
			}

			completeImage = (ImageView) mBarDesc
					.findViewById(R.id.mycar_desc_indicator);
			if (mItem_MyCar.mGson_MyCar.isDescCompleted()) {
				completeImage.setImageResource(R.drawable.item_bar_completed);
			} else {
				completeImage.setImageResource(R.drawable.item_bar_arrow);
			}

			completeImage = (ImageView) mBarHowGet
					.findViewById(R.id.mycar_howget_indicator);
			if (mItem_MyCar.mGson_MyCar.isHowGetCompleted()) {
				completeImage.setImageResource(R.drawable.item_bar_completed);
			} else {
				completeImage.setImageResource(R.drawable.item_bar_arrow);
			}

		}

	}

	/**
	 * Inflates the layout, caches the views that updateAccordingToItemMyCar writes to, and routes
	 * every click to onClick; it finishes with one update so the first frame already shows the
	 * car's state.
	 */
	private void setupViews(Bundle savedInstanceState) {

		setContentView(R.layout.activity_mycar_detail);

		findViewById(R.id.title_back).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText(mGson_MyCar.car_no);

		ViewGroup progressbar = (ViewGroup) findViewById(R.id.bar_progress);
		mProgressBar = (ProgressBar) progressbar
				.findViewById(R.id.progress_bar);
		mProgressText = (TextView) progressbar
				.findViewById(R.id.progress_bar_percent);

		// The cover is found inside its own bar, while the section bars are searched from the
		// scroll container itself, which is why barViewGroup is reassigned below.
		ViewGroup parentViewGroup = (ViewGroup) findViewById(R.id.scroll_content);
		ViewGroup barViewGroup = (ViewGroup) parentViewGroup
				.findViewById(R.id.bar_mycar_cover);
		mImageCover = (ImageView) barViewGroup.findViewById(R.id.view_car_cover);
		mImageCover.setOnClickListener(this);

		barViewGroup = parentViewGroup;

		mBarBasic = (ViewGroup) barViewGroup.findViewById(R.id.bar_mycar_basic);
		mBarBasic.setOnClickListener(this);
		mBarLocation = (ViewGroup) barViewGroup
				.findViewById(R.id.bar_mycar_location);
		mBarLocation.setOnClickListener(this);
		mBarPrice = (ViewGroup) barViewGroup.findViewById(R.id.bar_mycar_price);
		mBarPrice.setOnClickListener(this);
		mBarAuthentication = (ViewGroup) barViewGroup
				.findViewById(R.id.bar_mycar_auth);
		mBarAuthentication.setOnClickListener(this);
		mBarDesc = (ViewGroup) barViewGroup.findViewById(R.id.bar_mycar_desc);
		mBarDesc.setOnClickListener(this);
		mBarHowGet = (ViewGroup) barViewGroup
				.findViewById(R.id.bar_mycar_howget);
		mBarHowGet.setOnClickListener(this);

		updateAccordingToItemMyCar();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.Log.d("ActivityMyCarDetail onActivityResult resultCode:" + resultCode);
		// Location result; the values are read but not used here
		if (requestCode == 200 && null != data) {
			String locString = data.getExtras().getString("location");
			String longitude = data.getExtras().getString("longitude");
			String latitude = data.getExtras().getString("latitude");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Utils.Log.d("ActivityMyCarDetail onClick view id:" + v.getId());
		// Back closes the screen, the cover opens the photo screen, and each section bar opens the
		// editor for that section.
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;

		case R.id.view_car_cover:
			Intent activityIntent = new Intent();
			activityIntent.setClass(this, ActivityMyCarPhotos.class);
			startActivity(activityIntent);
			break;

		// The basic-info and location editors are started through their own launch helpers; the
		// others use plain intents with no extras.
		case R.id.bar_mycar_basic:
			ActivityMyCarBasic.launchMyCarBasicUpdate(this);
			break;

		case R.id.bar_mycar_location:
			ActivityCarLocation.launchMeForMyCarUpdate(this,
					getString(R.string.mycar_location_title));
			break;

		case R.id.bar_mycar_price:
			Intent i3 = new Intent();
			i3.setClass(this, ActivityMyCarPrice.class);
			startActivity(i3);
			break;

		case R.id.bar_mycar_auth:
			Intent i4 = new Intent();
			i4.setClass(this, ActivityAuthOwner.class);
			startActivity(i4);
			break;

		case R.id.bar_mycar_desc:
			Intent i5 = new Intent();
			i5.setClass(this, ActivityMyCarDesc.class);
			startActivity(i5);
			break;
		case R.id.bar_mycar_howget:
			Intent i6 = new Intent();
			i6.setClass(this, ActivityMyCarHowGet.class);
			startActivity(i6);
			break;
		case R.id.title_add:
			ActivityMyCarBasic.launchMyCarBasicAdd(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onMyCarUpdateOK(boolean firstTime) {
		Utils.Log.d("ActivityMyCarBasic onMyCarUpdateOK...");
		// Redraws progress, cover and all indicators from the car Item_MyCar now holds.
		updateAccordingToItemMyCar();
	}

	@Override
	public void onMyCarUpdateFailed(String errString) {
		// Failures are only logged; the screen keeps showing its last state.
		Utils.Log.d("ActivityMyCarBasic onMyCarUpdateFailed...");
	}

	/**
	 * A null car number starts nothing; the bundle key "car_no" is the one onCreate reads back.
	 */
	public static final void launchAt(Context context, String carNO) {
		if (null != carNO) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityMyCarDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("car_no", carNO);
			intent.putExtra("bundle_extra_activity", bundle);

			context.startActivity(intent);
		}
	}

	@Override
	public void onCoverUpdated() {
		Utils.Log.d("ActivityMyCarBasic onCoverUpdated...");
		String cover = mItem_MyCar.mGson_MyCar.getPhotoCover();
		if (null != cover && cover.length() > 0) {
			findViewById(R.id.text_add_photo).setVisibility(View.INVISIBLE);

			ImageLoader.getInstance()
					.displayImage(
							cover,
							mImageCover, mDisplayOptions);
		} else {
			findViewById(R.id.text_add_photo).setVisibility(View.VISIBLE);
			mImageCover.setImageDrawable(null);
		}
	}

	/**
	 * Empty bodies required by the observer interface; this screen ignores time-list and
	 * order-badge results.
	 */
	@Override
	public void onMyCarTimeListOK() {

	}

	@Override
	public void onMyCarTimeListFailed(String errString) {

	}

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {

	}

	@Override
	public void onMyCarOrderBadgeFailed(String errString) {

	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("FragmentMyCar onItemError err:" + err);
		if (item instanceof Item_MyCarList) {
			Utils.ErrHandler.toastErrMsg(this, err);
		}
	}
}
