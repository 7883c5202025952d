/*
 * Lets a user enter or edit a car's basic details and send them to the server. The two launch
 * helpers put an add or update flag into a bundle. controller reads that flag to choose titles and
 * whether the plate can be edited, and to fill the option rows from the car held by MyCarAction.
 * Each row click opens a picker or the brand screen, and every choice is written into
 * mMyCarChanged and copied into mlist for display. Submitting checks the plate and fields, then
 * calls updateMyCar with a fixed operation tag, which onSuccess and onFailure match to finish the
 * screen or show the error.
 */
package com.bravario.car.ui.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.adapter.MBaseAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MoreConditionsBean;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivityCarBrand;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CarNumberDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to its own clicks, the prefix dialog's choice and the action's results; the action
 * listener is attached in controller and detached in onDestroy.
 */
public class ActivitySubmitCarInfo extends BaseActivity implements CarNumberDialog.OnCarNumberSelectedListener,AppConstants,
		ActionListener,View.OnClickListener {

	/**
	 * Bundle key whose value, ADD or UPDATE, selects the mode; both launch helpers store it inside
	 * the bundle_extra_activity extra.
	 */
	public static final String ACTIVITYMYCARBASIC_LAUNCH_KEY = "mycar_basic_for";

	/**
	 * The activity is launched for user to add car basic info
	 */
	public static final String ACTIVITYMYCARBASIC_ADD = "mycar_basic_add";
	/**
	 * The activity is launched for user to update car basic info
	 */
	public static final String ACTIVITYMYCARBASIC_UPDATE = "mycar_basic_update";

	/**
	 * A set of tiles displayed on the more conditions page
	 */
	private List<String> titleList;

	/**
	 * A set of chosen items on the more conditions page
	 */
	private List<MoreConditionsBean> mlist = new ArrayList<MoreConditionsBean>();

	private RelativeLayout lytBack;
	private ScrollView scrollview;

	private ListView lv_car_info;
	private AdapterCarInfo adapterCarInfo;

	/**
	 * Plate prefix shown before the typed part; it is clickable only in add mode, where a click
	 * opens mCarNumberDialog.
	 */
	private TextView tv_car_num_front;
	/**
	 * Typed part of the plate; it is disabled in update mode, so an existing car keeps its number.
	 */
	private EditText et_car_num;

	private TextView tv_submit;

	private TextView txtTitle;
	/**
	 * Position of the car model item waiting for the brand selection result
	 */
	private int tempPosition;

	/**
	 * Interface for obtaining car info from server
	 */
	private MyCarAction mMyCarAction;
	/**
	 * Interface for obtaining car list information from server
	 */
	private MyCarListAction mMyCarListAction;

	/**
	 * Dialog for choosing the car registration prefix
	 */
	private CarNumberDialog mCarNumberDialog;

	/**
	 * Car information modified by user
	 */
	private MyCarBean mMyCarChanged;

	/**
	 * Denotes the activity is launched for adding new car or updating car
	 */
	private boolean mIsLaunchedForAdd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_submit_car_info);
		// initView must run before controller, which uses every view it looks up.
		initView();
		controller();
	}

	/**
	 * Looks up the views and wires the back and submit clicks; the prefix click is wired later in
	 * controller, and only for add mode.
	 */
	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.mycar_basic_title_add);
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		lv_car_info = (ListView) findViewById(R.id.lv_car_info);
		tv_car_num_front = (TextView) findViewById(R.id.tv_car_num_front);
		et_car_num = (EditText) findViewById(R.id.et_car_num);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
	}

	/**
	 * Sets up the mode, actions, prefix dialog and option rows; without the bundle the activity
	 * stays in add mode.
	 */
	private void controller() {
		// Read the parameter from bundle and set the activity state
		Bundle bundle = getIntent().getBundleExtra(
				"bundle_extra_activity");
		if (null != bundle) {
			mIsLaunchedForAdd = (bundle.getString(ACTIVITYMYCARBASIC_LAUNCH_KEY)
					.equals(ACTIVITYMYCARBASIC_ADD));
		}
		txtTitle.setText(mIsLaunchedForAdd ? R.string.mycar_basic_title_add
				: R.string.mycar_basic_title_update);
		tv_submit.setText(mIsLaunchedForAdd ? R.string.btn_submit
				: R.string.btn_update);

		mMyCarAction = (MyCarAction) mAppModel
				.getAction(AppModel.ActionType.MyCarAction);
		// Attaching here makes this activity receive onSuccess and onFailure for updateMyCar; the
		// matching detach is in onDestroy.
		mMyCarAction.attach(this);
		// The list action is not attached; it is only handed a newly added car after a successful
		// submit.
		mMyCarListAction = (MyCarListAction) mAppModel
				.getAction(AppModel.ActionType.MyCarListAction);
		// Starts empty: each field stays null until the user picks it, which is how submit tells
		// chosen fields from untouched ones.
		mMyCarChanged = new MyCarBean();
		
		adapterCarInfo = new AdapterCarInfo(ActivitySubmitCarInfo.this);
		lv_car_info.setAdapter(adapterCarInfo);

		mCarNumberDialog = new CarNumberDialog(
				ActivitySubmitCarInfo.this,
				getString(R.string.carno_prov_select),
				this);
		
		String[] arr_more_con = getResources().getStringArray(
				R.array.arr_submit_car_info);
		// Row titles come from this array, and their order fixes the indices used below and the
		// positions passed back on clicks.
		titleList = Arrays.asList(arr_more_con);

		tv_car_num_front.setText(getString(R.string.carno_prov_3) + "B");

		// Each title becomes a row whose content shows the please-choose text until a value is
		// set.
		for (String str : titleList) {
			MoreConditionsBean mbean = new MoreConditionsBean();
			mbean.title = str;
			mbean.content = getString(R.string.str_please_choose);
			mlist.add(mbean);
		}

		if (mIsLaunchedForAdd) {
			tv_car_num_front.setOnClickListener(this);
			et_car_num.setEnabled(true);
			adapterCarInfo.addItems(mlist);
			// Clears the held car for add mode; onSubmitInfoItemClick falls back to getMyCar() for
			// the brand screen's prefill when no brand is chosen yet.
			mMyCarAction.setMyCar(null);
		} else {
			tv_car_num_front.setTextColor(getResources()
					.getColor(R.color.tv_bg));
			et_car_num.setEnabled(false);
			// Update mode shows the stored car: each non-null field replaces the placeholder text
			// of its row.
			MyCarBean mycar = mMyCarAction.getMyCar();
			if(mycar != null){
				if (mycar.car_no != null) {
					// The first two parts from formatCarNo are joined into the prefix, and the
					// third part goes into the disabled field.
					String[] carnos = MyCarBean.formatCarNo(mMyCarAction
							.getMyCar().car_no);
					tv_car_num_front.setText(carnos[0] + carnos[1]);
					et_car_num.setText(carnos[2]);
				}
				if (mycar.model != null && mycar.brand != null) {
					// Indices 0 to 6 stand for model, gearbox, volume, registration year,
					// carriable, mileage and config, so arr_submit_car_info must list its titles
					// in that order.
					mlist.get(0).content = mycar.brand + " " + mycar.model;
				}
				if (mycar.gear_box != null) {
					mlist.get(1).content = mycar.getGearBoxString(ActivitySubmitCarInfo.this);
				}
				if (mycar.volume != null) {
					mlist.get(2).content = mycar.getVolumeString(ActivitySubmitCarInfo.this);
				}
				if (mycar.reg_time != null) {
					mlist.get(3).content = String.format(
							getString(R.string.mycar_price_year),
							mycar.reg_time);
				}
				if (mycar.carriable != null) {
					mlist.get(4).content = mycar.getCarriableString(ActivitySubmitCarInfo.this);
				}
				if (mycar.mileage != null) {
					mlist.get(5).content = mycar.getMilesString(ActivitySubmitCarInfo.this);
				}
				if (mycar.config != null) {
					mlist.get(6).content = mycar.getOptionalString(ActivitySubmitCarInfo.this);
				}
			}
			adapterCarInfo.addItems(mlist);
		}

		// Runs after addItems so it works on the full set of rows.
		Utils.setListViewHeightBasedOnChildren(lv_car_info);
		// Returns to the top after the list has been filled.
		scrollview.smoothScrollTo(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the attach in controller so the action stops calling back into a destroyed
		// activity.
		mMyCarAction.detach(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// Check if car number is a valid one
			String carnumber = et_car_num.getText().toString();
			// Accepts exactly five ASCII letters or digits: "a1b2c" passes and is uppercased
			// later, while "A1B2" or "A1-B2" gets the correct-plate toast.
			Pattern pattern = Pattern.compile("^[A-Za-z0-9]{5}$");
			Matcher matcher = pattern.matcher(carnumber);
			if(!matcher.matches()){
				Toast.makeText(this, R.string.mycar_pls_correct_carno, Toast.LENGTH_SHORT).show();
				break;
			}
			if (mIsLaunchedForAdd) {
				// Check if all item is selected for adding car
				if (mMyCarChanged.brand == null || mMyCarChanged.model == null) {
					Toast.makeText(this, R.string.mycar_pls_select_model,
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (mMyCarChanged.gear_box == null) {
					Toast.makeText(this, R.string.mycar_pls_select_gearbox,
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (mMyCarChanged.volume == null) {
					Toast.makeText(this, R.string.mycar_pls_select_volume,
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (mMyCarChanged.reg_time == null) {
					Toast.makeText(this, R.string.mycar_pls_select_regtime,
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (mMyCarChanged.carriable == null) {
					Toast.makeText(this, R.string.mycar_pls_select_carriable,
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (mMyCarChanged.mileage == null) {
					Toast.makeText(this, R.string.mycar_pls_select_mileage,
							Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Config is not required; a new car is sent with verify status IDLE.
				mMyCarChanged.verify_status = "IDLE";
			} else {
				String s = tv_car_num_front.getText().toString() + carnumber;
				
				// Update goes ahead only if at least one field was picked and differs from the
				// stored car; picking only the gearbox the car already has still gives the
				// not-changed toast.
				if(!((mMyCarChanged.brand != null && !mMyCarChanged.brand.equals(mMyCarAction.getMyCar().brand))
				|| (mMyCarChanged.model != null && !mMyCarChanged.model.equals(mMyCarAction.getMyCar().model)) 
				|| (mMyCarChanged.gear_box != null && !mMyCarChanged.gear_box.equals(mMyCarAction.getMyCar().gear_box)) 
				|| (mMyCarChanged.volume != null && !mMyCarChanged.volume.equals(mMyCarAction.getMyCar().volume)) 
				|| (mMyCarChanged.reg_time != null && !mMyCarChanged.reg_time.equals(mMyCarAction.getMyCar().reg_time))
				|| (mMyCarChanged.carriable != null && !mMyCarChanged.carriable.equals(mMyCarAction.getMyCar().carriable))
				|| (mMyCarChanged.mileage != null && !mMyCarChanged.mileage.equals(mMyCarAction.getMyCar().mileage))
				|| (mMyCarChanged.config != null && !mMyCarChanged.config.equals(mMyCarAction.getMyCar().config)))){
					Toast.makeText(this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// The plate is the prefix text plus the typed part, uppercased, so a prefix X and
			// "ab123" give "XAB123".
			mMyCarChanged.car_no = tv_car_num_front.getText().toString()
					+ carnumber;
			mMyCarChanged.car_no=mMyCarChanged.car_no.toUpperCase();
			UserAction userAction = (UserAction) mAppModel
					.getAction(AppModel.ActionType.UserAction);
			// The owner phone comes from the logged-in user held by UserAction.
			mMyCarChanged.owner_phone = userAction.getUser().getPhone();
			LogUtil.d(
					"ActivitySubmitCarInfo",
					"submit carinfo carno:" + mMyCarChanged.car_no);
			// The progress shown here is dismissed in onSuccess or onFailure, which both match the
			// operation tag passed on the next call.
			showProgress();
			mMyCarAction.updateMyCar(mMyCarChanged, userAction.getUser(),
					"MyCarAction_updateMyCar");
			break;
		case R.id.tv_car_num_front:
			// Passes the current prefix text to the dialog; the chosen prefix comes back through
			// onCarNumberSelected.
			mCarNumberDialog.show(tv_car_num_front.getText().toString());
			break;
		case R.id.lyt_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches a row click by comparing the row title with each item's string resource, so the
	 * array titles must equal those strings exactly; position is the row index that gets updated
	 * after a choice.
	 */
	public void onSubmitInfoItemClick(String itemName, int position) {
		// car model clicked
		if (getString(R.string.car_model).equals(itemName)) {
			// Saved because the brand screen answers later in onActivityResult, which needs to
			// know which row to update.
			tempPosition = position;
			String brand = null, model = null;
			// A pending brand choice is offered first, and otherwise the stored car's brand and
			// model, so the brand screen opens on the current value.
			if (mMyCarChanged.brand != null) {
				brand = mMyCarChanged.brand;
				model = mMyCarChanged.model;
			} else {
				if (mMyCarAction.getMyCar() != null) {
					brand = mMyCarAction.getMyCar().brand;
					model = mMyCarAction.getMyCar().model;
				}
			}
			// Request code 100 must match the check in onActivityResult.
			ActivityCarBrand.launchMeForResult(this, brand, model, 100);

		}
		// car gearbox
		if (getString(R.string.car_gearbox).equals(itemName)) {
			// The checked item comes from the pending choice if there is one, from mMyCarChanged
			// in add mode even when it is empty, and otherwise from the stored car; the same rule
			// repeats for each picker below.
			MyCarBean carInfo = null;
			if (mMyCarChanged.gear_box != null) {
				carInfo = mMyCarChanged;
			} else if (mIsLaunchedForAdd) {
				carInfo = mMyCarChanged;
			} else {
				carInfo = mMyCarAction.getMyCar();
			}
			final String[] items = getResources().getStringArray(
					R.array.items_car_gearbox);
			// Levels are 1-based and dialog indices are 0-based: level 2 checks the second item,
			// and picking index 1 stores level 2. A level of 0 would give -1, which the dialog
			// shows with nothing checked.
			final int active = carInfo.getGearBoxLevel() - 1;
			new AlertDialog.Builder(ActivitySubmitCarInfo.this)
					.setTitle(R.string.car_gearbox)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mMyCarChanged.setGearBoxByLevel(which + 1);
									Utils.Log.d(
											"ActivityMyCarBasic onClick gearbox:"
													+ mMyCarChanged.gear_box);
									// Only the display row and mMyCarChanged change; the stored
									// car is left as it is.
									mlist.get(position).content = items[which];
									adapterCarInfo.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		}
		// car voume
		if (getString(R.string.car_volume).equals(itemName)) {
			MyCarBean carInfo = null;
			if (mMyCarChanged.volume != null) {
				carInfo = mMyCarChanged;
			} else if (mIsLaunchedForAdd) {
				carInfo = mMyCarChanged;
			} else {
				carInfo = mMyCarAction.getMyCar();
			}
			final String[] items = getResources().getStringArray(
					R.array.items_car_volume);
			// Same level-to-index mapping as the gearbox picker.
			final int active = carInfo.getVolumeLevel() - 1;
			new AlertDialog.Builder(ActivitySubmitCarInfo.this)
					.setTitle(R.string.car_volume)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mMyCarChanged.setVolumeByLevel(which + 1);
									Utils.Log.d(
											"ActivityMyCarBasic onClick volume:"
													+ mMyCarChanged.volume);
									mlist.get(position).content = items[which];
									adapterCarInfo.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		}
		// car regtime
		if (getString(R.string.car_regtime).equals(itemName)) {
			MyCarBean carInfo = null;
			if (mMyCarChanged.reg_time != null) {
				carInfo = mMyCarChanged;
			} else if (mIsLaunchedForAdd) {
				carInfo = mMyCarChanged;
			} else {
				carInfo = mMyCarAction.getMyCar();
			}
			// Get current year
			Calendar c = Calendar.getInstance();
			Utils.Log.d(
					"AtivityMyCarBasic onClick regtime, current year:"
							+ c.get(Calendar.YEAR));
			int year = c.get(Calendar.YEAR);
			// With no year set, the current year is preselected.
			int regyear = (carInfo.reg_time == null) ? year : Integer
					.parseInt(carInfo.reg_time);
			int active = 0;
			int[] years = new int[8];
			final String[] items = new String[8];
			// Offers the current year and the seven before it, newest first: if the current year
			// is Y and reg_time is Y-3, years[3] matches and item 3 is checked. A year outside
			// this range leaves item 0 checked.
			for (int i = 0; i < 8; i++) {
				years[i] = year - i;
				if (regyear == years[i])
					active = i;
				items[i] = String.valueOf(years[i]);
			}
			new AlertDialog.Builder(ActivitySubmitCarInfo.this)
					.setTitle(R.string.car_regtime)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The year is stored as the item text, which is what the parse
									// above reads back the next time the picker opens.
									mMyCarChanged.reg_time = items[which];
									Utils.Log
											.d("ActivityMyCarBasic onClick regtime:"
													+ mMyCarChanged.reg_time);
									mlist.get(position).content = String
											.format(getString(R.string.mycar_price_year),
													items[which]);
									adapterCarInfo.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		}
		// carriable
		if (getString(R.string.car_carriable).equals(itemName)) {
			MyCarBean carInfo = null;
			if (mMyCarChanged.carriable != null) {
				carInfo = mMyCarChanged;
			} else if (mIsLaunchedForAdd) {
				carInfo = mMyCarChanged;
			} else {
				carInfo = mMyCarAction.getMyCar();
			}
			final String[] items = getResources().getStringArray(
					R.array.items_car_carriable);
			// Same level-to-index mapping as the gearbox picker.
			final int active = carInfo.getCarriableLevel() - 1;
			new AlertDialog.Builder(ActivitySubmitCarInfo.this)
					.setTitle(R.string.car_carriable)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mMyCarChanged.setCarriableByLevel(which + 1);
									Utils.Log
											.d("ActivityMyCarBasic onClick carriable:"
													+ mMyCarChanged.carriable);
									mlist.get(position).content = items[which];
									adapterCarInfo.notifyDataSetChanged();

								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		}
		// car config
		if (getString(R.string.car_config).equals(itemName)) {
			MyCarBean carInfo = null;
			if (mMyCarChanged.config != null) {
				carInfo = mMyCarChanged;
			} else if (mIsLaunchedForAdd) {
				carInfo = mMyCarChanged;
			} else {
				carInfo = mMyCarAction.getMyCar();
			}
			final String[] items = getResources().getStringArray(
					R.array.items_car_config);
			// Each flag starts from the 1-based optional level of its item. The multi-choice
			// listener edits this array in place, so Cancel leaves mMyCarChanged untouched.
			final boolean[] selected = new boolean[items.length];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = carInfo.hasOptionalByLevel(i + 1);
			}
			new AlertDialog.Builder(ActivitySubmitCarInfo.this)
					.setTitle(R.string.car_config)
					.setMultiChoiceItems(items, selected,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which, boolean isChecked) {
									selected[which] = isChecked;
								}
							})
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// On OK every level is set or cleared, so config is rebuilt
									// from the dialog rather than merged: checking items 1 and 3
									// of three gives a summary like "A;C;" and clears level 2.
									String summary = "";
									Utils.Log
											.d("ActivityMyCarBasic onClick before while config:"
													+ mMyCarChanged.config);
									for (int i = 0; i < selected.length; i++) {
										if (selected[i]) {
											mMyCarChanged
													.setOptionalByLevel(i + 1);
											summary += items[i] + ";";
										} else {
											mMyCarChanged
													.clearOptionalByLevel(i + 1);
										}
										// The row is refreshed on each pass; after the last pass
										// it holds the full summary, or the please-select text
										// when nothing is checked.
										if (summary.length() == 0) {
											mlist.get(position).content = getString(R.string.summary_please_select);
											adapterCarInfo.notifyDataSetChanged();
										} else {
											mlist.get(position).content = summary;
											adapterCarInfo.notifyDataSetChanged();
										}
										Utils.Log
												.d("ActivityMyCarBasic onClick config:"
														+ mMyCarChanged.config);
									}

								}
							})
					.setNegativeButton(R.string.button_cancel, null).show();
		}

		// car mileage
		if (getString(R.string.car_miles).equals(itemName)) {
			MyCarBean carInfo = null;
			if (mMyCarChanged.mileage != null) {
				carInfo = mMyCarChanged;
			} else if (mIsLaunchedForAdd) {
				carInfo = mMyCarChanged;
			} else {
				carInfo = mMyCarAction.getMyCar();
			}
			final String[] items = getResources().getStringArray(
					R.array.items_car_miles);
			// Same level-to-index mapping as the gearbox picker.
			final int active = carInfo.getMilesLevel() - 1;
			new AlertDialog.Builder(ActivitySubmitCarInfo.this)
					.setTitle(R.string.car_miles)
					.setSingleChoiceItems(items, active,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mMyCarChanged.setMilesByLevel(which + 1);
									mlist.get(position).content = items[which];
									adapterCarInfo.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the car brand selection started from the car model item
		if (requestCode == 100 && data != null) {
			// Any returned intent with data for code 100 is applied, whatever the result code;
			// tempPosition is the row saved when the brand screen was opened.
			String brand = data.getExtras().getString("brand");
			String model = data.getExtras().getString("model");

			// The row shows brand and model joined by a space, the same format controller uses for
			// a stored car.
			mlist.get(tempPosition).content = brand + " " + model;
			adapterCarInfo.notifyDataSetChanged();

			mMyCarChanged.brand = brand;
			mMyCarChanged.model = model;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void moveToNextStep() {
		// Add mode continues to ActivityVerifyCar and update mode just closes; in both cases this
		// screen finishes, so Back does not return to the form.
		if (mIsLaunchedForAdd) {
			Intent intent = new Intent(this, ActivityVerifyCar.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onCarNumberSelected(String carNumber) {
		// Only the shown prefix changes; it becomes part of the car number when submit joins it
		// with the typed part.
		tv_car_num_front.setText(carNumber);
	}

	@Override
	public void onSuccess(String operation) {
		// The tag must match the one passed to updateMyCar; other operations reported by the
		// shared action are ignored here.
		if ("MyCarAction_updateMyCar".equals(operation)) {
			dismissProgress();
			Toast.makeText(this, R.string.msg_submit_info_ok,
					Toast.LENGTH_SHORT).show();
			if (mIsLaunchedForAdd) {
				// A newly added car is handed to the list action; updates are not.
				mMyCarListAction.addNewAddedCar(mMyCarAction.getMyCar());
			}
			moveToNextStep();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("MyCarAction_updateMyCar".equals(operation)) {
			dismissProgress();
			// The reason text from the failure is shown, and the form stays open for another try.
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the screen in add mode: placeholder rows, an editable plate and a submit label for
	 * adding.
	 */
	public static void launchSubmitCarInfoAdd(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, ActivitySubmitCarInfo.class);
		Bundle bundle = new Bundle();
		bundle.putString(ACTIVITYMYCARBASIC_LAUNCH_KEY, ACTIVITYMYCARBASIC_ADD);
		intent.putExtra("bundle_extra_activity", bundle);
		context.startActivity(intent);
	}

	/**
	 * Starts the screen in update mode, which fills the rows from the car held by MyCarAction.
	 */
	public static void launchSubmitCarInfoUpdate(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, ActivitySubmitCarInfo.class);
		Bundle bundle = new Bundle();
		bundle.putString(ACTIVITYMYCARBASIC_LAUNCH_KEY,
				ACTIVITYMYCARBASIC_UPDATE);
		intent.putExtra("bundle_extra_activity", bundle);
		context.startActivity(intent);
	}

	/**
	 * Shows each MoreConditionsBean as a title and a clickable value; value clicks go back to
	 * onSubmitInfoItemClick with the row title and index.
	 */
	class AdapterCarInfo extends MBaseAdapter<MoreConditionsBean> {

		public AdapterCarInfo(Activity context) {
			super(context);
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on every call and the recycled view is not reused, so each
			// click listener is bound to the current index.
			View v = inflater.inflate(R.layout.item_more_conditions, null);

			TextView tv_display = (TextView) v.findViewById(R.id.tv_display);
			TextView tv_choose = (TextView) v.findViewById(R.id.tv_choose);

			final MoreConditionsBean mcb = (MoreConditionsBean) getItem(i);
			final String itemName = mcb.title ;
			tv_display.setText(itemName);
			tv_choose.setText(mcb.content);
			tv_choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubmitInfoItemClick(itemName, i);
				}
			});

			return v;
		}
	}

}
