/*
 * Shows a read-only summary of the current car and a clickable customer-service number. setupViews
 * reads the service number from the global config, puts it on a clickable label and then fills the
 * summary rows from MyCarAction's car once. No listener is registered, so the rows are not
 * refreshed while the screen stays open. Tapping the label opens a confirmation dialog that places
 * a call to that number; the dialog is built on first use and reused afterwards.
 */
package com.bravario.car.ui.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BActivity;

public class ActivityMyCarInfo extends BActivity implements View.OnClickListener, AppConstants {
	
	private BravarioApplication mApp;
	private AppModel mModel;
	
	private UserAction m_UserAction;
	private MyCarAction m_MyCarAction;
	private MyCarListAction m_MyCarListAction;

	private AlertDialog mDialogCustomService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		m_UserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
		m_MyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
		m_MyCarListAction = (MyCarListAction) mModel.getAction(AppModel.ActionType.MyCarListAction);
		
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
	
	/**
	 * Fills each summary row from the stored car; if there is no car, the rows keep whatever the
	 * layout defines.
	 */
	private void updateAccordingToMyCar() {
		MyCarBean mycar = m_MyCarAction.getMyCar();
		if (mycar != null) {
			TextView carNoText = (TextView)findViewById(R.id.carno_summary);
			carNoText.setText(mycar.car_no);
			
			TextView modelText = (TextView)findViewById(R.id.model_summary);
			// Brand and model are joined with one space, e.g. brand "A" and model "B" show as "A
			// B".
			modelText.setText(mycar.brand + " " + mycar.model);
			
			TextView gearboxText = (TextView)findViewById(R.id.gearbox_summary);
			// The bean's helpers turn stored codes into display text and get this context for
			// resource lookup.
			gearboxText.setText(mycar.getGearBoxString(this));
			
			TextView regtimeText = (TextView)findViewById(R.id.regtime_summary);
			// reg_time is inserted into the mycar_price_year format string, so the row's wording
			// comes from that resource.
			regtimeText.setText(String.format(getString(R.string.mycar_price_year), mycar.reg_time));
			
			TextView volumeText = (TextView)findViewById(R.id.volume_summary);
			volumeText.setText(mycar.getVolumeString(this));
			
			TextView carriableText = (TextView)findViewById(R.id.carriable_summary);
			carriableText.setText(mycar.getCarriableString(this));
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_info);
		
		findViewById(R.id.lyt_back).setOnClickListener(this);
		
		((TextView) findViewById(R.id.txt_title)).setText(R.string.mycar_info);

		ConfigAction cfgAction = (ConfigAction)mModel.getAction(AppModel.ActionType.ConfigAction);
		// The same configured number is read again in popupCustomService for the dialog and the
		// call.
		String custom_service = cfgAction.getmGlobalConfig().custom_service;
		
        TextView txt = (TextView) findViewById(R.id.text_custom_service);
        txt.setText(getString(R.string.btn_custom_service) + " " + custom_service);
        txt.setOnClickListener(this);
        
		// Runs after setContentView, because it looks up the summary views by id.
		updateAccordingToMyCar();
	}
	
	public void popupCustomService() 
	{
		// Built lazily on the first tap. The phone number is captured then, so later taps re-show
		// the same dialog with that number.
		if (mDialogCustomService == null) {
			ConfigAction cfgAction = (ConfigAction)mModel.getAction(AppModel.ActionType.ConfigAction);
			final String phone = cfgAction.getmGlobalConfig().custom_service;
			String msg = getString(R.string.msg_custom_service) + "\n" + phone;
			mDialogCustomService = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.title_custom_service)).setMessage(msg)
					.setPositiveButton(R.string.button_ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ACTION_CALL places the call directly instead of opening the
								// dialer, which needs the CALL_PHONE permission.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
								startActivity(intent);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.button_cancel, null).show();
		}  
		else {
			mDialogCustomService.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_custom_service:
			popupCustomService();
			break;
			
		case R.id.lyt_back:
			finish();
			break;
			
		default:
			break;
		}
	}
	
}
