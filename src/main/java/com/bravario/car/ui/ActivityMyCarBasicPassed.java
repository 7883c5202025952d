/*
 * Shows a summary of the user's car and sends each tappable bar to the screen that edits that
 * part. onCreate gets the shared user and car items from the application model, registers as an
 * observer of the car item and builds the views; onDestroy unregisters. updateAccordingToMyCar
 * fills the summary texts from the car's current data, once at setup and again each time the car
 * item reports a successful update. The equipment options are edited in place through a
 * multi-choice dialog that hands a changed record to the car item, whose success callback then
 * refreshes the summaries.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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

public class ActivityMyCarBasicPassed extends Activity 
		 implements View.OnClickListener, AppConstants, Item_MyCar.Item_MyCarObserver {
	
	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_User mItem_User;
	/**
	 * Shared car item owned by the application model; this screen reads it and listens to it but
	 * does not create it.
	 */
	private Item_MyCar mItem_MyCar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		// Registering makes the car item deliver onMyCarUpdateOK and the other callbacks here; it
		// must be paired with the detach in onDestroy.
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
		// Stops the shared car item from calling back into a destroyed activity.
		mItem_MyCar.detach(this);
	}
	
	/**
	 * Returns without touching the views when no car data is loaded, so the layout's defaults
	 * stay. The price is the number followed by the daily unit string, e.g. price_per_day 200
	 * shows "200" then the unit text.
	 */
	private void updateAccordingToMyCar() {
		Gson_MyCar mycar = mItem_MyCar.getMyCar();
		if (mycar == null)
			return;
		
		TextView textView = (TextView) findViewById(R.id.price_summary);
		textView.setText((new StringBuilder(String.valueOf(mycar.price_per_day))).append(getString(R.string.mycar_price_daily_unit)).toString());
		
		textView = (TextView) findViewById(R.id.info_summary);
		textView.setText(mycar.car_no);
		
		textView = (TextView) findViewById(R.id.config_summary);
		String config = mycar.getOptionalString(this);
		// An empty option string shows the "none" label rather than a blank summary.
		if (config.length() == 0)
			config = getString(R.string.label_none);
		textView.setText(config);
		
		textView = (TextView) findViewById(R.id.location_summary);
		textView.setText(mycar.location);

		textView = (TextView) findViewById(R.id.desc_summary);
		textView.setText(mycar.description);
		
		
		textView = (TextView) findViewById(R.id.howget_summary);
		textView.setText(mycar.how_get);
	}
	
	/**
	 * The layout must be set first because every findViewById below needs the inflated views; the
	 * method ends by filling the summaries.
	 */
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_basic_bars);
		
		findViewById(R.id.title_back).setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.title_text);
		textView.setText(R.string.mycar_basic_info);
		
		textView = (TextView) findViewById(R.id.title_right);
		textView.setText(R.string.mycar_preview);
		textView.setOnClickListener(this);

		findViewById(R.id.bar_real_position).setOnClickListener(this);
		findViewById(R.id.bar_time_setting).setOnClickListener(this);
		findViewById(R.id.bar_price).setOnClickListener(this);
		findViewById(R.id.bar_info).setOnClickListener(this);
		findViewById(R.id.bar_photo).setOnClickListener(this);
		findViewById(R.id.bar_config).setOnClickListener(this);
		findViewById(R.id.bar_location).setOnClickListener(this);
		findViewById(R.id.bar_desc).setOnClickListener(this);
		findViewById(R.id.bar_howget).setOnClickListener(this);
		findViewById(R.id.bar_authen).setOnClickListener(this);
		findViewById(R.id.bar_accept_rate).setOnClickListener(this);

		updateAccordingToMyCar();
	}
	
	@Override
	public void onClick(View v) {
		// Both bar_location and bar_real_position open the same location screen with the same
		// title.
		switch (v.getId()) {
		case R.id.bar_price:
			Intent it = new Intent();
			it.setClass(this, ActivityMyCarPrice.class);
			startActivity(it);
			break;
		case R.id.bar_location:
			ActivityCarLocation.launchMeForMyCarUpdate(this, this.getString(R.string.mycar_location_title));
			break;
		case R.id.bar_desc:
		{
			it = new Intent();
			it.setClass(this, ActivityMyCarDesc.class);
			startActivity(it);
			break;
		}			
		case R.id.title_back:
			finish();
			break;
		case R.id.bar_real_position:
			ActivityCarLocation.launchMeForMyCarUpdate(this, this.getString(R.string.mycar_location_title));
			break;
		case R.id.bar_time_setting:
			it = new Intent();
			it.setClass(this, ActivityMyCarTimeSetting.class);
			startActivity(it);
			break;
		case R.id.bar_info:
			it = new Intent();
			it.setClass(this, ActivityMyCarInfo.class);
			startActivity(it);
			break;
		case R.id.bar_photo:
			it = new Intent();
			it.setClass(this, ActivityMyCarPhotos.class);
			startActivity(it);
			break;
		case R.id.bar_config:{
			
			// With no car data loaded, the dialog is not shown at all.
			Gson_MyCar gson = mItem_MyCar.mGson_MyCar;
			if (gson == null)
				break;
			final String[] items = getResources().getStringArray(R.array.items_car_config);
	        final boolean[] selected = new boolean[items.length];
	        // Checkbox index i stands for option level i+1, e.g. the first entry in the string
	        // array is level 1, so the array's order must match the levels.
	        for (int i =0;i<selected.length;i++) {
	        	selected[i] = gson.hasOptionalByLevel(i+1);
	        }
			new AlertDialog.Builder(this)
	        .setTitle(R.string.car_config)
	        .setMultiChoiceItems(items, selected,
	                        new DialogInterface.OnMultiChoiceClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog,int which,boolean isChecked) {
	                                	// Toggles are only recorded in the local array; nothing is
	                                	// sent until OK is pressed, and Cancel discards them.
	                                	selected[which] = isChecked;
	                                	
	                                }
	        })
	         .setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	        					TextView textView = (TextView) findViewById(R.id.config_summary);
	        					String config = "";
	        					// The outgoing record carries only the current config, car number
	        					// and owner phone, so the update holds the car's identity plus the
	        					// edited options.
	        					Gson_MyCar changed = new Gson_MyCar(); 
	        					changed.config = mItem_MyCar.mGson_MyCar.config;
	        					changed.car_no = mItem_MyCar.mGson_MyCar.car_no;
	        					changed.owner_phone = mItem_MyCar.mGson_MyCar.owner_phone;
	        					// Each level is set or cleared to match its checkbox, and the
	        					// display text joins the chosen labels with ";", e.g. choosing the
	        					// first and third entries gives "first;third;".
	        					for (int i=0;i<selected.length;i++) {
	        						if (selected[i]) {
	        							changed.setOptionalByLevel(i+1);
	        							config += items[i] + ";";
	        						} else {
	        							changed.clearOptionalByLevel(i+1);
	        						}

	        						if (config.length() == 0)
	        							textView.setText(R.string.label_none);
	        						else
	        							textView.setText(config);
	        						Utils.Log.d("ActivityMyCarBasic onClick config:"+changed.config);
	        					}
	        					
	        					// A request is sent only when the resulting config is non-null and
	        					// differs from the stored one; the summary from the server side
	        					// refreshes later through onMyCarUpdateOK.
	        					if (changed.config != null &&
	        							!changed.config.equals(mItem_MyCar.mGson_MyCar.config))
	        						mItem_MyCar.updateMyCar(changed);
	                        }
	        }).setNegativeButton(R.string.button_cancel, null).show();
			
			break;
		}
		case R.id.bar_howget:
			it = new Intent();
			it.setClass(this, ActivityMyCarHowGet.class);
			startActivity(it);
			break;
		case R.id.bar_authen:
			it = new Intent();
			it.setClass(this, ActivityAuthOwner.class);
			startActivity(it);
			break;
		case R.id.title_right:
				// Preview opens the car detail page for this car number; it does nothing while no
				// car data is loaded.
				Gson_MyCar mycar = mItem_MyCar.getMyCar();
				if (mycar == null)
					break;
				String car_no = mycar.car_no;
				ActivityCarDetail.launchAt(this, car_no);
			break;

		}
		

	}

	
	/****************************** 以下为item view need to implement against items ************************/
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
	
	/**
	 * Refreshes the summaries after any successful update reported by the car item, including ones
	 * made from screens opened here, as long as this activity is still attached.
	 */
	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarBasicPassed onMyCarUpdateOK");
		updateAccordingToMyCar();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		
	}
	
	@Override
	public void onCoverUpdated() {
        
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		// Errors are only logged; the user sees no message on this screen.
		Utils.Log.d("ActivityMyCarBasicPassed onItemError item:"+item+", err:"+err);
	}
}
