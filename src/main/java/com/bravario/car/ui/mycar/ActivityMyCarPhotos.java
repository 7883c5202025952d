/*
 * Manages eight car-photo slots: slot 0 is the cover and slots 1 to 7 are extra photos. A slot's
 * index doubles as its activity request code and as the last character of the upload operation
 * tag, so every uploader callback finds its slot's views by parsing that final digit. Tapping a
 * slot offers camera or gallery, onActivityResult resolves the image URI, and onPhotoChosen shows
 * a preview, resolves a file path and starts the upload. The compress, progress, success and
 * failure callbacks then drive that slot's progress overlay, and success also stores the uploaded
 * URL on the car. The camera output URI is kept in the saved instance state, because the activity
 * can be recreated while the camera app is in front.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ActivityMyCarPhotos extends BaseActivity 
									 implements View.OnClickListener, 
									 			FileUploadListener {
	private static final String TAG = "ActivityTenantAuth";
	/**
	 * Sets the size of all four per-slot view arrays and must equal the length of the car's photos
	 * array, or existing photos are not shown. Callbacks parse a single trailing character, so
	 * only indices 0 to 9 can be routed back.
	 */
	private static final int MYCAR_PHOTO_MAX = 8;
	/**
	 * Each request code equals its slot index. onActivityResult passes the code straight through
	 * as an array index, so the codes must stay within 0..MYCAR_PHOTO_MAX-1.
	 */
	private static final int REQUEST_CODE_MYCAR0 = 0;
	private static final int REQUEST_CODE_MYCAR1 = 1;
	private static final int REQUEST_CODE_MYCAR2 = 2;
	private static final int REQUEST_CODE_MYCAR3 = 3;
	private static final int REQUEST_CODE_MYCAR4 = 4;
	private static final int REQUEST_CODE_MYCAR5 = 5;
	private static final int REQUEST_CODE_MYCAR6 = 6;
	private static final int REQUEST_CODE_MYCAR7 = 7;
	/**
	 * Milliseconds the "uploaded" text stays visible before the slot's overlay is hidden.
	 */
	private static final int TEXT_SHOW_TIME = 3000;

	private MyCarAction mMyCarAction;
	private UserAction mUserAction;
	private UploaderAction mUploaderAction;
	
	// 选择图片
	private List<String> mItems;
	/**
	 * Output URI of the last camera capture. It is set in takePhoto, saved in onSaveInstanceState
	 * and restored in onCreate, and onActivityResult uses it when the result carries no URI.
	 */
	private Uri mUriPhotoChosen;
	
	private DisplayImageOptions mDisplayOptions;

	private Handler mHandler;
	
	/**
	 * This array and the three below are parallel and indexed by slot number.
	 */
	private ImageView[] mImageViews;

	private LinearLayout[] mProgressLayouts;
	
	private ProgressBar[] mProgressBars;
	
	private TextView[] mProgressTexts;
	
	private TextView mTextCoverAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored early so that a camera result delivered to a recreated activity can still
			// find its output URI.
			mUriPhotoChosen = savedInstanceState.getParcelable("uri_photo_chosen");
		}

		setHead(R.layout.head_base);
		setContent(R.layout.activity_mycar_photo);

		mMyCarAction = (MyCarAction) mAppModel.getAction(AppModel.ActionType.MyCarAction);
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		mUploaderAction = (UploaderAction) mAppModel.getAction(AppModel.ActionType.UploaderAction);
		// Registers for the upload callbacks that update the slot overlays.
		mUploaderAction.attach(this);
		
		// Options for showing already uploaded photos: memory and disk caching, subsampled
		// decoding, RGB_565 (2 bytes per pixel instead of 4) and a 300 ms fade-in.
		mDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
			.build();
		
		mHandler = new Handler();
		
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("uri_photo_chosen", mUriPhotoChosen);
	}

	private void initView() {
		this.findViewById(R.id.lyt_back).setOnClickListener(this);
		
		((TextView) findViewById(R.id.txt_title)).setText(R.string.upload_car_photos);

		mImageViews = new ImageView[MYCAR_PHOTO_MAX];
		mProgressLayouts = new LinearLayout[MYCAR_PHOTO_MAX];
		mProgressBars = new ProgressBar[MYCAR_PHOTO_MAX];
		mProgressTexts = new TextView[MYCAR_PHOTO_MAX];
		
		mImageViews[0] = (ImageView) findViewById(R.id.img_cover);
		mImageViews[0].setOnClickListener(this);
		mProgressLayouts[0] = (LinearLayout) findViewById(R.id.lyt_progress_cover);
		mProgressBars[0] = (ProgressBar) findViewById(R.id.progress_cover);
		mProgressTexts[0] = (TextView) findViewById(R.id.txt_progress_cover);
		// Hint shown over the empty cover slot; it is hidden once a cover image is displayed.
		mTextCoverAdd = (TextView) findViewById(R.id.txt_cover_add);
		
		mImageViews[1] = (ImageView) findViewById(R.id.img_photo2);
		mImageViews[1].setOnClickListener(this);
		mProgressLayouts[1] = (LinearLayout) findViewById(R.id.lyt_progress_photo2);
		mProgressBars[1] = (ProgressBar) findViewById(R.id.progress_photo2);
		mProgressTexts[1] = (TextView) findViewById(R.id.txt_progress_photo2);
		
		mImageViews[2] = (ImageView) findViewById(R.id.img_photo3);
		mImageViews[2].setOnClickListener(this);
		mProgressLayouts[2] = (LinearLayout) findViewById(R.id.lyt_progress_photo3);
		mProgressBars[2] = (ProgressBar) findViewById(R.id.progress_photo3);
		mProgressTexts[2] = (TextView) findViewById(R.id.txt_progress_photo3);
		
		mImageViews[3] = (ImageView) findViewById(R.id.img_photo4);
		mImageViews[3].setOnClickListener(this);
		mProgressLayouts[3] = (LinearLayout) findViewById(R.id.lyt_progress_photo4);
		mProgressBars[3] = (ProgressBar) findViewById(R.id.progress_photo4);
		mProgressTexts[3] = (TextView) findViewById(R.id.txt_progress_photo4);
		
		mImageViews[4] = (ImageView) findViewById(R.id.img_photo5);
		mImageViews[4].setOnClickListener(this);
		mProgressLayouts[4] = (LinearLayout) findViewById(R.id.lyt_progress_photo5);
		mProgressBars[4] = (ProgressBar) findViewById(R.id.progress_photo5);
		mProgressTexts[4] = (TextView) findViewById(R.id.txt_progress_photo5);
		
		mImageViews[5] = (ImageView) findViewById(R.id.img_photo6);
		mImageViews[5].setOnClickListener(this);
		mProgressLayouts[5] = (LinearLayout) findViewById(R.id.lyt_progress_photo6);
		mProgressBars[5] = (ProgressBar) findViewById(R.id.progress_photo6);
		mProgressTexts[5] = (TextView) findViewById(R.id.txt_progress_photo6);
		
		mImageViews[6] = (ImageView) findViewById(R.id.img_photo7);
		mImageViews[6].setOnClickListener(this);
		mProgressLayouts[6] = (LinearLayout) findViewById(R.id.lyt_progress_photo7);
		mProgressBars[6] = (ProgressBar) findViewById(R.id.progress_photo7);
		mProgressTexts[6] = (TextView) findViewById(R.id.txt_progress_photo7);
		
		mImageViews[7] = (ImageView) findViewById(R.id.img_photo8);
		mImageViews[7].setOnClickListener(this);
		mProgressLayouts[7] = (LinearLayout) findViewById(R.id.lyt_progress_photo8);
		mProgressBars[7] = (ProgressBar) findViewById(R.id.progress_photo8);
		mProgressTexts[7] = (TextView) findViewById(R.id.txt_progress_photo8);
		
		if (mMyCarAction.getMyCar() != null) {
			String[] photos = mMyCarAction.getMyCar().getPhotos();
			// Existing photos are loaded only when the array has exactly eight entries; a null
			// entry leaves its slot empty.
			if (photos != null && photos.length == mImageViews.length) {
				for (int i = 0; i < mImageViews.length; i++) {
					if (photos[i] != null) {
						ImageLoader.getInstance().displayImage(photos[i], mImageViews[i], mDisplayOptions);
						if (i == 0) {
							mTextCoverAdd.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_cover:
			selectPhoto(REQUEST_CODE_MYCAR0);
			break;

		case R.id.img_photo2:
			selectPhoto(REQUEST_CODE_MYCAR1);
			break;

		case R.id.img_photo3:
			selectPhoto(REQUEST_CODE_MYCAR2);
			break;

		case R.id.img_photo4:
			selectPhoto(REQUEST_CODE_MYCAR3);
			break;

		case R.id.img_photo5:
			selectPhoto(REQUEST_CODE_MYCAR4);
			break;

		case R.id.img_photo6:
			selectPhoto(REQUEST_CODE_MYCAR5);
			break;

		case R.id.img_photo7:
			selectPhoto(REQUEST_CODE_MYCAR6);
			break;

		case R.id.img_photo8:
			selectPhoto(REQUEST_CODE_MYCAR7);
			break;

		case R.id.lyt_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void selectPhoto(final int requestCode) {
		// The option list is built once. Its order fixes the mapping used below: index 0 is the
		// camera and index 1 is the gallery.
		if (mItems == null) {
			mItems = new ArrayList<String>();
			mItems.add(getString(R.string.list_item_camera));
			mItems.add(getString(R.string.select_from_gallery));
		}
		CautionDialog dialog = new CautionDialog(this, mItems, new CautionDialog.DialogMultiItemOnClickListener() {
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
			// First inserts an empty MediaStore image entry, so the camera writes its full-size
			// picture to that URI through EXTRA_OUTPUT. The entry name is the phone plus the
			// request code, e.g. code 3 gives "<phone>-requestCode-3".
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.setAction("android.media.action.IMAGE_CAPTURE");
			String phone = mUserAction.getUser().getPhone();
			String name = phone + "-requestCode-" + requestCode;
			ContentValues values = new ContentValues(3);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.DESCRIPTION, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, requestCode);
			// Assigned after launching, which still works because the result arrives later on the
			// same thread. If anything above throws (no camera app, failed insert), the exception
			// is logged, no activity starts and the stored URI is unchanged.
			mUriPhotoChosen = uri;
		} catch (Exception e) {
			LogUtil.w(TAG, "takePhoto error:" + e);
		}
	}

	private void openGallery(int requestCode) {
		try {
			// A PICK intent for any image type; only the case where no app can handle it is
			// caught.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction("android.intent.action.PICK");
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			LogUtil.w(TAG, "openGallery error:" + e);
		}
	}
	
	private void onPhotoChosen(Uri uri, int requestCode) {
		// The preview is shown from the URI before the path is checked, so a slot can show an
		// image even when the upload is refused with a toast.
		ImageLoaderUtil.getInstance().displayImage(uri.toString(), mImageViews[requestCode]);
		String filepath = getUriPath(uri);
		if (filepath == null || filepath.length() == 0) {
			LogUtil.w(TAG, "onPhotoChosen no filepath");
			Toast.makeText(this, getString(R.string.select_photo_failed), Toast.LENGTH_SHORT).show();
		}
		else {
			// The overlay appears with its bar hidden and a waiting text; onCompressing later
			// shows the bar.
			mProgressLayouts[requestCode].setVisibility(View.VISIBLE);
			mProgressBars[requestCode].setVisibility(View.GONE);
			mProgressTexts[requestCode].setText(R.string.upload_waiting);
			// requestCode goes to the uploader as the slot index, and the tag prefix is what the
			// callbacks below look for.
			mUploaderAction.uploadMyCarPhoto(mMyCarAction.getMyCarNo(), requestCode, mUserAction.getUser().getToken(), filepath, 
					"UploaderAction_uploadMyCarPhoto_");
		}
	}
	
	// 获取路径
	private String getUriPath(Uri uri) {
		// Returns null for a null URI, an unhandled scheme, or a content query that gives no row
		// or no DATA column. A URI with no scheme or a file scheme yields its path directly.
		String path = null;
		if (uri == null) {
			return path;
		}

		String scheme = uri.getScheme();
		if (scheme == null) {
			path = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			path = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			ContentResolver cr = this.getContentResolver();
			Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						path = cursor.getString(index);
					}
				}
				// Closed whether or not a row was found.
				cursor.close();
			}
		}

		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick leaves the slot unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// A gallery pick returns its URI in data. A camera that wrote to EXTRA_OUTPUT may return
		// no Intent or one without a URI, so the URI inserted in takePhoto is used instead.
		Uri uri = data != null ? data.getData() : null;
		if (uri == null) {
			uri = mUriPhotoChosen;
		}
		if (uri != null) {
			onPhotoChosen(uri, requestCode);
		}
	}

	// Uploader
	@Override
	public void onSuccess(String operation) {
	}

	@Override
	public void onSuccess(String operation, String url) {
		// The length check keeps both substrings non-empty. For example,
		// "UploaderAction_uploadMyCarPhoto_5" has 33 characters: its first 32 match the prefix and
		// the last one, "5", becomes index 5. A last character that stringToInt cannot parse gets
		// the -1 default and is skipped.
		if (operation != null && operation.length() > 1) {
			final int length = operation.length();
			final String UPLOADER_ACTION = "UploaderAction_uploadMyCarPhoto_";
			if (UPLOADER_ACTION.equals(operation.substring(0, length - 1))) {
				final int index = Utils.stringToInt(operation.substring(length - 1, length), -1);
				if (index != -1) {
					// Stores the uploaded URL for this slot on the car, then marks the slot as
					// uploaded and hides its overlay after TEXT_SHOW_TIME.
					mMyCarAction.updateMyCarPhoto(index, url, mUserAction.getUser());
					
					mProgressBars[index].setVisibility(View.GONE);
					mProgressTexts[index].setText(R.string.upload_uploaded);
					// The Handler was created on the main thread in onCreate, so the delayed hide
					// runs there; index is final so the Runnable can capture it.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mProgressLayouts[index].setVisibility(View.GONE);
						}
					}, TEXT_SHOW_TIME);
				}
			}
		}
	}

	@Override
	public void onProgress(int progress, String operation) {
		if (operation != null && operation.length() > 1) {
			final int length = operation.length();
			final String UPLOADER_ACTION = "UploaderAction_uploadMyCarPhoto_";
			if (UPLOADER_ACTION.equals(operation.substring(0, length - 1))) {
				final int index = Utils.stringToInt(operation.substring(length - 1, length), -1);
				if (index != -1) {
					// For example, progress 40 shows the uploading text followed by " 40%".
					mProgressTexts[index].setText(getString(R.string.upload_uploading) + " " + progress + "%");
				}
			}
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if (operation != null && operation.length() > 1) {
			final int length = operation.length();
			final String UPLOADER_ACTION = "UploaderAction_uploadMyCarPhoto_";
			if (UPLOADER_ACTION.equals(operation.substring(0, length - 1))) {
				final int index = Utils.stringToInt(operation.substring(length - 1, length), -1);
				if (index != -1) {
					// On failure the overlay stays visible with the failure text and is not
					// hidden.
					mProgressTexts[index].setText(R.string.upload_failed);
					mProgressBars[index].setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onCompressing(String operation) {
		if (operation != null && operation.length() > 1) {
			final int length = operation.length();
			final String UPLOADER_ACTION = "UploaderAction_uploadMyCarPhoto_";
			if (UPLOADER_ACTION.equals(operation.substring(0, length - 1))) {
				final int index = Utils.stringToInt(operation.substring(length - 1, length), -1);
				if (index != -1) {
					// The progress bar is shown first here, after onPhotoChosen had hidden it.
					mProgressBars[index].setVisibility(View.VISIBLE);
					mProgressTexts[index].setText(R.string.upload_compressing);
				}
			}
		}
	}

	@Override
	public void onCompressed(String operation) {
		if (operation != null && operation.length() > 1) {
			final int length = operation.length();
			final String UPLOADER_ACTION = "UploaderAction_uploadMyCarPhoto_";
			if (UPLOADER_ACTION.equals(operation.substring(0, length - 1))) {
				final int index = Utils.stringToInt(operation.substring(length - 1, length), -1);
				if (index != -1) {
					// Compression is done, so the text resets to 0% until onProgress reports real
					// values.
					mProgressTexts[index].setText(getString(R.string.upload_uploading) + " 0%");
				}
			}
		}
	}
	// Uploader END
	
}
