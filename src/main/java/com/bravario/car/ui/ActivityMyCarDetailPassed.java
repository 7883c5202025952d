/*
 * Shows a summary of one approved car with shortcuts to manage it, its orders, its unavailable
 * times and sharing. onCreate looks the car up by number in the shared Item_MyCarList, sets it on
 * the shared Item_MyCar, builds the views and then asks Item_MyCar for the car's time list using
 * the owner phone and car number. If no car matches, it finishes before any of that. The summary
 * is filled from the car found at launch and is redrawn when Item_MyCar reports a successful
 * update. The activity observes Item_MyCar from onCreate until onDestroy.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

public class ActivityMyCarDetailPassed extends Activity implements
		View.OnClickListener, AppConstants, Item_MyCar.Item_MyCarObserver {

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_User mItem_User;
	private Item_MyCar mItem_MyCar;
	private Item_MyCarList mItem_MyCarList;

	private String mLaunchedCarNO;
	/**
	 * The car found at launch; updateAccordingToItemMyCar reads this reference directly rather
	 * than mItem_MyCar.mGson_MyCar.
	 */
	private Gson_MyCar mGson_MyCar;

	/**
	 * Built once in onCreate; it uses power-of-two sampling, shows ic_outback for an empty cover
	 * URI, caches in memory and on disk, and fades images in over 300 ms.
	 */
	private DisplayImageOptions mDisplayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();

		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		// Attached before the car lookup, so the detach in onDestroy always has a matching attach.
		mItem_MyCar.attach(this);
		mItem_MyCarList = (Item_MyCarList) mModel
				.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);

		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");

		if (null != bundle) {
			mLaunchedCarNO = bundle.getString("car_no");
			Utils.Log.d("ActivityMyCarDetailPassed setupViews launched at carno:"
					+ mLaunchedCarNO);
		}

		mGson_MyCar = mItem_MyCarList.findByCarNO(mLaunchedCarNO);

		// No matching car: the activity closes with no layout and no time-list request.
		if (null == mGson_MyCar) {
			finish();
		} else {
			mItem_MyCar.setMyCar(mGson_MyCar);

			mDisplayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_outback)
					.cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			setupViews(savedInstanceState);

			Utils.Log.d("ActivityMyCarDetailPassed setupViews launched at carno:"
					+ mLaunchedCarNO);
			// Requested only after the views exist; the result comes back through
			// onMyCarTimeListOK or onMyCarTimeListFailed, which are empty here.
			mItem_MyCar.mycarTimeList(mGson_MyCar.owner_phone, mGson_MyCar.car_no);
		}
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
		mItem_MyCar.detach(this);
	}

	/**
	 * Fills the summary bar. The model line is brand, a space, then model; the price line appends
	 * the daily-unit string, so a price_per_day of 300 becomes "300" plus that unit; the gearbox
	 * line adds three spaces and reg_time formatted through the mycar_price_year template.
	 */
	private void updateAccordingToItemMyCar() {

		if (null != mGson_MyCar) {
			ImageView cover;
			TextView tvtext;
			View bar = findViewById(R.id.bar_cover);

			cover = (ImageView) bar.findViewById(R.id.mycar_cover);
			ImageLoader.getInstance().displayImage(mGson_MyCar.getPhotoCover(),
					cover, mDisplayOptions);

			tvtext = (TextView) bar.findViewById(R.id.mycar_model);
			tvtext.setText(new StringBuilder()
					.append(mGson_MyCar.brand)
					.append(" ")
					.append(mGson_MyCar.model)
					.toString());
			tvtext = (TextView) bar.findViewById(R.id.mycar_price);
			tvtext.setText(new StringBuilder().append(mGson_MyCar.price_per_day)
					.append(getString(R.string.mycar_price_daily_unit))
					.toString());
			tvtext = (TextView) bar.findViewById(R.id.mycar_gearbox);
			tvtext.setText(new StringBuilder()
					.append(mGson_MyCar.getGearBoxString(this))
					.append("   ")
					.append(String.format(
							getString(R.string.mycar_price_year),
							mGson_MyCar.reg_time)).toString());
		}

	}

	/**
	 * Labels the back button as the all-cars list and the right title button as add, binds every
	 * shortcut to onClick, and ends with one summary update.
	 */
	private void setupViews(Bundle savedInstanceState) {

		setContentView(R.layout.activity_mycar_detail_bars);

		TextView tv = (TextView) findViewById(R.id.title_back);
		tv.setText(R.string.mycar_all_cars);
		tv.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.title_text);
		tv.setText(mGson_MyCar.car_no);
		tv = (TextView) findViewById(R.id.title_right);
		tv.setText(R.string.button_add);
		tv.setOnClickListener(this);

		findViewById(R.id.bar_cover).setOnClickListener(this);
		findViewById(R.id.mycar_mgr_position).setOnClickListener(this);
		findViewById(R.id.mycar_mgr_price).setOnClickListener(this);
		findViewById(R.id.mycar_mgr_comment).setOnClickListener(this);

		findViewById(R.id.order_pending).setOnClickListener(this);
		findViewById(R.id.order_ongoing).setOnClickListener(this);
		findViewById(R.id.order_comment).setOnClickListener(this);
		findViewById(R.id.order_done).setOnClickListener(this);
		findViewById(R.id.order_cancel).setOnClickListener(this);

		findViewById(R.id.bar_time).setOnClickListener(this);
		findViewById(R.id.mycar_time_more).setOnClickListener(this);
		findViewById(R.id.mycar_share).setOnClickListener(this);

		updateAccordingToItemMyCar();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The time bar opens the unavailable-time screen, while mycar_time_more below opens the
		// time settings screen.
		case R.id.bar_time:
			Intent i7 = new Intent();
			i7.setClass(this, ActivityMyCarUnavailableTime.class);
			startActivity(i7);
			break;
		case R.id.title_back:
			finish();
			break;

		case R.id.bar_cover:
			Intent i1 = new Intent();
			i1.setClass(this, ActivityMyCarBasicPassed.class);
			startActivity(i1);
			break;

		case R.id.mycar_mgr_position:
			ActivityCarLocation.launchMeForMyCarUpdate(this,
					getString(R.string.mycar_location_title));
			break;

		case R.id.mycar_mgr_price:
			Intent i3 = new Intent();
			i3.setClass(this, ActivityMyCarPrice.class);
			startActivity(i3);
			break;

		case R.id.mycar_mgr_comment:
			// The chosen index picks the screen: 0 opens comments to others, 1 opens comments from
			// renters, and any other index opens comments from owners. Cancel only closes the
			// dialog.
			String[] items = getResources().getStringArray(R.array.items_comment);
			new AlertDialog.Builder(this)
					.setTitle(R.string.bar_comments_title)
					.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is dismissed before the comment screen starts, so
									// it is gone when the user comes back.
									dialog.dismiss();
									Intent i6 = new Intent();
									if (which == 0) {
										i6.setClass(ActivityMyCarDetailPassed.this,
												ActivityCommentToOthers.class);
									} else if (which == 1) {
										i6.setClass(ActivityMyCarDetailPassed.this,
												ActivityCommentFromRenter.class);
									} else {
										i6.setClass(ActivityMyCarDetailPassed.this,
												ActivityCommentFromOwner.class);
									}
									startActivity(i6);
								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
			break;

		// Each of the five order buttons opens ActivityOrderMgr at one order status.
		case R.id.order_pending:
			ActivityOrderMgr.launchPending(this);
			break;
		case R.id.order_ongoing:
			ActivityOrderMgr.launchOngoing(this);
			break;
		case R.id.order_comment:
			ActivityOrderMgr.launchComment(this);
			break;
		case R.id.order_done:
			ActivityOrderMgr.launchDone(this);
			break;
		case R.id.order_cancel:
			ActivityOrderMgr.launchCanceled(this);
			break;

		case R.id.mycar_time_more:
			Intent i15 = new Intent();
			i15.setClass(this, ActivityMyCarTimeSetting.class);
			startActivity(i15);
			break;
		case R.id.mycar_share:
			Intent i14 = new Intent();
			i14.setClass(this, ActivityFriend.class);
			startActivity(i14);
			break;

		// The right title button starts the add-car flow rather than editing this car.
		case R.id.title_right:
			ActivityMyCarBasic.launchMyCarBasicAdd(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onMyCarUpdateOK(boolean firstTime) {
		Utils.Log.d("ActivityMyCarBasicPassed onMyCarUpdateOK...");
		// Redraws the summary bar, reading the mGson_MyCar captured at launch.
		updateAccordingToItemMyCar();
	}

	@Override
	public void onMyCarUpdateFailed(String errString) {
		Utils.Log.d("ActivityMyCarBasicPassed onMyCarUpdateFailed...");
	}

	/**
	 * A null car number starts nothing; the bundle key "car_no" is the one onCreate reads back.
	 */
	public static final void launchAt(Context context, String carNO) {
		if (null != carNO) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityMyCarDetailPassed.class);
			Bundle bundle = new Bundle();
			bundle.putString("car_no", carNO);
			intent.putExtra("bundle_extra_activity", bundle);

			context.startActivity(intent);
		}
	}

	@Override
	public void onCoverUpdated() {
		Utils.Log.d("ActivityMyCarBasicPassed onCoverUpdated...");
	}

	/**
	 * Empty bodies required by the observer interface; neither the time-list result nor the order
	 * badges are shown on this screen.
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
