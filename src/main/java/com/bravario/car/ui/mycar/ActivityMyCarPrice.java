/*
 * Lets the owner set the car's daily rental price against a market price looked up by brand and
 * model. setupViews reads the market price and installs a text watcher that, on each edit,
 * recomputes the hourly and weekly preview and a percentage hint. It then fills the input box,
 * which fires the watcher once. Saving sends the price fields, car number and owner phone through
 * MyCarAction.updateMyCar with a fixed operation tag. The activity is attached to that action from
 * onCreate to onDestroy, so onSuccess and onFailure can close the progress dialog.
 */
package com.bravario.car.ui.mycar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.Utils;

public class ActivityMyCarPrice extends BActivity implements View.OnClickListener, AppConstants, ActionListener {
	private BravarioApplication mApp;
	private AppModel mModel;
	private MyCarAction mMyCarAction;

	/**
	 * Holds only the fields being changed; it is filled on save and sent as the update payload.
	 */
	private MyCarBean mMyCarChanged;
	private TextView mTextPriceSuggest;
	private TextView mTextPriceHighlight;
	private TextView mTextPriceHowCalc;
	private EditText mEditPrice;
	private ConfigAction mConfigAction;
	protected ProgressDialog mDialogProgress;
	/**
	 * Market price for the car's brand and model, read once in setupViews and used by the watcher
	 * as the reference for the percentage.
	 */
	private int mMarketPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = ((BravarioApplication) getApplicationContext());
		mModel = mApp.getModel();
		mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
		// Registers for the onSuccess and onFailure callbacks; undone in onDestroy so the finished
		// activity stops receiving them.
		mMyCarAction.attach(this);
		mMyCarChanged = new MyCarBean();
		mConfigAction = (ConfigAction) mModel.getAction(AppModel.ActionType.ConfigAction);
		// Runs last because setupViews needs both actions already resolved.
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
		mMyCarAction.detach(this);
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_price);
		findViewById(R.id.lyt_back).setOnClickListener(this);
		findViewById(R.id.view_save).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.mycar_price_title);

		mTextPriceSuggest = (TextView) findViewById(R.id.view_price);
		mMarketPrice = mConfigAction.getmCarModelConfig().getMarketPrice(mMyCarAction.getMyCar().brand,
				mMyCarAction.getMyCar().model);
		mTextPriceSuggest.setText(String.valueOf(mMarketPrice) + getString(R.string.mycar_price_daily_unit));

		mTextPriceHighlight = (TextView) findViewById(R.id.price_highlight);
		mTextPriceHowCalc = (TextView) findViewById(R.id.price_how_calc);
		mEditPrice = (EditText) findViewById(R.id.edit_price_input);
		mEditPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Utils.Log.d("ActivityMyCarPrice afterTextChanged");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Utils.Log.d("ActivityMyCarPrice beforeTextChanged");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Utils.Log.d("ActivityMyCarPrice onTextChanged");
				// Reads the whole field rather than the changed span; an empty or blank field
				// counts as 0.
				String priceString = mEditPrice.getText().toString().trim();
				int price;
				if (priceString.length() > 0) {
					price = Integer.parseInt(priceString);
				} else {
					price = 0;
				}
				// The hourly price is the daily price over 8 and the weekly price is 6 days, both
				// in integers, so 300 gives 37 and 1800; onClick uses the same ratios on save.
				int hour = price / 8;
				int week = price * 6;
				String howcalc = String.format(getString(R.string.mycar_price_howcalc), hour, week);
				mTextPriceHowCalc.setText(howcalc);

				// Price percent.
				int percent = (price - mMarketPrice) * 100 / mMarketPrice;
				String highlight = null;
				// Bands are tested from the largest down, so the first threshold reached wins: 50
				// lands in the 50% band and -25 in the -20% band. Each band passes its own pair of
				// values into the format string.
				if (percent > 0) {
					// Too high.
					if (percent >= 80) {
						highlight = String.format(getString(R.string.mycar_price_too_high), "80%");
					} else if (percent >= 70) {
						highlight = String.format(getString(R.string.mycar_price_high), "70%", "70%");
					} else if (percent >= 60) {
						highlight = String.format(getString(R.string.mycar_price_high), "60%", "62%");
					} else if (percent >= 50) {
						highlight = String.format(getString(R.string.mycar_price_high), "50%", "56%");
					} else if (percent >= 40) {
						highlight = String.format(getString(R.string.mycar_price_high), "40%", "50%");
					} else if (percent >= 30) {
						highlight = String.format(getString(R.string.mycar_price_high), "30%", "46%");
					} else if (percent >= 20) {
						highlight = String.format(getString(R.string.mycar_price_high), "20%", "34%");
					} else if (percent >= 10) {
						highlight = String.format(getString(R.string.mycar_price_high), "10%", "24%");
					} else if (percent >= 5) {
						highlight = String.format(getString(R.string.mycar_price_high), "5%", "19%");
					}
				} else {
					// Too low.
					if (percent <= -50) {
						highlight = String.format(getString(R.string.mycar_price_too_low), "50%");
					} else if (percent <= -40) {
						highlight = String.format(getString(R.string.mycar_price_low), "40%", "20%");
					} else if (percent <= -30) {
						highlight = String.format(getString(R.string.mycar_price_low), "30%", "15%");
					} else if (percent <= -20) {
						highlight = String.format(getString(R.string.mycar_price_low), "20%", "13%");
					} else if (percent <= -10) {
						highlight = String.format(getString(R.string.mycar_price_low), "10%", "10%");
					} else if (percent <= -5) {
						highlight = String.format(getString(R.string.mycar_price_low), "5%", "8%");
					}
				}

				// Refresh view
				if (highlight == null) {
					// A deviation of zero, from 1 to 4 or from -1 to -4 matches no band, so
					// highlight stays null and the hint is hidden.
					mTextPriceHighlight.setVisibility(View.GONE);
				} else {
					mTextPriceHighlight.setVisibility(View.VISIBLE);
					mTextPriceHighlight.setText(highlight);
				}
			}

		});

		// A stored price_per_day of 0 counts as unset, and the market price is offered instead.
		// Setting the text after the watcher is added fires it, so the preview and hint appear on
		// open.
		if (mMyCarAction.getMyCar().price_per_day == 0) {
			mEditPrice.setText(String.valueOf(mMarketPrice));
		} else {
			mEditPrice.setText(String.valueOf(mMyCarAction.getMyCar().price_per_day));
		}
	}

	// 加入弹出进度提示
	protected void popupProgress(String msg) {
		// The dialog is built once and reused. Users cannot cancel it, so it stays up until
		// onSuccess or onFailure dismisses it.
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
		case R.id.view_save:
			String dailyStr = mEditPrice.getText().toString();
			// An empty field is saved as 0, matching how the watcher reads it.
			if (dailyStr.length() == 0) {
				dailyStr = "0";
			}
			int priceDaily = Integer.parseInt(dailyStr);
			// Nothing is sent when the entered price equals the stored one.
			if (priceDaily == mMyCarAction.getMyCar().price_per_day) {
				Toast.makeText(this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
			} else {
				mMyCarChanged.price_per_day = priceDaily;
				// Uses the same ratios as the preview, so the saved hourly and weekly prices match
				// what was shown.
				mMyCarChanged.price_per_hour = priceDaily / 8;
				mMyCarChanged.price_per_week = priceDaily * 6;
				mMyCarChanged.car_no = mMyCarAction.getMyCarNo();
				UserAction userAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
				mMyCarChanged.owner_phone = userAction.getUser().getPhone();
				// The dialog is shown before the request goes out, so it exists when the callback
				// dismisses it.
				popupProgress(getString(R.string.msg_submitting_info));
				mMyCarAction.updateMyCar(mMyCarChanged, userAction.getUser(), "MyCarAction_updateMyCar");
			}
			break;
		case R.id.lyt_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		// Only callbacks carrying the tag passed to updateMyCar are handled; other operations on
		// the shared action are ignored.
		if ("MyCarAction_updateMyCar".equals(operation)) {
			mDialogProgress.dismiss();
			Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("MyCarAction_updateMyCar".equals(operation)) {
			mDialogProgress.dismiss();
			// On failure the screen stays open with the entered price, so the user can retry.
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}

}
