/*
 * Lets the user edit the free-text directions for reaching their car and submit them through the
 * shared car item. onCreate gets the Item_MyCar from the application model, registers this
 * activity as its observer and creates an empty Gson_MyCar to hold changes; onDestroy unregisters
 * it. Saving copies the edited text, the car number and the user's phone into that change object,
 * shows a spinner the user cannot cancel, and calls updateMyCar. The observer callbacks then close
 * the spinner and show the result, and only a successful update closes the screen.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class ActivityMyCarHowGet extends Activity implements
	View.OnClickListener,
	AppConstants, 
	Item_MyCar.Item_MyCarObserver
{
    private BravarioApplication mApp;
    private AppModel mModel;
    protected ProgressDialog mDialogProgress;
    private Item_MyCar mItem_MyCar;
    /**
     * Change set sent on save. It is created once per activity and refilled on every save, so it
     * carries only how_get, car_no and owner_phone as set in onClick.
     */
    private Gson_MyCar mGson_MyCarChanged;
    private EditText mEditHowGet;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        
        mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        // Registered here so the update callbacks below reach this screen; onDestroy detaches it,
        // which keeps attach and detach paired over the activity's life.
        mItem_MyCar.attach(this);

        mGson_MyCarChanged = new Gson_MyCar();
    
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
        mItem_MyCar.detach(this);
    }

    private void setupViews(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_mycar_howget);
    	
    	findViewById(R.id.title_back).setOnClickListener(this);
    	findViewById(R.id.view_save).setOnClickListener(this);
    	
    	TextView textTitle = (TextView)findViewById(R.id.title_text);
    	textTitle.setText(R.string.mycar_howget_title);
    	
    	mEditHowGet = (EditText)findViewById(R.id.edit_howget);
    	// A null or empty stored value leaves the field at its layout default instead of setting
    	// blank text.
    	if(mItem_MyCar.mGson_MyCar.how_get != null && mItem_MyCar.mGson_MyCar.how_get.length() > 0) {
    		mEditHowGet.setText(mItem_MyCar.mGson_MyCar.how_get);
    	}
    }

    protected void popupProgress(String msg) {
        // The dialog is built once, on first use, and reused; later calls only change the message
        // and show it again.
        if (mDialogProgress == null) {
            mDialogProgress = new ProgressDialog(this);
            mDialogProgress
            	.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogProgress.setCancelable(false);
        }
        mDialogProgress.setMessage(msg);
        mDialogProgress.show();
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.view_save:
			mGson_MyCarChanged.how_get = mEditHowGet.getText().toString();
			// Compared against the stored value. If nothing was typed and the stored value is
			// null, "".equals(null) is false, so an empty string is still submitted.
			if(mGson_MyCarChanged.how_get.equals(mItem_MyCar.mGson_MyCar.how_get)) {
				Toast.makeText(this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Car number and owner phone are read from the car and user items on each save rather
			// than kept from creation.
			mGson_MyCarChanged.car_no = mItem_MyCar.getMyCarNo();
			Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mGson_MyCarChanged.owner_phone = user.getUserPhone();
			
			popupProgress(getString(R.string.msg_submitting_info));
			// The screen stays open here; one of the callbacks below closes the spinner once the
			// item reports back.
			mItem_MyCar.updateMyCar(mGson_MyCarChanged);
			break;
		}
	}
	
	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarHowGet onMyCarUpdateOK...");
        // 关闭提醒对话框
        mDialogProgress.dismiss();
        
        Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
        // Only the success path closes the screen; on failure the user stays on it with the edited
        // text and can save again.
        finish();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarHowGet onMyCarUpdateFailed...");
        // 关闭提醒对话框
        mDialogProgress.dismiss();
        
        Toast.makeText(this, R.string.msg_submit_info_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
        Utils.Log.d("ActivityMyCarHowGet onItemError err:" + err);
        // Errors from other item types are ignored. The null check covers errors that arrive
        // before any save has created the spinner.
        if (item instanceof Item_MyCar) {
        	Utils.ErrHandler.toastErrMsg(this, err);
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

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {
	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {
	}

	@Override
	public void onCoverUpdated() {
	}
}
