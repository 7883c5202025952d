/*
 * Lets the user attach three photos to the current car (an identity image, a driving licence and
 * an insurance document), uploads each one and shows its status in that photo's slot. A tap on a
 * slot opens a camera-or-gallery chooser through selectPhoto, which starts an activity with
 * request code 31, 33 or 34. onActivityResult passes the returned URI to onPhotoChosen, which
 * resolves a file path and starts the matching upload under an operation string. The
 * FileUploadListener callbacks use that same string to pick which slot's text and progress bar to
 * update, and on success hand the server result to UserAction or MyCarAction. Slots respond to
 * taps only while the car has not passed review.
 */
package com.bravario.car.ui.mycar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.UploaderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.FileUploadListener;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.ImageLoaderUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.view.CautionDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ActivityAuthInfo extends BaseActivity implements View.OnClickListener, FileUploadListener {

	private final static String TAG = "ActivityTenantAuth";
	/**
	 * Milliseconds the "uploaded" text stays visible before a posted Runnable hides it.
	 */
	private final static int TEXT_SHOW_TIME = 3000;

	private DisplayImageOptions mDisplayOptions;
	/**
	 * Content URI that takePhoto reserved for the camera to write into, read back in
	 * onActivityResult when the result carries no data URI. It holds only the latest camera
	 * request, whichever slot made it.
	 */
	private Uri mUriPhotoChosen;
	private MyCarAction mMyCarAction;
	private UserAction mUserAction;
	private UploaderAction mUploaderAction;
	/**
	 * Chooser entries, built on the first selectPhoto call and reused after that. Index 0 is the
	 * camera and index 1 the gallery, matching the branches in onDialogItemSelect.
	 */
	private List<String> mItems;
	/**
	 * Created on the main thread in onCreate and used to post the delayed hiding of each slot's
	 * status text.
	 */
	private Handler mHandler;

	private ImageView imgIdentity;
	private ImageView imgIdentityAdd;
	private TextView txtIdentity;
	private ProgressBar progressBarIdentity;
	private ImageView imgDrivingLicense;
	private ImageView imgDrivingLicenseAdd;
	private TextView txtDrivingLicense;
	private ProgressBar progressBarDrivingLicense;
	private ImageView imgInsurance;
	private ImageView imgInsuranceAdd;
	private TextView txtInsurance;
	private ProgressBar progressBarInsurance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_auth_info_layout);

		// These options apply only to the stored images loaded in initView. RGB_565 and in-sample
		// scaling keep bitmap memory down, and images fade in over 300 ms.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		mMyCarAction = (MyCarAction) mAppModel
				.getAction(AppModel.ActionType.MyCarAction);
		mUserAction = (UserAction) mAppModel
			.getAction(AppModel.ActionType.UserAction);
		mUploaderAction = (UploaderAction) mAppModel
			.getAction(AppModel.ActionType.UploaderAction);
		// Attaching here is what routes the upload callbacks (onCompressing, onProgress,
		// onSuccess, onFailure) to this activity, so it must happen before any upload starts.
		mUploaderAction.attach(this);
		mHandler = new Handler();

		initView();
	}

	private void initView() {
		findViewById(R.id.lyt_back).setOnClickListener(this);
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.mycar_auth_title);

		imgIdentity = (ImageView) findViewById(R.id.img_identity);
		// Each slot shows its stored image only when the stored string is non-empty, and that
		// string is passed as-is to the image loader as the source.
		if (!TextUtils.isEmpty(mUserAction.getUser().getId())) {
			ImageLoaderUtil.getInstance().displayImage(
					mUserAction.getUser().getId(), imgIdentity, mDisplayOptions);
		}
		imgIdentityAdd = (ImageView) findViewById(R.id.img_identity_add);
		txtIdentity = (TextView) findViewById(R.id.txt_identity);
		progressBarIdentity = (ProgressBar) findViewById(R.id.progress_bar_identity);

		imgDrivingLicense = (ImageView) findViewById(R.id.img_driving_license);
		if (!TextUtils.isEmpty(mMyCarAction.getMyCar().driving_license)) {
			ImageLoaderUtil.getInstance().displayImage(
					mMyCarAction.getMyCar().driving_license,
					imgDrivingLicense, mDisplayOptions);
		}
		imgDrivingLicenseAdd = (ImageView) findViewById(R.id.img_driving_license_add);
		txtDrivingLicense = (TextView) findViewById(R.id.txt_driving_license);
		progressBarDrivingLicense = (ProgressBar) findViewById(R.id.progress_bar_driving_license);
		
		imgInsurance = (ImageView) findViewById(R.id.img_insurance);
		if (!TextUtils.isEmpty(mMyCarAction.getMyCar().insurance)) {
			ImageLoaderUtil.getInstance().displayImage(
					mMyCarAction.getMyCar().insurance, imgInsurance, mDisplayOptions);
		}
		imgInsuranceAdd = (ImageView) findViewById(R.id.img_insurance_add);
		txtInsurance = (TextView) findViewById(R.id.txt_insurance);
		progressBarInsurance = (ProgressBar) findViewById(R.id.progress_bar_insurance);
		// A passed car is read-only: the add icons are hidden and the three slot layouts get no
		// click listener, so onClick never receives their ids.
		if(mMyCarAction.getMyCar().isPassed()){
			imgIdentityAdd.setVisibility(View.GONE);
			imgDrivingLicenseAdd.setVisibility(View.GONE);
			imgInsuranceAdd.setVisibility(View.GONE);
		}else{
			findViewById(R.id.lyt_identity).setOnClickListener(this);
			findViewById(R.id.lyt_driving_license).setOnClickListener(this);
			findViewById(R.id.lyt_insurance).setOnClickListener(this);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_identity:
			// These codes travel as the activity request code and come back to onPhotoChosen to
			// pick the slot, so the two sets of values must stay in sync.
			selectPhoto(31);
			break;
		case R.id.lyt_driving_license:
			selectPhoto(33);
			break;
		case R.id.lyt_insurance:
			selectPhoto(34);
			break;
		case R.id.lyt_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void selectPhoto(final int requestCode) {
		if (mItems == null) {
			mItems = new ArrayList<String>();
			mItems.add(getString(R.string.list_item_camera));
			mItems.add(getString(R.string.select_from_gallery));
		}
		// Any item index other than 0 or 1 does nothing.
		CautionDialog dialog = new CautionDialog(this, mItems,
				new CautionDialog.DialogMultiItemOnClickListener() {

					@Override
					public void onDialogItemSelect(int itemIndex) {
						if (itemIndex == 0) {
							takePhoto(requestCode);
						} else if (itemIndex == 1) {
							openGallery(requestCode);
						}
					}
				}, true);
		dialog.show();
	}

	private void takePhoto(int requestCode) {
		try {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The name is built from the user's phone and the request code, so the licence slot
			// gives "<phone>-requestCode-33".
			String filename = mUserAction.getUser().getPhone() + "-requestCode-"
					+ requestCode;
			ContentValues values = new ContentValues(3);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put(MediaStore.Images.Media.DESCRIPTION, filename);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// The insert reserves a MediaStore row and returns its content URI, which EXTRA_OUTPUT
			// tells the camera to write the JPEG into.
			Uri imageUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, requestCode);
			// The URI is stored only after the launch succeeds. Any exception in the block is only
			// logged, and the previous value is kept.
			this.mUriPhotoChosen = imageUri;
		} catch (Exception e) {
			LogUtil.w(TAG, "takePhoto error:" + e);
		}
	}

	private void openGallery(int requestCode) {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			LogUtil.w(TAG, "openGallery error:" + e);
		}
	}

	/**
	 * Shows the chosen image at once from its URI, then needs a real file path for the uploader.
	 * If getUriPath gives null or an empty string, no upload starts and a toast is shown. Request
	 * codes other than 31, 33 and 34 are ignored.
	 */
	private void onPhotoChosen(Uri result, int requestCode) {
		if(requestCode == 31){
			ImageLoaderUtil.getInstance().displayImage(result.toString(), imgIdentity);
			String filepath = getUriPath(result);
			if (filepath != null && filepath.length() != 0) {
				imgIdentityAdd.setVisibility(View.GONE);
				txtIdentity.setText(R.string.upload_waiting);
				// The operation string must equal the one the listener callbacks compare against,
				// or the slot's text and progress bar never update. The identity upload is keyed
				// by the user's phone.
				mUploaderAction.uploadUserId(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
						filepath, "UploaderAction_uploadUserId");
			} else {
				LogUtil.w(TAG, "onPhotoChosen no filepath");
				Toast.makeText(this, getString(R.string.select_photo_failed),
						Toast.LENGTH_SHORT).show();
			}
		}else if(requestCode == 33){
			ImageLoaderUtil.getInstance().displayImage(result.toString(), imgDrivingLicense);
			String filepath = getUriPath(result);
			if (filepath != null && filepath.length() != 0) {
				imgDrivingLicenseAdd.setVisibility(View.GONE);
				txtDrivingLicense.setText(R.string.upload_waiting);
				// The licence and insurance uploads are keyed by the car number from MyCarAction,
				// not by the phone.
				mUploaderAction.uploadMyCarDrivingLicense(mMyCarAction.getMyCarNo(), mUserAction.getUser().getToken(),
						filepath, "UploaderAction_uploadMyCarDrivingLicense");
			} else {
				LogUtil.w(TAG, "onPhotoChosen no filepath");
				Toast.makeText(this, getString(R.string.select_photo_failed),
						Toast.LENGTH_SHORT).show();
			}
		}else if(requestCode == 34){
			ImageLoaderUtil.getInstance().displayImage(result.toString(), imgInsurance);
			String filepath = getUriPath(result);
			if (filepath != null && filepath.length() != 0) {
				imgInsuranceAdd.setVisibility(View.GONE);
				txtInsurance.setText(R.string.upload_waiting);
				mUploaderAction.uploadMyCarInsurance(mMyCarAction.getMyCarNo(), mUserAction.getUser().getToken(),
						filepath, "UploaderAction_uploadMyCarInsurance");
			} else {
				LogUtil.w(TAG, "onPhotoChosen no filepath");
				Toast.makeText(this, getString(R.string.select_photo_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A null scheme or the file scheme uses the URI path directly. The content scheme reads the
	 * DATA column of the first row. Any other scheme, a null or empty cursor, or a missing column
	 * leaves null.
	 */
	private String getUriPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme == null) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.ImageColumns.DATA }, null, null,
						null);

				if (null != cursor) {
					if (cursor.moveToFirst()) {
						int index = cursor
								.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (index > -1) {
							path = cursor.getString(index);
						}
					}
					// The cursor is closed whether or not a row was found.
					cursor.close();
				}
			}
		}
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result does nothing, so the slot keeps its earlier image and text.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data != null ? data.getData() : null;
			if (uri != null) {
				onPhotoChosen(uri, requestCode);
			} else {
				// When an OK result carries no URI, as with a camera that wrote to
				// EXTRA_OUTPUT, the URI stored by takePhoto is used instead.
				if (mUriPhotoChosen != null) {
					onPhotoChosen(mUriPhotoChosen, requestCode);
				}
			}
		}
	}

	/******************** for uploads **********************/
	@Override
	public void onSuccess(String operation, String result) {
		// Each branch marks its slot as uploaded and hides that text after TEXT_SHOW_TIME (3000
		// ms). It also hides the progress bar and stores the server result through the matching
		// action.
		if ("UploaderAction_uploadUserId".equals(operation)) {
			txtIdentity.setText(R.string.upload_uploaded);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					txtIdentity.setVisibility(View.GONE);
				}

			}, TEXT_SHOW_TIME);
			progressBarIdentity.setVisibility(View.GONE);
			mUserAction.setUserId(result);
		} else if ("UploaderAction_uploadMyCarDrivingLicense".equals(operation)) {
			txtDrivingLicense.setText(R.string.upload_uploaded);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					txtDrivingLicense.setVisibility(View.GONE);
				}

			}, TEXT_SHOW_TIME);
			progressBarDrivingLicense.setVisibility(View.GONE);
			mMyCarAction.updateDrivingLicense(result, mUserAction.getUser());
		} else if ("UploaderAction_uploadMyCarInsurance".equals(operation)) {
			txtInsurance.setText(R.string.upload_uploaded);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					txtInsurance.setVisibility(View.GONE);
				}

			}, TEXT_SHOW_TIME);
			progressBarInsurance.setVisibility(View.GONE);
			mMyCarAction.updateInsurance(result, mUserAction.getUser());
		} 
		
	}

	/**
	 * This one-argument form has no work to do here; every slot update arrives through the
	 * two-argument onSuccess.
	 */
	@Override
	public void onSuccess(String operation) {
		// nothing
	}

	@Override
	public void onProgress(int percent, String operation) {
		// The percent is appended after the localized word, so 45 gives "<uploading> 45%".
		if ("UploaderAction_uploadUserId".equals(operation)) {
			txtIdentity.setText(getString(R.string.upload_uploading)
					+ " " + percent + "%");
		} else if ("UploaderAction_uploadMyCarDrivingLicense".equals(operation)) {
			txtDrivingLicense.setText(getString(R.string.upload_uploading)
					+ " " + percent + "%");
		} else if ("UploaderAction_uploadMyCarInsurance".equals(operation)) {
			txtInsurance.setText(getString(R.string.upload_uploading)
					+ " " + percent + "%");
		}
	}

	/**
	 * The progress bar is made visible only here, so it appears once compression begins. It is
	 * hidden again in onSuccess or onFailure.
	 */
	@Override
	public void onCompressing(String operation) {
		if ("UploaderAction_uploadUserId".equals(operation)) {
			progressBarIdentity.setVisibility(View.VISIBLE);
			txtIdentity.setText(R.string.upload_compressing);
		} else if ("UploaderAction_uploadMyCarDrivingLicense".equals(operation)) {
			progressBarDrivingLicense.setVisibility(View.VISIBLE);
			txtDrivingLicense.setText(R.string.upload_compressing);
		} else if ("UploaderAction_uploadMyCarInsurance".equals(operation)) {
			progressBarInsurance.setVisibility(View.VISIBLE);
			txtInsurance.setText(R.string.upload_compressing);
		}
	}

	@Override
	public void onCompressed(String operation) {
		// Shows 0% between the end of compression and the first progress callback.
		if ("UploaderAction_uploadUserId".equals(operation)) {
			txtIdentity.setText(getString(R.string.upload_uploading)
					+ " 0%");
		} else if ("UploaderAction_uploadMyCarDrivingLicense".equals(operation)) {
			txtDrivingLicense.setText(getString(R.string.upload_uploading)
					+ " 0%");
		} else if ("UploaderAction_uploadMyCarInsurance".equals(operation)) {
			txtInsurance.setText(getString(R.string.upload_uploading)
					+ " 0%");
		}
	}

	@Override
	public void onFailure(String operation, int errcode, String errstr) {
		// The add icon stays hidden after a failure. While the car is not passed, tapping the slot
		// again starts a new upload.
		if ("UploaderAction_uploadUserId".equals(operation)) {
			txtIdentity.setText(R.string.upload_failed);
			progressBarIdentity.setVisibility(View.GONE);
		} else if ("UploaderAction_uploadMyCarDrivingLicense".equals(operation)) {
			txtDrivingLicense.setText(R.string.upload_failed);
			progressBarDrivingLicense.setVisibility(View.GONE);
		} else if ("UploaderAction_uploadMyCarInsurance".equals(operation)) {
			txtInsurance.setText(R.string.upload_failed);
			progressBarInsurance.setVisibility(View.GONE);
		}
	}

}
