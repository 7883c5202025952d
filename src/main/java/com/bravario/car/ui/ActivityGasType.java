/*
 * Lets the user choose how fuel is charged and returns that choice to the calling activity.
 * launchMeForGasType starts it for a result, passing the current choice in a bundle. onCreate
 * reads that value back and setupViews marks the matching row. Tapping a row marks it, puts its
 * constant into the result intent under gastype and finishes.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.Item_Order;

public class ActivityGasType extends Activity implements View.OnClickListener,
		AppConstants {

	/**
	 * Serves as the request code in launchMeForGasType and also as the result code in
	 * onGasTypeChosen.
	 */
	public static final int REQUEST_CODE_GASTYPE = 0x12c;

	/**
	 * These strings are what travels in and out under the gastype key, so callers should compare
	 * against the constants.
	 */
	public static final String GASTYPE_BY_GAS = "BY_SAME";
	public static final String GASTYPE_BY_MILES = "BY_MILE";
	
	private BravarioApplication mApp;
	private AppModel mModel;

	private Item_Car mItem_Car;
	private Item_Order mItem_Order;
	private String mInitGasType = null;
	
	private View mViewStatusByGas;
	private View mViewStatusByMiles;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();

		mItem_Car = (Item_Car) mModel.getOrNewItem(IItem.ItemType.ITEM_CAR);
		mItem_Order = (Item_Order) mModel.getOrNewItem(IItem.ItemType.ITEM_ORDER);

		Bundle bundle = getIntent().getBundleExtra(
				"bundle_extra_activity");
		if (bundle != null) {
			mInitGasType = bundle.getString("gastype");
		}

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
	}

	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gastype);

		findViewById(R.id.title_back).setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.order_gastype_title);

		findViewById(R.id.bar_by_miles).setOnClickListener(this);
		findViewById(R.id.bar_by_gas).setOnClickListener(this);
		mViewStatusByMiles = findViewById(R.id.view_bymiles_status);
		mViewStatusByGas = findViewById(R.id.view_bygas_status);
		// With no incoming type, both markers keep their layout visibility; any value other than
		// GASTYPE_BY_MILES, unknown strings included, marks the by-gas row.
		if (mInitGasType != null) {
			if (mInitGasType.equals(GASTYPE_BY_MILES)) {
				mViewStatusByMiles.setVisibility(View.VISIBLE);
				mViewStatusByGas.setVisibility(View.INVISIBLE);
			} else {
				mViewStatusByMiles.setVisibility(View.INVISIBLE);
				mViewStatusByGas.setVisibility(View.VISIBLE);
			}				
		}
	}

	/**
	 * The caller receives REQUEST_CODE_GASTYPE as the result code, not RESULT_OK. Leaving through
	 * title_back or the back key sets no result, so the caller gets RESULT_CANCELED and no data.
	 */
	public void onGasTypeChosen(String gastype) {
		Intent data = new Intent();
		data.putExtra("gastype", gastype);
		setResult(REQUEST_CODE_GASTYPE, data);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back: {
			finish();
		}
			break;
		case R.id.bar_by_miles: {
			mViewStatusByMiles.setVisibility(View.VISIBLE);
			mViewStatusByGas.setVisibility(View.INVISIBLE);
			onGasTypeChosen(GASTYPE_BY_MILES);
		}
			break;
		case R.id.bar_by_gas: {
			mViewStatusByMiles.setVisibility(View.INVISIBLE);
			mViewStatusByGas.setVisibility(View.VISIBLE);
			onGasTypeChosen(GASTYPE_BY_GAS);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * The context is cast to Activity to call startActivityForResult, so it must be one. A null
	 * gastype sends an empty bundle, which leaves both markers as laid out.
	 */
	public static void launchMeForGasType(Context context, String gastype) {
		Intent i = new Intent();
		i.setClass(context, ActivityGasType.class);
		Bundle bundle = new Bundle();
		if (gastype != null) {
			bundle.putString("gastype", gastype);
		}
		i.putExtra("bundle_extra_activity", bundle);
		((Activity) context).startActivityForResult(i,
				ActivityGasType.REQUEST_CODE_GASTYPE);
	}
}
