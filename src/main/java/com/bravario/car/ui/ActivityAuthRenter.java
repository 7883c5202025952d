/*
 * Lets a renter upload an ID photo and a driver license photo, then submit them for verification.
 * setupViews builds the two slots with sample pictures, attaches the screen as an observer of the
 * user item and loads any images already stored on the user. doSubmit asks for both photos to be
 * present before popupProgress and requestPendingVerify. The update and error callbacks dismiss
 * mDialogProgress, and a successful update closes the screen. Slot numbers are 1 for the ID and 2
 * for the license.
 */
package com.bravario.car.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_User;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ActivityAuthRenter extends ActivityUploadBase implements Item_User.Item_UserObserver {

    private DisplayImageOptions mDisplayOptions;

    private ImageView mImageRenterId;
    private ImageView mImageDriverLicense;

    private ViewGroup mBarProgressUserId;
    private ViewGroup mBarProgressDriverLicense;

    private ProgressBar mProgressUserId;
    private TextView mProgressUserIdText;
    private ProgressBar mProgressDriverLicense;
    private TextView mProgressDriverLicenseText;


    @Override
    public void setupViews(Bundle savedInstanceState) {

        setContentView(R.layout.activity_auth_renter);

        mDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();

        ((TextView) findViewById(R.id.title_text)).setText(R.string.title_submit_renter_id);
        findViewById(R.id.title_back).setOnClickListener(this);

        ViewGroup barUserId = (ViewGroup) findViewById(R.id.bar_user_id);

        ViewGroup barDriverLicense = (ViewGroup) findViewById(R.id.bar_driver_license);
        findViewById(R.id.view_submit).setOnClickListener(this);

        mImageRenterId = (ImageView) barUserId.findViewById(R.id.upload_photo);
        mImageRenterId.setOnClickListener(this);
        mImageDriverLicense = (ImageView) barDriverLicense.findViewById(R.id.upload_photo);
        mImageDriverLicense.setOnClickListener(this);

        mBarProgressUserId = (ViewGroup) barUserId.findViewById(R.id.bar_upload_progress);
        mBarProgressDriverLicense = (ViewGroup) barDriverLicense.findViewById(R.id.bar_upload_progress);

        mProgressUserId = (ProgressBar) mBarProgressUserId.findViewById(R.id.upload_progress);
        mProgressUserIdText = (TextView) mBarProgressUserId.findViewById(R.id.upload_progress_title);
        mProgressDriverLicense = (ProgressBar)mBarProgressDriverLicense.findViewById(R.id.upload_progress);
        mProgressDriverLicenseText = (TextView)mBarProgressDriverLicense.findViewById(R.id.upload_progress_title);

        mImageRenterId.setImageResource(R.drawable.ic_driver_ic_sample);
        mImageDriverLicense.setImageResource(R.drawable.ic_driver_dl_sample);

        ((TextView) barUserId.findViewById(R.id.upload_title)).setText(R.string.photo_id_face);
        ((TextView) barDriverLicense.findViewById(R.id.upload_title)).setText(R.string.photo_driver_license);

        // Attached here and detached in onDestroy, so the observer callbacks below reach this
        // activity only while it exists.
        mItem_User.attach(this);

        Gson_User gson = mItem_User.getUser();
        if (gson != null) {
            // Unlike the owner screen, values are trimmed first, so whitespace-only sources are
            // not passed to the image loader.
            if (gson.id != null && gson.id.trim().length() > 0) {
                ImageLoader.getInstance().displayImage(gson.id, mImageRenterId, mDisplayOptions);
            }
            if (gson.driver_license != null && gson.driver_license.trim().length() > 0) {
                ImageLoader.getInstance().displayImage(gson.driver_license, mImageDriverLicense, mDisplayOptions);
            }
        }
    }

    /**
     * super.onDestroy runs before the observer is removed from mItem_User.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mItem_User.detach(this);
    }

    /**
     * Only slot 1 is checked. Every other number, such as the 2 passed for the license, resolves
     * to the license views; the two getters below follow the same rule.
     */
    public ImageView getImageView(int which) {
		return which == 1 ? mImageRenterId : mImageDriverLicense;
	}

	public View getProgressBar(int which) {
		return which == 1 ? mProgressUserId : mProgressDriverLicense;
	}
    public TextView getProgressText(int which) {
        return which == 1 ? mProgressUserIdText : mProgressDriverLicenseText;
    }

    /**
     * Called without its own progress state: the ID is checked first, then the license, and only
     * one prompt is toasted per attempt.
     */
    @Override
	public void doSubmit() {
        Gson_User user = mItem_User.getUser();
        // A stored value shorter than 10 characters counts as not uploaded. For example, an
        // 8-character id shows the ID prompt, and a 10-character one passes this check.
        if (user.id == null || user.id.length() < 10) {
            Toast.makeText(this, "请上传身份证照片先", Toast.LENGTH_LONG).show();
        } else {
            if (user.driver_license == null || user.driver_license.length() < 10) {
                Toast.makeText(this, "请上传驾驶证照片先", Toast.LENGTH_LONG).show();
            } else {
                // The request is sent with the phone number read from the user item.
                popupProgress(getString(R.string.msg_submitting_info));
                mItem_User.requestPendingVerify(mItem_User.getUserPhone());
            }
        }
    }

	/**
	 * Photo slots are matched by view identity. The back button is handled here and not finished
	 * directly.
	 */
	public void onClick(View v) {
        Utils.Log.d("ActivityAuthRenter on V clicked vid:"+v.getId());
		if (v == mImageRenterId) {
			dialogPhotoChooser(1);
		} else if (v == mImageDriverLicense) {
			dialogPhotoChooser(2);
		} else if (v.getId() == R.id.title_back) {
            Gson_User user = mItem_User.getUser();
            if (user != null && user.id != null && user.driver_license != null) {
                popupPendingAlert();
            }
		} else {
            // Every other click, including the view_submit button registered in setupViews, is
            // handled by the base class's onClick.
            super.onClick(v);
        }
	}
    /**
     * Login, reset and verification-code callbacks are not used by this screen and are left empty.
     */
    @Override
    public void onUserLoggedOn() {
    }

    @Override
    public void onUserLoggedFailed(String reason) {
    }

    @Override
    public void onUserLoggedOff() {
    }

    @Override
    public void onResetOK() {
    }

    @Override
    public void onResetFailed(String reason) {
    }

    @Override
    public void onVeriCodeGot(int valid_period) {
    }

    @Override
    public void onVeriCodePass() {
    }

    @Override
    public void onVeriCodeFailed() {
    }

    /**
     * The dialog is dismissed before finish, and only when it exists.
     */
    @Override
    public void onUpdateOK() {
        Utils.Log.d("ActivityAuthRenter onUpdateOK");
        if (mDialogProgress != null)
            mDialogProgress.dismiss();
        finish();
    }

    /**
     * On failure the dialog is dismissed but the screen stays open, so the user can try again.
     */
    @Override
    public void onUpdateFailed() {
        Utils.Log.d("ActivityAuthRenter onUpdateFailed");
        if (mDialogProgress != null)
            mDialogProgress.dismiss();
    }

    @Override
    public void onUserInfoUpdated(boolean success) {
    }
    /**
     * The base class handles every error first; this screen then dismisses its dialog and toasts
     * the error, but only for errors from the user item.
     */
    @Override
    public void onItemError(IItem item, AppConstants.ErrorNO err) {
        super.onItemError(item, err);
        if (item instanceof Item_User) {
            if (mDialogProgress != null)
                mDialogProgress.dismiss();
            Utils.ErrHandler.toastErrMsg(this, err);
        }
    }



}
