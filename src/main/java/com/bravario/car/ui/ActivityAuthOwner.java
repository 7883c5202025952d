/*
 * Shows an owner's three upload slots (ID card, driving license and insurance) with sample
 * pictures, then loads any image the user and car items already hold for them. Tapping a slot
 * calls dialogPhotoChooser with that slot's number: 1 for the ID, 3 for the license and 4 for
 * insurance. The getters below map the same numbers back to the slot's image, progress bar and
 * progress text. The back button closes the screen.
 */
package com.bravario.car.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ActivityAuthOwner extends ActivityUploadBase {

	/**
	 * Shared by every displayImage call here: memory and disk caching, IN_SAMPLE_INT downscaling,
	 * RGB_565 decoding (2 bytes per pixel instead of 4 for ARGB_8888) and a 300 ms fade-in.
	 */
	private DisplayImageOptions mDisplayOptions;

	private ImageView mImageOwnerId;
	private ImageView mImageDrivingLicense;
    private ImageView mImageInsurance;

    private ViewGroup mBarProgressUserId;
    private ViewGroup mBarProgressDrivingLicense;
    private ViewGroup mBarProgressInsurance;

	private ProgressBar mProgressUserId;
	private TextView mProgressUserIdText;
	private ProgressBar mProgressDrivingLicense;
    private TextView mProgressDrivingLicenseText;
	private ProgressBar mProgressInsurance;
    private TextView mProgressInsuranceText;

    /**
     * Car item fetched from the shared model in setupViews; its mGson_MyCar supplies the stored
     * license and insurance image sources.
     */
    private Item_MyCar mItem_MyCar;
	
	public void setupViews(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_auth_owner);
		
        mDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		
        // getOrNewItem is asked for the ITEM_MYCAR type, and the result is cast to Item_MyCar.
        mItem_MyCar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        
		((TextView) findViewById(R.id.title_text)).setText(R.string.mycar_auth_title);
		findViewById(R.id.title_back).setOnClickListener(this);

        
		ViewGroup barUserId = (ViewGroup) findViewById(R.id.bar_user_id);
        ViewGroup barDrivingLicense = (ViewGroup) findViewById(R.id.bar_driving_license);
        ViewGroup barInsurance = (ViewGroup) findViewById(R.id.bar_insurance);
		
		mImageOwnerId = (ImageView) barUserId.findViewById(R.id.upload_photo);
		mImageOwnerId.setOnClickListener(this);
		mImageDrivingLicense = (ImageView) barDrivingLicense.findViewById(R.id.upload_photo);
		mImageDrivingLicense.setOnClickListener(this);
        mImageInsurance = (ImageView) barInsurance.findViewById(R.id.upload_photo);
        mImageInsurance.setOnClickListener(this);
		
		mBarProgressUserId = (ViewGroup) barUserId.findViewById(R.id.bar_upload_progress);
		mBarProgressDrivingLicense = (ViewGroup) barDrivingLicense.findViewById(R.id.bar_upload_progress);
		mBarProgressInsurance = (ViewGroup) barInsurance.findViewById(R.id.bar_upload_progress);
		
		mProgressUserId = (ProgressBar) mBarProgressUserId.findViewById(R.id.upload_progress);
		mProgressUserIdText = (TextView) mBarProgressUserId.findViewById(R.id.upload_progress_title);
		mProgressDrivingLicense = (ProgressBar)mBarProgressDrivingLicense.findViewById(R.id.upload_progress);
        mProgressDrivingLicenseText = (TextView) mBarProgressDrivingLicense.findViewById(R.id.upload_progress_title);
        mProgressInsurance = (ProgressBar)mBarProgressInsurance.findViewById(R.id.upload_progress);
        mProgressInsuranceText = (TextView) mBarProgressInsurance.findViewById(R.id.upload_progress_title);
		
		// Sample drawables are set before any loading, so a slot whose stored value is null or
		// empty keeps its sample picture.
		mImageOwnerId.setImageResource(R.drawable.ic_driver_ic_sample);
		mImageDrivingLicense.setImageResource(R.drawable.ic_owner_dl_sample);
		mImageInsurance.setImageResource(R.drawable.ic_insurance_sample);
		
		((TextView) barUserId.findViewById(R.id.upload_title)).setText(R.string.photo_id_face);
        ((TextView) barDrivingLicense.findViewById(R.id.upload_title)).setText(R.string.photo_driving_license);
        ((TextView) barInsurance.findViewById(R.id.upload_title)).setText(R.string.photo_insurance);
        
        // The user's id field is passed to displayImage as the image source for the ID slot. An
        // empty string is skipped, but a blank one is not, since there is no trim here.
        Gson_User gson = mItem_User.getUser();
        if (gson != null) {
            if (gson.id != null && gson.id.length() > 0) {
                ImageLoader.getInstance().displayImage(gson.id, mImageOwnerId, mDisplayOptions);
            }
        }
        
        // Each car field is checked on its own, so a car with only an insurance image still shows
        // it while the license slot keeps its sample.
        Gson_MyCar mycar = mItem_MyCar.mGson_MyCar;
        if (mycar != null) {
            if (mycar.driving_license != null && mycar.driving_license.length() > 0) {
                ImageLoader.getInstance().displayImage(mItem_MyCar.mGson_MyCar.driving_license, mImageDrivingLicense, mDisplayOptions);
            }
            if (mycar.insurance != null && mycar.insurance.length() > 0) {
                ImageLoader.getInstance().displayImage(mItem_MyCar.mGson_MyCar.insurance, mImageInsurance, mDisplayOptions);
            }
        }
	}
	
	/**
	 * Nested ternary: 1 gives the ID image and 3 gives the license image. Any other value,
	 * including the 4 used for insurance or an unexpected 2, falls through to the insurance image.
	 */
	public ImageView getImageView(int which) {
		return which == 1 ? mImageOwnerId : (which == 3 ?  mImageDrivingLicense : mImageInsurance);
	}
	
	/**
	 * Uses the same slot-number mapping as getImageView and returns the ProgressBar inside that
	 * slot's progress bar group.
	 */
	public View getProgressBar(int which) {
		return which == 1 ? mProgressUserId : (which == 3 ?  mProgressDrivingLicense : mProgressInsurance);
	}
    public TextView getProgressText(int which) {
        return which == 1 ? mProgressUserIdText : (which == 3 ? mProgressDrivingLicenseText : mProgressInsuranceText);
    }
	
	public void doSubmit() { }
	
	/**
	 * Views are matched by identity for the three photo slots and by id only for the back button.
	 * Other clicks are ignored, and none are passed to the base class.
	 */
	public void onClick(View v) {
		if (v == mImageOwnerId) {
			dialogPhotoChooser(1);
		} else if (v == mImageDrivingLicense) {
			dialogPhotoChooser(3);
		} else if (v == mImageInsurance) {
            dialogPhotoChooser(4);
        } else if (v.getId() == R.id.title_back) {
			finish();
		}
	}

}
