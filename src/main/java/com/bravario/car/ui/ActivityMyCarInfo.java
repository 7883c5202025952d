/*
 * Shows a read-only summary of the user's car and a customer-service number that can be dialed.
 * onCreate gets the user, car and car-list items from the application model and then builds the
 * views. setupViews reads the service number from the global config item and fills the car summary
 * from Item_MyCar. The screen does not observe these items, so it shows the values present when it
 * was created. Tapping the service text opens a dialog whose OK button places a call.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;

public class ActivityMyCarInfo extends Activity implements View.OnClickListener,
	AppConstants
{
    private BravarioApplication mApp;
    private AppModel mModel;
    private Item_MyCar mItem_MyCar;
    private Item_User mItem_User;
    private Item_MyCarList mItem_MyCarList;
    private AlertDialog mDialogCustomService;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        mItem_MyCarList = (Item_MyCarList) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);
        setupViews(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }
    
    protected void onPause() {
        super.onPause();
    }

    public void onStart() {
        super.onStart();
    }
    
    public void onStop() {
        super.onStop();
    }
    
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills each summary row from the current car; when getMyCar returns null, every row keeps its
     * layout text.
     */
    private void updateAccordingToMyCar() {
    	Gson_MyCar mycar = mItem_MyCar.getMyCar();
    	if(mycar != null) {
        	TextView carnoText = (TextView) findViewById(R.id.carno_summary);
        	carnoText.setText(mycar.car_no);
        	
        	TextView modelText = (TextView) findViewById(R.id.model_summary);
        	modelText.setText(mycar.brand + " " + mycar.model);
        	
        	TextView gearboxText = (TextView) findViewById(R.id.gearbox_summary);
        	// Gearbox, volume and carriable texts are built by Gson_MyCar itself, which is given
        	// this context for resource lookup.
        	gearboxText.setText(mycar.getGearBoxString(this));
        	
        	TextView regtimeText = (TextView) findViewById(R.id.regtime_summary);
        	// The registration time is placed into the mycar_price_year format string, so the
        	// shown text depends on that resource's placeholder.
        	regtimeText.setText(String.format(getString(R.string.mycar_price_year), mycar.reg_time));
        	
        	TextView volumeText = (TextView) findViewById(R.id.volume_summary);
        	volumeText.setText(mycar.getVolumeString(this));
        	
        	TextView carriableText = (TextView) findViewById(R.id.carriable_summary);
        	carriableText.setText(mycar.getCarriableString(this));
    	}
    }
    
    private void setupViews(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_mycar_info);
    	
    	findViewById(R.id.title_back).setOnClickListener(this);
    	TextView textTitle = (TextView)findViewById(R.id.title_text);
    	textTitle.setText(R.string.mycar_info);

        Item_GlobalConfig gc = (Item_GlobalConfig) mModel
                .getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
        // The same config value is read again when the dialog is first built, so each shows the
        // number current at the moment it was read.
        String phone = gc.mGson_GlobalConfig.custom_service;
    	TextView tvCustomService = (TextView)findViewById(R.id.text_custom_service);
    	tvCustomService.setText(getString(R.string.btn_custom_service) + " " + phone);
    	tvCustomService.setOnClickListener(this);

    	// Runs last so the car rows are filled after the layout has been inflated.
    	updateAccordingToMyCar();
    }
    
    /**
     * Builds, shows and caches the dialog on the first call; later calls show the cached dialog.
     * The phone in its message and in its call intent therefore stays the one read on first use,
     * even if the config changes later.
     */
    public void popupCustomService() {
        if (mDialogCustomService == null) {
            Item_GlobalConfig gc = (Item_GlobalConfig) mModel
                    .getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
            final String phone = gc.mGson_GlobalConfig.custom_service;
            String msg = getString(R.string.msg_custom_service) + "\n" + phone;
            mDialogCustomService = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_custom_service))
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // ACTION_CALL dials the number directly instead of opening the
                                    // dialer, so the OK in this dialog is the only confirmation
                                    // step.
                                    Intent intent = new Intent(
                                            Intent.ACTION_CALL, Uri
                                                    .parse("tel:" + phone));
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.button_cancel, null)
                    .show();
        } else {
            mDialogCustomService.show();
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.text_custom_service:
			popupCustomService();
			break;
		}
	}
}
