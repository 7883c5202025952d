/*
 * Lets the owner set the hours during which the car may be rented and pause renting, and opens the
 * auto-accept and unavailable-time screens. It observes the shared car item from onCreate to
 * onDestroy. updateAccordingToMyCar redraws the screen from the stored car record at setup and
 * after each update result. Range changes from the seek bar are only recorded while the screen is
 * open and are sent as one update in onDestroy. Rentable toggles are sent at once, behind a
 * progress dialog.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.IItem.ItemType;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCar.Item_MyCarObserver;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;

public class ActivityMyCarTimeSetting extends Activity implements OnClickListener, AppConstants, Item_MyCarObserver {

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_MyCar mItem_MyCar;
	private RangeSeekBar<Integer> mSeekBar;
	private TextView mSummaryAutoAccept;
	private TextView mSummaryTimeMinMax;
	private TextView mButtonNotRentTemp;
	private AlertDialog mDialogNotRentTemp;
	private ProgressDialog mDialogProgress;
	/**
	 * Set by any seek bar move and cleared once the range has been sent; onDestroy sends an update
	 * only when it is set.
	 */
	private boolean mMinOrMaxChanged = false;
	/**
	 * Latest seek bar positions, 1-based indexes into the items_seekbar array.
	 */
	private int mUpdatedMin;
	private int mUpdatedMax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(ItemType.ITEM_MYCAR);
		mItem_MyCar.attach(this);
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
		// Detaching first means the result of the range update below is not delivered to this
		// destroyed activity.
		mItem_MyCar.detach(this);
		
		Gson_MyCar mycar = mItem_MyCar.getMyCar();
		// Nothing is sent unless the range was moved; the update carries the car number, owner
		// phone and the new min and max, for example positions 2 and 5.
		if (mMinOrMaxChanged && mycar != null) {
			Utils.Log.d("ActivityMyCarTimeSetting update min:" + mUpdatedMin + " and max:" + mUpdatedMax);
			Gson_MyCar update = new Gson_MyCar();
			update.car_no = mycar.car_no;
			update.owner_phone = mycar.owner_phone;
			update.setRentTimeMinValue(mUpdatedMin);
			update.setRentTimeMaxValue(mUpdatedMax);
			mItem_MyCar.updateMyCar(update);
			mMinOrMaxChanged = false;
		}
	}

	/**
	 * Redraws from the stored car and does nothing when no car is loaded. A selected not-rent
	 * button means the car is not rentable now, and then the range, unavailable-time and
	 * auto-accept rows are hidden.
	 */
	private void updateAccordingToMyCar() {
		Gson_MyCar mycar = mItem_MyCar.getMyCar();
		if (mycar != null) {
			boolean rentable = mycar.isRentable();
			mButtonNotRentTemp.setSelected(!rentable);
			findViewById(R.id.time_min_max).setVisibility(rentable ? View.VISIBLE : View.GONE);
			findViewById(R.id.time_unavailabe).setVisibility(rentable ? View.VISIBLE : View.GONE);
			findViewById(R.id.bar_auto_accept).setVisibility(rentable ? View.VISIBLE : View.GONE);

			// update values for seek bar
			int min = mycar.getRentTimeMinValue();
			int max = mycar.getRentTimeMaxValue();
			String[] strings = getResources().getStringArray(R.array.items_seekbar);
			mSeekBar.setSelectedMinValue(min);
			mSeekBar.setSelectedMaxValue(max);
			// Stored values are 1-based positions, so a min of 1 shows the first array entry; the
			// seek bar listener uses the same minus-one mapping.
			mSummaryTimeMinMax.setText(strings[min - 1] + " - " + strings[max - 1]);

			// update values for bar auto accept
			mSummaryAutoAccept.setText(mycar.isAutoAcceptEnabled()
					? R.string.mycar_auto_accept_open
					: R.string.mycar_auto_accept_closed);
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_time_setting);
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.mycar_time_setting);

		findViewById(R.id.time_unavailabe).setOnClickListener(this);
		findViewById(R.id.bar_auto_accept).setOnClickListener(this);

		// updates for child views
		mButtonNotRentTemp = (TextView) findViewById(R.id.button_not_rent_temp);
		mButtonNotRentTemp.setOnClickListener(this);
		mSummaryTimeMinMax = (TextView) findViewById(R.id.time_min_max_summary);
		mSummaryAutoAccept = (TextView) findViewById(R.id.auto_accept_summary);

		// Setup SeekBar
		final String[] strings = getResources().getStringArray(R.array.items_seekbar);
		ViewGroup bar = (ViewGroup) findViewById(R.id.bar_seekbar);
		// The range runs from 1 to the number of labels, so every position maps to a label by
		// subtracting one.
		mSeekBar = new RangeSeekBar<Integer>(1, strings.length, this); // indexed from 1
		// With notify-while-dragging set, the summary text follows the thumbs during a drag, not
		// only on release.
		mSeekBar.setNotifyWhileDragging(true);
		mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> seekBar, Integer minValue, Integer maxValue) {
				mUpdatedMin = (int) minValue;
				mUpdatedMax = (int) maxValue;

				mMinOrMaxChanged = true;

				String text = strings[mUpdatedMin - 1] + " - " + strings[mUpdatedMax - 1];
				mSummaryTimeMinMax.setText(text);
			}
		});
		bar.addView(mSeekBar);
		mSeekBar.setTextIndicator((TextView) findViewById(R.id.seekbar_indicator), strings);

		// initialize for myCar
		updateAccordingToMyCar();
	}

	/**
	 * The dialog is inflated and built on first use and reused afterwards; its four buttons route
	 * to onClick below along with the screen's own views.
	 */
	private void popupDialogNotRentTemp() {
		if (mDialogNotRentTemp == null) {
			ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_not_rent_temp, null, false);
			layout.findViewById(R.id.not_rent_temp_confirm).setOnClickListener(this);
			layout.findViewById(R.id.not_rent_temp_next7).setOnClickListener(this);
			layout.findViewById(R.id.not_rent_temp_next30).setOnClickListener(this);
			layout.findViewById(R.id.not_rent_temp_cancel).setOnClickListener(this);
			mDialogNotRentTemp = new AlertDialog.Builder(this)
					.setTitle(R.string.mycar_not_rent_temp_title)
					.setView(layout)
					.create();
		}
		mDialogNotRentTemp.show();
	}

	private void popupProgress(String msg) {
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.bar_auto_accept: {
			Intent intent = new Intent();
			intent.setClass(this, ActivityMyCarAutoAccept.class);
			startActivity(intent);
		}	break;
		case R.id.button_not_rent_temp:
			// When the button is selected, renting is paused and a tap turns it back on directly;
			// otherwise the dialog offers to pause now, pause for the next 7 or 30 days, or
			// cancel.
			if (mButtonNotRentTemp.isSelected()) {
				Gson_MyCar update = new Gson_MyCar();
				update.setRentable(true);
				update.car_no = mItem_MyCar.getMyCar().car_no;
				update.owner_phone = mItem_MyCar.getMyCar().owner_phone;
			    mItem_MyCar.updateMyCar(update);
				popupProgress(getString(R.string.msg_saving));
			} else {
				popupDialogNotRentTemp();
			}
			break;
		case R.id.time_unavailabe: {
			Intent intent = new Intent();
			intent.setClass(this, ActivityMyCarUnavailableTime.class);
			startActivity(intent);
		}	break;
		// Pausing now sends rentable false at once; the 7 and 30 day options instead open the
		// unavailable-time screen with that day count.
		case R.id.not_rent_temp_confirm: {
			mDialogNotRentTemp.dismiss();
			Gson_MyCar update = new Gson_MyCar();
			update.setRentable(false);
			update.car_no = mItem_MyCar.getMyCar().car_no;
			update.owner_phone = mItem_MyCar.getMyCar().owner_phone;			
		    mItem_MyCar.updateMyCar(update);
			popupProgress(getString(R.string.msg_saving));
		}	break;
		case R.id.not_rent_temp_next7:
			mDialogNotRentTemp.dismiss();
			ActivityMyCarUnavailableTime.launchMe(this, 7);
			break;
		case R.id.not_rent_temp_next30:
			mDialogNotRentTemp.dismiss();
			ActivityMyCarUnavailableTime.launchMe(this, 30);
			break;
		case R.id.not_rent_temp_cancel:
			mDialogNotRentTemp.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMyCarTimeListOK() {
	}

	@Override
	public void onMyCarTimeListFailed(String reason) {
	}

	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarTimeSetting onMyCarUpdateOK");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		updateAccordingToMyCar();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarTimeSetting onMyCarUpdateFailed");
		Utils.ErrHandler.toastErrMsg(this, reason);
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		updateAccordingToMyCar();
	}	
	

	@Override
	public void onCoverUpdated() {
	}

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {
	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("ActivityMyCarTimeSetting onItemError err:" + err);
		
		if (item instanceof Item_MyCar) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
		}
	}	
}
