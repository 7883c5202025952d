/*
 * Lets the owner choose the city and store where the car is kept and saves them as the car's
 * location. initView marks the trusteeship option selected and pre-fills city and store from the
 * current car. The pickers return their choices through onActivityResult. Saving sends city,
 * store, a fixed area_type, car number and owner phone through MyCarAction.updateMyCar. The
 * activity is attached to MyCarAction from onCreate to onDestroy, so onSuccess and onFailure can
 * close the progress dialog.
 */
package com.bravario.car.ui.mycar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;

public class ActivityMyCarServerManage extends BActivity implements View.OnClickListener,ActionListener{
	private BravarioApplication mApp;
	private AppModel mModel;
	private MyCarAction mMyCarAction;
	private MyCarBean mMyCarChanged;

	protected ProgressDialog mDialogProgress;
	
	private RelativeLayout lytBack;
	private TextView txt_title;
	private RelativeLayout lyt_delegate_drive;
	private RelativeLayout lyt_vehicle_trusteeship;
	private TextView txt_city_select;
	private TextView txt_store_select;
	private Button btn_save;
	
	/**
	 * Current choices: mStore must be set before saving, and mCity before the store picker opens.
	 */
	private String mCity;
	private String mStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycar_server_manage);
		mApp = ((BravarioApplication) getApplicationContext());
		mModel = mApp.getModel();
		mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
		// Attached for the update callbacks and detached again in onDestroy.
		mMyCarAction.attach(this);
		mMyCarChanged = new MyCarBean();
		initView();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyCarAction.detach(this);
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(getString(R.string.server_way));
		lyt_delegate_drive = (RelativeLayout) findViewById(R.id.lyt_delegate_drive);
		lyt_delegate_drive.setSelected(false);
		lyt_vehicle_trusteeship = (RelativeLayout) findViewById(R.id.lyt_vehicle_trusteeship);
		// Only the trusteeship row starts in the selected state.
		lyt_vehicle_trusteeship.setSelected(true);
		txt_city_select = (TextView) findViewById(R.id.txt_city_select);
		txt_city_select.setOnClickListener(this);
		txt_store_select = (TextView) findViewById(R.id.txt_store_select);
		txt_store_select.setOnClickListener(this);
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		// A blank city or location on the car leaves the default text shown and the matching field
		// null.
		if(mMyCarAction.getMyCar()!=null){
			if(!TextUtils.isEmpty(mMyCarAction.getMyCar().city)){
				txt_city_select.setText(mMyCarAction.getMyCar().city);
				mCity = mMyCarAction.getMyCar().city;
			}
			if(!TextUtils.isEmpty(mMyCarAction.getMyCar().location)){
				txt_store_select.setText(mMyCarAction.getMyCar().location);
				mStore = mMyCarAction.getMyCar().location;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// Only the store is checked, because a store can be picked only after a city has been
			// chosen.
			if(mStore == null || mStore.isEmpty()){
				Toast.makeText(this, getString(R.string.please_select_store_first), Toast.LENGTH_SHORT).show();
				return;
			}
			mMyCarChanged.city = mCity;
			mMyCarChanged.location = mStore;
			mMyCarChanged.area_type = "2";
			mMyCarChanged.car_no = mMyCarAction.getMyCarNo();
			UserAction userAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
			mMyCarChanged.owner_phone = userAction.getUser().getPhone();
			popupProgress(getString(R.string.msg_submitting_info));
			mMyCarAction.updateMyCar(mMyCarChanged, userAction.getUser(), "MyCarAction_updateMyCar");
			break;
		case R.id.txt_city_select:
			// Both pickers use request code 1; onActivityResult tells them apart by result code.
			ActivitySelectCity.launchMeForAllCity(this, 1);
			break;
		case R.id.txt_store_select:
			if(mCity == null || mCity.isEmpty()){
				Toast.makeText(this, getString(R.string.please_select_city_first), Toast.LENGTH_SHORT).show();
				return;
			}
			// The store list is scoped to the current mCity.
			ActivitySelectStore.launchMeForAllStore(this, 1,mCity);
			break;
		case R.id.lyt_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 10 carries a city and 29 a store; any other code, such as a cancelled pick,
		// changes nothing.
		if (requestCode == 1) {
			switch (resultCode) {
			case 10:
				String tempCity = data.getStringExtra("city");
				// Choosing a different city clears the store, since it was picked under the old
				// city. Choosing the same city again keeps the store.
				if (!TextUtils.isEmpty(tempCity) && !tempCity.equals(mCity)) {
					mCity = tempCity;
					txt_city_select.setText(mCity);
					mStore = null;
					txt_store_select.setText(R.string.select_store);
				}
				break;

			case 29:
				mStore = data.getStringExtra("store");
				txt_store_select.setText(mStore);
				break;
			default:
				break;
			}
		}
	}

	// 加入弹出进度提示
	protected void popupProgress(String msg) {
		// Built once, not cancellable, and dismissed only by the update callbacks.
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}

	
	@Override
	public void onSuccess(String operation) {
		// Matches the tag passed to updateMyCar in onClick; success also closes the screen.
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
			// On failure the choices stay in place, so the user can retry.
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}
}
