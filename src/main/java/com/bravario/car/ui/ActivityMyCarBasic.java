/*
 * Lets the user enter or edit a car's plate number and basic attributes, then submit them through
 * the shared car item. One of two static launchers starts it, and a bundle flag in the intent
 * picks add or update mode; setupViews fills each summary row either with a prompt or from the
 * stored car. Each row's click handler opens a picker that writes only into mGson_Changed and that
 * row's summary text, leaving the stored car alone until submit. Submit validates the input,
 * builds the plate, sends mGson_Changed through updateMyCar, and the observer callbacks dismiss
 * the progress dialog and then report an error or move to the next step.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Acts as its own click, wheel-change and car-item observer, so every row, both wheels and the
 * model callbacks all land in this one instance.
 */
public class ActivityMyCarBasic extends Activity implements View.OnClickListener,
		AppConstants, OnWheelChangedListener, Item_MyCar.Item_MyCarObserver {
	// -- constants
	private String[] CARNO_ABC = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };
	/**
	 * Key of the mode flag inside the "bundle_extra_activity" bundle; setupViews treats only the
	 * ADD value as add mode, and any other string selects update mode.
	 */
	public static final String ACTIVITYMYCARBASIC_LAUNCH_KEY = "mycar_basic_for";
	public static final String ACTIVITYMYCARBASIC_ADD = "mycar_basic_add";
	public static final String ACTIVITYMYCARBASIC_UPDATE = "mycar_basic_update";

	// -- members
	private BravarioApplication mApp;
	private AppModel mModel;
	/**
	 * Shared car item from the model; its mGson_MyCar holds the stored car, which update mode
	 * shows and compares against.
	 */
	private Item_MyCar mItem_MyCar;
	/**
	 * Holds only the user's edits in this session; a null field means that row was not touched,
	 * and this object is what submit sends.
	 */
	private Gson_MyCar mGson_Changed;
	private TextView mTextCarNoHZ;
	private TextView mTextCarNoABC;
	private TextView mTextCarNoNum;
	private TextView mTextSummaryCarModel;
	private TextView mTextSummaryCarGearBox;
	private TextView mTextSummaryCarVolume;
	private TextView mTextSummaryCarRegTime;
	private TextView mTextSummaryCarCarriable;
	private TextView mTextSummaryCarMiles;
	private TextView mTextSummaryCarOptional;
	protected ProgressDialog mDialogProgress;
	private AlertDialog mDialogCarNo;
	private WheelView mWheelHZ;
	private WheelView mWheelABC;
	/**
	 * Last wheel positions reported through onChanged; the dialog's OK button reads them as
	 * indexes into the province array and CARNO_ABC.
	 */
	private int mWheelHZValue;
	private int mWheelABCValue;
	/**
	 * Defaults to add mode, so an intent without the bundle opens the empty add form.
	 */
	private boolean mIsLaunchedForAdd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();	
		mItem_MyCar = (Item_MyCar) mModel
				.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		// Registers for the item's callbacks; the matching detach is in onDestroy, and the two
		// must stay paired so the item never calls a finished activity.
		mItem_MyCar.attach(this);
		mGson_Changed = new Gson_MyCar();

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

		// Unregisters first so no late update callback reaches this instance, then dismisses any
		// visible progress dialog so its window is not leaked by the destroyed activity.
		mItem_MyCar.detach(this);
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_basic);

		Bundle bundle = this.getIntent().getBundleExtra("bundle_extra_activity");
		// With no bundle, mIsLaunchedForAdd keeps its true default.
		if (bundle != null) {
			mIsLaunchedForAdd = bundle.getString(ACTIVITYMYCARBASIC_LAUNCH_KEY)
					.equals(ACTIVITYMYCARBASIC_ADD);
		}

		final TextView titleText = (TextView) this.findViewById(R.id.title_text);
		titleText.setText(mIsLaunchedForAdd ? R.string.mycar_basic_title_add
				: R.string.mycar_basic_title_update);

		final View backView = this.findViewById(R.id.title_back);
		backView.setOnClickListener(this);

		final TextView submitView = (TextView) this
				.findViewById(R.id.view_submit);
		submitView.setOnClickListener(this);
		submitView
				.setText(mIsLaunchedForAdd ? R.string.btn_submit : R.string.btn_update);

		// The plate bar has three parts: a province text and a letter text, both set together by
		// one wheel dialog, and a number text with its own listener.
		final ViewGroup barMyCarNo = (ViewGroup) this.findViewById(R.id.bar_mycar_no);
		mTextCarNoHZ = (TextView) barMyCarNo.findViewById(R.id.mycar_no_hz);
		mTextCarNoABC = (TextView) barMyCarNo.findViewById(R.id.mycar_no_abc);
		mTextCarNoNum = (TextView) barMyCarNo.findViewById(R.id.mycar_no_number);
		mTextCarNoNum.setOnClickListener(this);

		final View barCarNoHZABC = barMyCarNo
				.findViewById(R.id.bar_carno_hzabc);
		barCarNoHZABC.setOnClickListener(this);

		final ViewGroup barMyCarModel = (ViewGroup) this
				.findViewById(R.id.bar_mycar_model);
		barMyCarModel.setOnClickListener(this);
		mTextSummaryCarModel = (TextView) barMyCarModel
				.findViewById(R.id.mycar_basic_model_summary);

		final ViewGroup barMyCarGearBox = (ViewGroup) this
				.findViewById(R.id.bar_mycar_gearbox);
		barMyCarGearBox.setOnClickListener(this);
		mTextSummaryCarGearBox = (TextView) barMyCarGearBox
				.findViewById(R.id.mycar_basic_gearbox_summary);

		final ViewGroup barMyCarVolume = (ViewGroup) this
				.findViewById(R.id.bar_mycar_volume);
		barMyCarVolume.setOnClickListener(this);
		mTextSummaryCarVolume = (TextView) barMyCarVolume
				.findViewById(R.id.mycar_basic_volume_summary);

		final ViewGroup barMyCarRegTime = (ViewGroup) this
				.findViewById(R.id.bar_mycar_regtime);
		barMyCarRegTime.setOnClickListener(this);
		mTextSummaryCarRegTime = (TextView) barMyCarRegTime
				.findViewById(R.id.mycar_basic_regtime_summary);

		final ViewGroup barMyCarCarriable = (ViewGroup) this
				.findViewById(R.id.bar_mycar_carriable);
		barMyCarCarriable.setOnClickListener(this);
		mTextSummaryCarCarriable = (TextView) barMyCarCarriable
				.findViewById(R.id.mycar_basic_carriable_summary);

		final ViewGroup barMyCarMiles = (ViewGroup) this
				.findViewById(R.id.bar_mycar_miles);
		barMyCarMiles.setOnClickListener(this);
		mTextSummaryCarMiles = (TextView) barMyCarMiles
				.findViewById(R.id.mycar_basic_miles_summary);

		final ViewGroup barMyCarOptional = (ViewGroup) this
				.findViewById(R.id.bar_mycar_optional);
		barMyCarOptional.setOnClickListener(this);
		mTextSummaryCarOptional = (TextView) barMyCarOptional
				.findViewById(R.id.mycar_basic_optional_summary);

		// A new car starts with the first province string, the letter "A", and a "please select"
		// prompt on every attribute row.
		if (mIsLaunchedForAdd) {
			mTextCarNoHZ.setText(R.string.carno_prov_1);
			mTextCarNoABC.setText(CARNO_ABC[0]);
			mTextSummaryCarModel.setText(R.string.summary_please_select);
			mTextSummaryCarGearBox.setText(R.string.summary_please_select);
			mTextSummaryCarVolume.setText(R.string.summary_please_select);
			mTextSummaryCarRegTime.setText(R.string.summary_please_select);
			mTextSummaryCarCarriable.setText(R.string.summary_please_select);
			mTextSummaryCarMiles.setText(R.string.summary_please_select);
			mTextSummaryCarOptional.setText(R.string.summary_please_select);
		} else {
			// Each row is filled only when the stored field is non-null; any other row keeps the
			// text from the layout.
			Gson_MyCar mycar = mItem_MyCar.mGson_MyCar;
			if (mycar != null) {
				if (mycar.car_no != null) {
					// formatCarNo splits the stored plate into the province, letter and number
					// parts used at indexes 0, 1 and 2.
					String[] carnos = Gson_MyCar
							.formatCarNo(mItem_MyCar.mGson_MyCar.car_no);
					mTextCarNoHZ.setText(carnos[0]);
					mTextCarNoABC.setText(carnos[1]);
					mTextCarNoNum.setText(carnos[2]);
				}
				if (mycar.model != null && mycar.brand != null) {
					mTextSummaryCarModel.setText(new StringBuilder(String.valueOf(mycar.brand))
							.append(" ").append(mycar.model).toString());
				}
				if (mycar.gear_box != null) {
					mTextSummaryCarGearBox.setText(mycar
							.getGearBoxString(this));
				}
				if (mycar.volume != null) {
					mTextSummaryCarVolume.setText(mycar
							.getVolumeString(this));
				}
				if (mycar.reg_time != null) {
					mTextSummaryCarRegTime.setText(String.format(
							getString(R.string.mycar_price_year),
							mycar.reg_time));
				}
				if (mycar.carriable != null) {
					mTextSummaryCarCarriable.setText(mycar
							.getCarriableString(this));
				}
				if (mycar.mileage != null) {
					mTextSummaryCarMiles
							.setText(mycar.getMilesString(this));
				}
				if (mycar.config != null) {
					mTextSummaryCarOptional.setText(mycar
							.getOptionalString(this));
				}
			}
		}
	}

	/**
	 * Creates one spinner dialog lazily and reuses it for later messages; it cannot be cancelled,
	 * so it stays up until an update or error callback dismisses it.
	 */
	protected void popupProgress(String msg) {
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Only the two plate wheels register this listener, so any wheel other than mWheelHZ is
		// taken to be the letter wheel.
		if (wheel == mWheelHZ) {
			mWheelHZValue = newValue;
		} else {
			mWheelABCValue = newValue;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.Log.d("ActivityMyCarBasic onActivityResult resultCode:" + resultCode);
		// Request code 100 matches the one passed to ActivityCarBrand in the model row; resultCode
		// is not checked, so any returned data is applied to both the row text and mGson_Changed.
		if (requestCode == 100 && data != null) {
			String brand = data.getExtras().getString("brand");
			String model = data.getExtras().getString("model");
			mTextSummaryCarModel.setText(new StringBuilder(String.valueOf(brand)).append(" ")
					.append(model).toString());
			mGson_Changed.brand = brand;
			mGson_Changed.model = model;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_submit: {
			// Only the number part is length-checked; a typed "1234" has 4 characters and is
			// rejected before anything else runs.
			final String carnumber = mTextCarNoNum.getText().toString();
			if (carnumber.length() < 5) {
				Toast.makeText(this, R.string.mycar_pls_correct_carno,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Add mode needs a model, gearbox, registration year and carriable value; volume,
			// mileage and optional config may stay unset.
			if (mIsLaunchedForAdd) {
				// This check passes if either brand or model has been set.
				if (mGson_Changed.brand == null && mGson_Changed.model == null) {
					Toast.makeText(this, R.string.mycar_pls_select_model,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mGson_Changed.gear_box == null) {
					Toast.makeText(this, R.string.mycar_pls_select_gearbox,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mGson_Changed.reg_time == null) {
					Toast.makeText(this, R.string.mycar_pls_select_regtime,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mGson_Changed.carriable == null) {
					Toast.makeText(this, R.string.mycar_pls_select_carriable,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A newly added car is sent with verify_status "IDLE".
				mGson_Changed.verify_status = "IDLE";
			} else {
				// Update mode compares the full plate built from the three text views with the
				// stored plate string.
				final String carno = new StringBuilder(mTextCarNoHZ.getText()
						.toString()).append(mTextCarNoABC.getText().toString())
						.append(carnumber).toString();

				// unset fields in mGson_Changed count as unchanged
				final boolean hasChanged = !(carno
						.equals(mItem_MyCar.mGson_MyCar.car_no)
						&& (mGson_Changed.brand == null || mGson_Changed.brand
								.equals(mItem_MyCar.mGson_MyCar.brand))
						&& (mGson_Changed.model == null || mGson_Changed.model
								.equals(mItem_MyCar.mGson_MyCar.model))
						&& (mGson_Changed.gear_box == null || mGson_Changed.gear_box
								.equals(mItem_MyCar.mGson_MyCar.gear_box))
						&& (mGson_Changed.volume == null || mGson_Changed.volume
								.equals(mItem_MyCar.mGson_MyCar.volume))
						&& (mGson_Changed.reg_time == null || mGson_Changed.reg_time
								.equals(mItem_MyCar.mGson_MyCar.reg_time))
						&& (mGson_Changed.carriable == null || mGson_Changed.carriable
								.equals(mItem_MyCar.mGson_MyCar.carriable))
						&& (mGson_Changed.mileage == null || mGson_Changed.mileage
								.equals(mItem_MyCar.mGson_MyCar.mileage)) && (mGson_Changed.config == null || mGson_Changed.config
							.equals(mItem_MyCar.mGson_MyCar.config)));
				// When nothing differs from the stored car, the user gets a toast and no request
				// is sent.
				if (!hasChanged) {
					Toast.makeText(this,
							R.string.msg_mycar_basic_not_changed,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// car_no is written in both modes, so every submit carries the complete plate even if
			// it did not change.
			mGson_Changed.car_no = new StringBuilder(mTextCarNoHZ.getText()
					.toString()).append(mTextCarNoABC.getText().toString())
					.append(carnumber).toString();

			final Item_User user = (Item_User) mModel
					.getOrNewItem(IItem.ItemType.ITEM_USER);
			// The owner phone comes from the user item, which getOrNewItem creates if it does not
			// exist yet.
			mGson_Changed.owner_phone = user.getUserPhone();

			Utils.Log.d("ActivityMyCarBasic onClick submit, carno:"
					+ mGson_Changed.car_no);
			// The progress dialog is shown before the request; onMyCarUpdateOK,
			// onMyCarUpdateFailed and onItemError all dismiss it.
			popupProgress(getString(R.string.msg_submitting_info));
			mItem_MyCar.updateMyCar(mGson_Changed);
			break;
		}
		case R.id.title_back:
			finish();
			break;
		case R.id.bar_carno_hzabc: {
			final String[] items = getResources().getStringArray(
					R.array.items_carno_province);

			// If the current text is not found in its list, the wheel falls back to index 0.
			int indexHZ = 0;
			int indexABC = 0;

			// The first opening positions the wheels without animation; later openings reuse the
			// dialog and animate to the current values.
			final boolean animated = mDialogCarNo != null;
			final String hz = mTextCarNoHZ.getText().toString();
			for (int i = 0; i < items.length; i++) {
				if (hz.equals(items[i])) {
					indexHZ = i;
					break;
				}
			}

			final String abc = mTextCarNoABC.getText().toString();
			for (int i = 0; i < CARNO_ABC.length; i++) {
				if (abc.equals(CARNO_ABC[i])) {
					indexABC = i;
					break;
				}
			}

			// The wheel layout, adapters, listeners and dialog are built only once and then kept
			// in fields for reuse.
			if (mDialogCarNo == null) {
				LayoutInflater inflater = this.getLayoutInflater();
				View layout = inflater.inflate(R.layout.carno_loc_wheels,
						(ViewGroup) findViewById(R.id.carno_loc_picker));
				
				mWheelHZ = (WheelView) layout.findViewById(R.id.wheel_hz);
				mWheelHZ.setVisibleItems(8);
				mWheelHZ.addChangingListener(this);
				mWheelHZ.setViewAdapter(new ArrayWheelAdapter<String>(this,
						items));

				mWheelABC = (WheelView) layout.findViewById(R.id.wheel_abc);
				mWheelABC.setVisibleItems(8);
				mWheelABC.addChangingListener(this);
				mWheelABC.setViewAdapter(new ArrayWheelAdapter<String>(this,
						CARNO_ABC));

				mDialogCarNo = new AlertDialog.Builder(this)
						.setTitle(R.string.carno_prov_select)
						.setView(layout)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// OK copies the wheel indexes stored by onChanged into the
										// two text views; Cancel leaves the plate text unchanged.
										mTextCarNoHZ
												.setText(items[mWheelHZValue]);
										mTextCarNoABC
												.setText(CARNO_ABC[mWheelABCValue]);
									}

								}).setNegativeButton(R.string.button_cancel, null)
						.create();
			}
			mDialogCarNo.show();
			// The wheels are positioned after show so they always match the current plate text,
			// including edits made since the last opening.
			mWheelHZ.setCurrentItem(indexHZ, animated);
			mWheelABC.setCurrentItem(indexABC, animated);
			break;
		}
		case R.id.bar_mycar_model: {
			String brand = null;
			String model = null;
			// The brand picker is seeded from pending edits first, then from the stored car, and
			// otherwise gets nulls.
			if (mGson_Changed.brand != null) {
				brand = mGson_Changed.brand;
				model = mGson_Changed.model;
			} else if (mItem_MyCar.mGson_MyCar != null) {
				brand = mItem_MyCar.mGson_MyCar.brand;
				model = mItem_MyCar.mGson_MyCar.model;
			}
			ActivityCarBrand.launchMeForResult(this, brand, model, 100);
			break;
		}
		case R.id.bar_mycar_gearbox: {
			// The source only decides which entry starts checked: the pending edit if there is
			// one, otherwise nothing in add mode and the stored car in update mode.
			Gson_MyCar gson = mGson_Changed.gear_box != null ? mGson_Changed
					: mIsLaunchedForAdd ? mGson_Changed : mItem_MyCar.mGson_MyCar;
			final String[] items = getResources().getStringArray(
					R.array.items_car_gearbox);
			// Levels are 1-based and list positions 0-based, so level 2 checks item 1; a level of
			// 0 gives -1, which leaves no item checked.
			final int active = gson.getGearBoxLevel() - 1;
			new AlertDialog.Builder(this)
					.setTitle(R.string.car_gearbox)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// which + 1 turns the 0-based position back into a level; only
									// mGson_Changed and the summary change.
									mGson_Changed.setGearBoxByLevel(which + 1);
									Utils.Log.d("ActivityMyCarBasic onClick gearbox:"
											+ mGson_Changed.gear_box);

									mTextSummaryCarGearBox.setText(items[which]);
								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
		case R.id.bar_mycar_volume: {
			// Same source choice and 1-based level mapping as the gearbox row.
			Gson_MyCar gson = mGson_Changed.volume != null ? mGson_Changed
					: mIsLaunchedForAdd ? mGson_Changed : mItem_MyCar.mGson_MyCar;
			final String[] items = getResources().getStringArray(
					R.array.items_car_volume);
			final int active = gson.getVolumeLevel() - 1;
			new AlertDialog.Builder(this)
					.setTitle(R.string.car_volume)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mGson_Changed.setVolumeByLevel(which + 1);
									Utils.Log.d("ActivityMyCarBasic onClick volume:"
											+ mGson_Changed.volume);

									mTextSummaryCarVolume.setText(items[which]);
								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();

			break;
		}
		case R.id.bar_mycar_regtime: {
			Gson_MyCar gson = mGson_Changed.reg_time != null ? mGson_Changed
					: mIsLaunchedForAdd ? mGson_Changed : mItem_MyCar.mGson_MyCar;
			final Calendar c = Calendar.getInstance();
			Utils.Log.d("AtivityMyCarBasic onClick regtime, current year:"
					+ c.get(Calendar.YEAR));
			int curyear = c.get(Calendar.YEAR);
			// With no registration year yet, the current year is pre-checked.
			int regyear = gson.reg_time == null ? curyear : Integer
					.parseInt(gson.reg_time);
			int active = 0;
			final int[] years = new int[8];
			final String[] items = new String[8];
			// Builds 8 choices counting back from the current year; for current year Y the list is
			// Y down to Y-7, and a stored year outside that range leaves item 0 checked.
			for (int i = 0; i < items.length; i++) {
				years[i] = curyear - i;
				if (regyear == years[i]) {
					active = i;
				}
				items[i] = String.valueOf(years[i]);
			}

			new AlertDialog.Builder(this)
					.setTitle(R.string.car_regtime)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The year is kept as the chosen item string, the same form
									// that parseInt reads above.
									mGson_Changed.reg_time = items[which];
									Utils.Log.d("ActivityMyCarBasic onClick regtime:"
											+ mGson_Changed.reg_time);
									mTextSummaryCarRegTime.setText(String
											.format(getString(R.string.mycar_price_year),
													items[which]));
								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
		case R.id.bar_mycar_carriable: {
			// Same source choice and 1-based level mapping as the gearbox row.
			Gson_MyCar gson = mGson_Changed.carriable != null ? mGson_Changed
					: mIsLaunchedForAdd ? mGson_Changed : mItem_MyCar.mGson_MyCar;
			final String[] items = getResources().getStringArray(
					R.array.items_car_carriable);
			final int active = gson.getCarriableLevel() - 1;
			new AlertDialog.Builder(this)
					.setTitle(R.string.car_carriable)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mGson_Changed
											.setCarriableByLevel(which + 1);
									Utils.Log.d("ActivityMyCarBasic onClick carriable:"
											+ mGson_Changed.carriable);
									mTextSummaryCarCarriable
											.setText(items[which]);
								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
		case R.id.bar_mycar_miles: {
			// Same source choice and 1-based level mapping as the gearbox row.
			final Gson_MyCar gson = mGson_Changed.mileage != null ? mGson_Changed
					: mIsLaunchedForAdd ? mGson_Changed : mItem_MyCar.mGson_MyCar;
			final String[] items = getResources().getStringArray(
					R.array.items_car_miles);
			final int active = gson.getMilesLevel() - 1;
			new AlertDialog.Builder(this)
					.setTitle(R.string.car_miles)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mGson_Changed.setMilesByLevel(which + 1);
									Utils.Log.d("ActivityMyCarBasic onClick miles:"
											+ mGson_Changed.mileage);
									mTextSummaryCarMiles.setText(items[which]);
								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
		case R.id.bar_mycar_optional: {
			final Gson_MyCar gson = mGson_Changed.config != null ? mGson_Changed
					: mIsLaunchedForAdd ? mGson_Changed : mItem_MyCar.mGson_MyCar;
			final String[] items = getResources().getStringArray(
					R.array.items_car_config);

			// Option i in the list is level i + 1; the checkboxes start from the chosen source's
			// flags.
			final boolean[] selected = new boolean[items.length];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = gson.hasOptionalByLevel(i + 1);
			}

			new AlertDialog.Builder(this)
					.setTitle(R.string.car_config)
					.setMultiChoiceItems(items, selected,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which, boolean isChecked) {
									// Toggles change only this local array; mGson_Changed is
									// updated only when OK is pressed, so Cancel discards the
									// toggles.
									selected[which] = isChecked;
								}
							})
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									String summary = "";
									Utils.Log.d("ActivityMyCarBasic onClick before while config:"
											+ mGson_Changed.config);
									// Every level is set or cleared, so the config matches the
									// checkboxes exactly; with items 1 and 3 of "a,b,c" checked,
									// the summary becomes "a;c;", and with none checked the prompt
									// comes back.
									for (int i = 0; i < selected.length; i++) {
										if (selected[i]) {
											mGson_Changed
													.setOptionalByLevel(i + 1);
											summary += items[i] + ";";
										} else {
											mGson_Changed
													.clearOptionalByLevel(i + 1);
										}
										if (summary.length() == 0) {
											mTextSummaryCarOptional
													.setText(R.string.summary_please_select);
										} else {
											mTextSummaryCarOptional
													.setText(summary);
										}
										Utils.Log.d("ActivityMyCarBasic onClick config:"
												+ mGson_Changed.config);
									}
								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Runs after a successful submit and always closes this screen.
	 */
	private void moveToNextStep(){
		final Item_User user = (Item_User) mModel
				.getOrNewItem(IItem.ItemType.ITEM_USER);
		final Gson_MyCar mycar = mItem_MyCar.getMyCar();
		// A blank user id, driving license or insurance first opens ActivityAuthOwner; with all
		// three present, the activity just finishes.
		if (user.getUser().id == null || user.getUser().id.trim().length() == 0
				|| mycar.driving_license == null
				|| mycar.driving_license.trim().length() == 0
				|| mycar.insurance == null
				|| mycar.insurance.trim().length() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, ActivityAuthOwner.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarBasic onMyCarUpdateOK...");
		// The dialog may not exist if this instance was recreated while a submit was pending.
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT)
				.show();
		moveToNextStep();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarBasic onMyCarUpdateFailed...");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	/**
	 * The badge, cover and time-list callbacks belong to the observer interface; this screen takes
	 * no action on them apart from logging the cover update.
	 */
	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {

	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {

	}

	@Override
	public void onCoverUpdated() {
		Utils.Log.d("ActivityMyCarBasic onCoverUpdated...");
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("ActivityMyCarBasic onItemError err:" + err);
		if (item instanceof Item_MyCar) {
			Utils.ErrHandler.popupErrMsg(this, err);
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
		}
	}

	@Override
	public void onMyCarTimeListOK() {
		
	}

	@Override
	public void onMyCarTimeListFailed(String reason) {
		
	}
	

	// -- launchers
	
	public static void launchMyCarBasicAdd(Context context) {
		// Puts the ADD flag into the "bundle_extra_activity" bundle that setupViews reads.
		Intent intent = new Intent();
		intent.setClass(context, ActivityMyCarBasic.class);
		Bundle bundle = new Bundle();
		bundle.putString(ACTIVITYMYCARBASIC_LAUNCH_KEY, ACTIVITYMYCARBASIC_ADD);
		intent.putExtra("bundle_extra_activity", bundle);
		context.startActivity(intent);
	}

	/**
	 * Same intent as the add launcher but with the UPDATE flag, so the form is filled from the
	 * stored car.
	 */
	public static void launchMyCarBasicUpdate(Context context){
		Intent intent = new Intent();
		intent.setClass(context, ActivityMyCarBasic.class);
		Bundle bundle = new Bundle();
		bundle.putString(ACTIVITYMYCARBASIC_LAUNCH_KEY,
				ACTIVITYMYCARBASIC_UPDATE);
		intent.putExtra("bundle_extra_activity", bundle);
		context.startActivity(intent);
	}

}
