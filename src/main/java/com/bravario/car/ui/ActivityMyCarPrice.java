/*
 * Lets the owner set a daily rental price for their car, with a live preview of derived hourly and
 * weekly prices and a warning when the price is far from a market price found from the car's brand
 * and model. setupViews computes that market price and attaches a text watcher that recomputes the
 * preview on each edit. It then fills the input field, which fires the watcher once. Saving sends
 * a partial car record to the shared car item. The result comes back through the observer
 * callbacks, which close the progress dialog and then finish the screen or show the error.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.IItem.ItemType;
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCar.Item_MyCarObserver;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;

public class ActivityMyCarPrice extends Activity implements OnClickListener, AppConstants, Item_MyCarObserver {

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_MyCar mItem_MyCar;
	private Item_CarModelConfig mItem_CarModelConfig;
	/**
	 * Scratch record sent to the car item on save; it is created once per activity, so each save
	 * overwrites its price, car number and phone fields before sending.
	 */
	private Gson_MyCar mGson_MyCarChanged; // modified myCar
	protected ProgressDialog mDialogProgress;

	private TextView mTextPriceSuggest;
	private TextView mTextPriceHighlight;
	private TextView mTextPriceHowCalc;
	private EditText mEditPrice;
	/**
	 * Market daily price for the car's brand and model, set in setupViews; the watcher compares
	 * every typed price against it.
	 */
	private int mMarketPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(ItemType.ITEM_MYCAR);
		// Registering here and detaching in onDestroy means update results reach this activity
		// only while it exists.
		mItem_MyCar.attach(this);
		mGson_MyCarChanged = new Gson_MyCar();
		mItem_CarModelConfig = (Item_CarModelConfig) mModel
				.getOrNewItem(ItemType.ITEM_CARMODELCONFIG);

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
		mItem_MyCar.detach(this);
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_price);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.view_save).setOnClickListener(this);

		((TextView) findViewById(R.id.title_text))
				.setText(R.string.mycar_price_title);

		mTextPriceSuggest = (TextView) findViewById(R.id.view_price);
		mMarketPrice = mItem_CarModelConfig.getCarModels().getMarketPrice(
				mItem_MyCar.getMyCar().brand, mItem_MyCar.getMyCar().model);
		mTextPriceSuggest.setText(String.valueOf(mMarketPrice)
				+ getString(R.string.mycar_price_daily_unit));

		mTextPriceHighlight = (TextView) findViewById(R.id.price_highlight);
		mTextPriceHowCalc = (TextView) findViewById(R.id.price_how_calc);
		mEditPrice = (EditText) findViewById(R.id.edit_price_input);
		// The watcher is added before the setText at the end of this method, so the how-calc and
		// highlight texts are filled as soon as the screen opens.
		mEditPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable str) { // after text changed
				Utils.Log.d("ActivityMyCarPrice afterTextChanged");
			}

			@Override
			public void beforeTextChanged(CharSequence str, int start, int count,
					int after) { // before text changed
				Utils.Log.d("ActivityMyCarPrice beforeTextChanged");
			}

			@Override
			public void onTextChanged(CharSequence str, int start, int before,
					int count) { // on text changed
				Utils.Log.d("ActivityMyCarPrice onTextChanged");
				
				int price;
				// An empty or blank field counts as a price of 0.
				String strPrice = mEditPrice.getText().toString().trim();
				if (strPrice.length() > 0)
					price = Integer.parseInt(strPrice);
				else
					price = 0;
				
				// Hourly is the daily price divided by 8 with integer truncation, and weekly is
				// six days, so 300 gives 37 per hour and 1800 per week.
				int perHour = price / 8;
				int perWeek = price * 6;
				String howcalc = String.format(getString(R.string.mycar_price_howcalc), perHour, perWeek);
				mTextPriceHowCalc.setText(howcalc);
				
				// Percentage gap from the market price, truncated toward zero by integer division:
				// with a market price of 100, a price of 157 gives 57, 104 gives 4 and 96 gives
				// -4.
				int diffPercent = (price - mMarketPrice)*100/mMarketPrice;
				String highlight = null;
				// Positive gaps pick the highest band reached, from 5 up to 80 or more, so a gap
				// of 57 falls in the 50 band; gaps of 1 to 4 match no band and leave highlight
				// null.
				if (diffPercent > 0) {
					if (diffPercent >= 80) {
						highlight = String.format(getString(R.string.mycar_price_too_high), "80%");
					} else if (diffPercent >= 70) {
						highlight = String.format(getString(R.string.mycar_price_high), "70%", "70%");
					} else if (diffPercent >= 60) {
						highlight = String.format(getString(R.string.mycar_price_high), "60%", "62%");
					} else if (diffPercent >= 50) {
						highlight = String.format(getString(R.string.mycar_price_high), "50%", "56%");
					} else if (diffPercent >= 40) {
						highlight = String.format(getString(R.string.mycar_price_high), "40%", "50%");
					} else if (diffPercent >= 30) {
						highlight = String.format(getString(R.string.mycar_price_high), "30%", "46%");
					} else if (diffPercent >= 20) {
						highlight = String.format(getString(R.string.mycar_price_high), "20%", "34%");
					} else if (diffPercent >= 10) {
						highlight = String.format(getString(R.string.mycar_price_high), "10%", "24%");
					} else if (diffPercent >= 5) {
						highlight = String.format(getString(R.string.mycar_price_high), "5%", "19%");
					}					
				} else {
					// Zero and negative gaps use the low bands, from -5 down to -50 or below; a
					// gap from 0 to -4 matches none.
					if (diffPercent <= -50) {
						highlight = String.format(getString(R.string.mycar_price_too_low), "50%");
					} else if (diffPercent <= -40) {
						highlight = String.format(getString(R.string.mycar_price_low), "40%", "20%");
					} else if (diffPercent <= -30) {
						highlight = String.format(getString(R.string.mycar_price_low), "30%", "15%");
					} else if (diffPercent <= -20) {
						highlight = String.format(getString(R.string.mycar_price_low), "20%", "13%");
					} else if (diffPercent <= -10) {
						highlight = String.format(getString(R.string.mycar_price_low), "10%", "10%");
					} else if (diffPercent <= -5) {
						highlight = String.format(getString(R.string.mycar_price_low), "5%", "8%");
					}
				}
				
				// When no band matched, the warning is removed from the layout so an older message
				// does not stay visible.
				if (highlight == null) {
					mTextPriceHighlight.setVisibility(View.GONE);
				} else {
					mTextPriceHighlight.setVisibility(View.VISIBLE);
					mTextPriceHighlight.setText(highlight);
				}
			}
		});
		
		// A stored daily price of 0 is treated as unset and the market price is offered instead;
		// either setText triggers the watcher above.
		if (mItem_MyCar.getMyCar().price_per_day == 0) {
			mEditPrice.setText(String.valueOf(mMarketPrice));			
		} else {
			mEditPrice.setText(String.valueOf(mItem_MyCar.mGson_MyCar.price_per_day));				
		}
	}

	/**
	 * The dialog is created on first use and reused; it cannot be cancelled, so the user waits for
	 * the update result, and only the message changes per call.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;

		case R.id.view_save:
			// Empty input is saved as 0, matching how the watcher treats it.
			String str = mEditPrice.getText().toString();
			if (str.length() == 0)
				str = "0";
			
			// If the entered price equals the stored daily price, a toast is shown and no request
			// is sent.
			int priceDaily = Integer.parseInt(str);
			
			// validate price
			if (priceDaily == mItem_MyCar.mGson_MyCar.price_per_day) {
				Toast.makeText(this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Hourly and weekly prices use the same divide-by-8 and times-6 rules as the preview,
			// so a daily price of 200 stores 25 and 1200.
			mGson_MyCarChanged.price_per_day = priceDaily;
			mGson_MyCarChanged.price_per_hour = priceDaily/8;
			mGson_MyCarChanged.price_per_week = priceDaily*6;			
			
			mGson_MyCarChanged.car_no = mItem_MyCar.getMyCarNo();
			Item_User user = (Item_User) mModel
					.getOrNewItem(ItemType.ITEM_USER);
			mGson_MyCarChanged.owner_phone = user.getUserPhone();

			// Progress is shown before the request so the result callbacks below have a dialog to
			// dismiss.
			popupProgress(getString(R.string.msg_submitting_info));
			mItem_MyCar.updateMyCar(mGson_MyCarChanged);
			break;

		default:
			break;
		}
	}

	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarPrice onMyCarUpdateOK...");
		mDialogProgress.dismiss();
		Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarPrice onMyCarUpdateFailed...");
		mDialogProgress.dismiss();
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onMyCarTimeListOK() {
	}

	@Override
	public void onMyCarTimeListFailed(String reason) {
	}
	

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {
	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {
	}

	@Override
	public void onCoverUpdated() {
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("ActivityMyCarPrice onItemError err:" + err);
		
		if (item instanceof Item_MyCar) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
		}
	}
}
