/*
 * Shows the signed-in user's portrait, name, join time and signature from the UserAction's user,
 * and refreshes them when UserAction reports success for matching operation tags. Changing the
 * portrait is a chain of activity results. The chooser dialog starts the camera, which writes into
 * a new MediaStore entry, or a gallery pick, both under request code 19. onActivityResult sends
 * the chosen URI to a crop activity that writes to cropTempUri under request code 20, and that
 * crop result starts the upload through UploaderAction. Upload callbacks tagged
 * "UploaderAction_uploadUserPortrait" drive the status overlay, delete the cropped file and hide
 * the overlay after a delay.
 */
package com.bravario.car.ui.personal;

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
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UploaderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.action.listener.FileUploadListener;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.ImageLoaderUtil;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人资料显示界面
 */
public class ActivityPersonalInfo extends BaseActivity implements View.OnClickListener, ActionListener, FileUploadListener {
	
	// 头部
	private RelativeLayout lytBack;
	
	private TextView txtTitle;
	private TextView txtEditInfo;
	
	// 正文
	private ImageView imgPortrait;
	private ImageView imgCamera;
	/**
	 * Upload status overlay: made visible in uploadPortrait and hidden again by runnable after the
	 * upload ends.
	 */
	private LinearLayout lytPortraitUpload;
	private ProgressBar pgbPortraitUpload;
	private TextView txtPortraitUpload;
	
	private TextView txtName;
	private TextView txtRegisterTime;
	private TextView txtPersonalAbout;
		
	// 通用参数
	private UserAction mUserAction;
	private UploaderAction mUploaderAction;
	
	
	/**
	 * 默认的请求码为19，修改后为20
	 */	
	private Uri mUriPhotoChosen = null;
	/**
	 * MediaStore entry the crop activity writes into. It is created once in onPhotoChosen, reused
	 * for later crops, and kept across recreation through the saved instance state.
	 */
	private Uri cropTempUri = null;
	
	
	/**
	 * 消息相关
	 */
	private static final int UPLOAD_SHOW_TIME = 2000;
	
	/**
	 * Created in onCreate and used only to post runnable UPLOAD_SHOW_TIME (2000 ms) after an
	 * upload ends, so the final status text stays readable for two seconds.
	 */
	private Handler mHandler;
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			lytPortraitUpload.setVisibility(View.GONE);
		}
		
	};
	
	/* (non-Javadoc)
	 * @see com.bravario.car.ui.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else so a crop result (request 20) that arrives after the
		// activity was recreated still finds the output URI.
		if (savedInstanceState != null) {
			cropTempUri = savedInstanceState.getParcelable("cropTempUri");
		}
		setHead(R.layout.head_base_with_right);
		setContent(R.layout.activity_personal_info);
		
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		// Attached before updateUserInfo is called so the "UserAction_updateUserInfo" success
		// callback reaches onSuccess and refreshes the fields.
		mUserAction.attach(this);
    	mUserAction.updateUserInfo("UserAction_updateUserInfo");
		// 仅针对个人头像
		mUploaderAction = (UploaderAction) mAppModel.getAction(AppModel.ActionType.UploaderAction);
		mUploaderAction.attach(this);
		
		mHandler = new Handler();
		// Runs after mUserAction is set because initView reads mUserAction.getUser().
		initView();
	}

	/* (non-Javadoc)
	 * @see com.bravario.car.ui.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaching both actions stops callbacks from reaching views of a destroyed activity.
		mUserAction.detach(this);
		mUploaderAction.detach(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cropTempUri", cropTempUri);
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		// 头部
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.personal_information);
		
		txtEditInfo = (TextView) findViewById(R.id.txt_right_menu);
		txtEditInfo.setText(R.string.edit_information);
		txtEditInfo.setOnClickListener(this);
		// 正文
		imgPortrait = (ImageView) findViewById(R.id.img_portrait);
		// Loads the stored portrait address into imgPortrait, with default_portrait as the
		// placeholder.
		ImageLoaderUtil.getInstance().displayImage(mUserAction.getUser().getPortrait(), imgPortrait, R.drawable.default_portrait);
		
		imgCamera = (ImageView) findViewById(R.id.img_camera);
		imgCamera.setOnClickListener(this);
		
		lytPortraitUpload = (LinearLayout) findViewById(R.id.lyt_portrait_upload);
		pgbPortraitUpload = (ProgressBar) findViewById(R.id.pgb_portrait_upload);
		txtPortraitUpload = (TextView) findViewById(R.id.txt_portrait_upload);
		
		txtName = (TextView) findViewById(R.id.txt_name);
		if (!TextUtils.isEmpty(mUserAction.getUser().getReal_name()))
		{
			txtName.setText(mUserAction.getUser().getReal_name());
		}
		
		txtRegisterTime = (TextView) findViewById(R.id.txt_register_time);
		txtPersonalAbout = (TextView) findViewById(R.id.txt_personal_about);
		
		// updateValue sets the name again and also fills the join time and signature.
		updateValue();
	}
	
	/**
	 * 更新界面数值
	 */
	private void updateValue() {
		if (!TextUtils.isEmpty(mUserAction.getUser().getReal_name()))
		{
			txtName.setText(mUserAction.getUser().getReal_name());
		}
		if (!TextUtils.isEmpty(mUserAction.getUser().getJoin_tim()))
		{
			txtRegisterTime.setText(mUserAction.getUser().getJoin_tim());
		}
		// An empty signature hides its row instead of showing a blank line.
		if(!TextUtils.isEmpty(mUserAction.getUser().getSignature())) {
			txtPersonalAbout.setVisibility(View.VISIBLE);
			txtPersonalAbout.setText(mUserAction.getUser().getSignature());
		} else {
			txtPersonalAbout.setVisibility(View.GONE);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 顶部返回
		case R.id.lyt_back:
			finish();
			break;
		// 顶部点击编辑信息
		case R.id.txt_right_menu:
			// Edits happen in the edit screen; this screen catches up through the onSuccess
			// callbacks for the user operations.
			startActivity(new Intent(this, ActivityPersonalInfoEdit.class));
			break;
		// 用户头像及上传
		case R.id.img_camera:
			dialogPhotoChooser();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 选择照片的对话框
	 */
	private void dialogPhotoChooser() {
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.camera));
		items.add(getString(R.string.select_photos));
		
		CautionDialog dialog = new CautionDialog(this, items, 
				new CautionDialog.DialogMultiItemOnClickListener() {
					@Override
					public void onDialogItemSelect(int which) {
						// Cleared on every choice so a gallery result without a data URI cannot
						// fall back to an earlier camera entry.
						mUriPhotoChosen = null;
						// Index 0 is the camera item because it was added to items first.
						if (which == 0) {
							photoFromCamera();
						} else {
							photoFromGallery();
						}
					}
		}, true);
		dialog.show();
	}
	
	/**
	 * 从摄像头拍摄
	 */
	private void photoFromCamera() {
		try {
			// Camera and gallery share code 19; onActivityResult treats every code except 20 the
			// same way.
			int requestCode = 19;
			Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
			it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			String cameraPicPath = mUserAction.getUser().getPhone() + "-requestCode-" + requestCode;
			ContentValues values = new ContentValues(3);
			values.put(Media.DISPLAY_NAME, cameraPicPath);
			values.put(Media.DESCRIPTION, cameraPicPath);
			values.put(Media.MIME_TYPE, "image/jpeg");
			// The camera writes its full image into this empty MediaStore entry through
			// EXTRA_OUTPUT. Its result may carry no data URI, so the entry's URI is kept in
			// mUriPhotoChosen as a fallback.
			Uri uri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI,
					values);
			it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(it, requestCode);
			// save uri
			mUriPhotoChosen = uri;
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are only logged; the user sees no message.
			Utils.Log.e("navigation user head update photoFromCamera error:" + e);
		}
	}
	
	/**
	 * 从相册选择
	 */
	private void photoFromGallery() {
		try {
			int requestCode = 19;
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			// The pick result returns the chosen image as the Intent's data URI.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Utils.Log.e("navigation user head update photoFromGallery error:" + e);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The crop result is checked first; every other request code goes through the switch
		// below.
		if (requestCode == 20) {
			// 裁剪被取消时不上传
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			// 设置预览图,与存储的不同
			ImageLoader.getInstance().displayImage(cropTempUri.toString(), imgPortrait);
			// 上传
			uploadPortrait();
			return;
		}
		
		switch (resultCode) {
		case Activity.RESULT_OK:

			Uri uri = null;
			// A URI in the result Intent wins. A null Intent or an Intent without data uses
			// mUriPhotoChosen.
			if (data != null) {
				uri = data.getData();
			}
			if (uri == null) {
				uri = mUriPhotoChosen;
			}
			if (uri != null) {
				// requestCode is passed along, but onPhotoChosen does not read it.
				onPhotoChosen(uri, requestCode);
			}
			return;
		case Activity.RESULT_CANCELED:
			break;
		case Activity.RESULT_FIRST_USER:
			break;
		}
	}
	
	/**
	 * 调用系统的裁剪功能
	 * 
	 * @param uri
	 * @param which
	 */
	private void onPhotoChosen(Uri uri, int which) {
		// create a crop temp uri
		if (cropTempUri == null) {
			// The crop target uses a fixed "-requestCode-20" name, unlike the camera entry.
			String cameraPicPath = mUserAction.getUser().getPhone() + "-requestCode-20";
			ContentValues values = new ContentValues(3);
			values.put(Media.DISPLAY_NAME, cameraPicPath);
			values.put(Media.DESCRIPTION, cameraPicPath);
			values.put(Media.MIME_TYPE, "image/jpeg");
			cropTempUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		}
		/**
		 * crop picture
		 */

		Intent intent = new Intent("com.android.camera.action.CROP");
		// Crop settings: 1:1 aspect at 300x300. With return-data false the image is written to
		// cropTempUri rather than returned in the result Intent.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropTempUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// Its result arrives in onActivityResult under request code 20.
		startActivityForResult(intent, 20);
	}
	
	/**
	 * PORTRAIT : upload portrait
	 */
	private void uploadPortrait() {
		// The uploader takes a file path, so the crop output URI is first resolved to one.
		String filepath = getUriPath(cropTempUri);
		// If no path can be resolved, the upload is skipped and the overlay is never shown.
		if (filepath == null || filepath.length() == 0) {
			Utils.Log.e("NavigationDrawerFragment onPhotoChosen none filepath");
			return;
		}

		// UI
		lytPortraitUpload.setVisibility(View.VISIBLE);
		txtPortraitUpload.setText(getString(R.string.upload_waiting));
		// The progress bar stays hidden until onCompressing reports that compression has started.
		pgbPortraitUpload.setVisibility(View.GONE);

		// UploadAction
    	mUploaderAction.uploadUserPortrait(mUserAction.getUser().getPhone(),
    			mUserAction.getUser().getToken(), filepath, "UploaderAction_uploadUserPortrait");
	}
	
	/**
	 * 解析返回后的地址，从裁剪的数据库临时数据中获得
	 * 
	 * @param uri
	 * @return
	 */
	private String getUriPath(Uri uri) {
		String path = null;
		if (uri != null) {
			// A null or file scheme uses the URI path directly, a content scheme queries the DATA
			// column, and any other scheme returns null.
			String scheme = uri.getScheme();
			if (scheme == null)
				path = uri.getPath();
			else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { ImageColumns.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int index = cursor
								.getColumnIndex(ImageColumns.DATA);
						// getColumnIndex returns -1 when the column is absent, which leaves path
						// null.
						if (index > -1)
							path = cursor.getString(index);
					}
					// The cursor is closed whether or not a row was found.
					cursor.close();
				}
			}
		}
		return path;
	}

	/**
	 * delete temp file
	 */
	private void deleteTempFile() {
		// Removes the cropped file; cropTempUri is not cleared, so the next crop reuses the same
		// entry.
		File f = new File(getUriPath(cropTempUri));
		if (f != null) {
			f.delete();
		}
	}

	@Override
	public void onProgress(int progress, String operation) {
		// Listener callbacks are shared across operations, so only the portrait upload tag updates
		// the overlay.
		if ("UploaderAction_uploadUserPortrait".equals(operation))
		{
			// For example, progress 45 shows the uploading text followed by " 45%".
			txtPortraitUpload.setText(getString(R.string.upload_uploading) + " " + progress + "%");
		}
	}

	@Override
	public void onCompressing(String operation) {
		if ("UploaderAction_uploadUserPortrait".equals(operation))
		{
			// The spinner appears once compression starts.
			pgbPortraitUpload.setVisibility(View.VISIBLE);
			txtPortraitUpload.setText(getString(R.string.upload_compressing));
		}
	}

	@Override
	public void onCompressed(String operation) {
		if ("UploaderAction_uploadUserPortrait".equals(operation))
		{
			pgbPortraitUpload.setVisibility(View.VISIBLE);
			// Compression is done; the text resets to 0% until onProgress reports more.
			txtPortraitUpload.setText(getString(R.string.upload_uploading) + " 0%");
		}
	}

	@Override
	public void onSuccess(String operation) {
    	// A full user refresh updates every field; the signature and submit-info results below
    	// each update only their own field.
    	if("UserAction_updateUser".equals(operation) ||
    	   "UserAction_updateUserInfo".equals(operation)) {    		
    		updateValue();
    	}
    	else if("UserAction_updateSignature".equals(operation))
    	{
    		if(!TextUtils.isEmpty(mUserAction.getUser().getSignature())) {
    			txtPersonalAbout.setVisibility(View.VISIBLE);
    			txtPersonalAbout.setText(mUserAction.getUser().getSignature());
    		} else {
    			txtPersonalAbout.setVisibility(View.GONE);
    		}
    	}
    	else if("UserAction_submitUserInfo".equals(operation))
    	{
        	if (!TextUtils.isEmpty(mUserAction.getUser().getReal_name())) {
    			txtName.setText(mUserAction.getUser().getReal_name());
    		}
    	}
	}
	
	@Override
	public void onSuccess(String operation, String url) {
		// UI
		if ("UploaderAction_uploadUserPortrait".equals(operation))
		{
	    	// Records the new portrait address on the user; imgPortrait already shows the local
	    	// crop preview.
	    	mUserAction.setUserPortrait(url);		
			txtPortraitUpload.setText(getResources().getText(R.string.upload_uploaded));
			pgbPortraitUpload.setVisibility(View.GONE);
			// delete temp file
			deleteTempFile();

			// The overlay closes two seconds after success, as it does after failure.
			mHandler.postDelayed(runnable, UPLOAD_SHOW_TIME);
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("UploaderAction_uploadUserPortrait".equals(operation))
		{
			pgbPortraitUpload.setVisibility(View.GONE);
			// The failure text replaces the status, and the cropped file is still removed.
			txtPortraitUpload.setText(getString(R.string.upload_failed));
			// delete temp file
			deleteTempFile();

			mHandler.postDelayed(runnable, UPLOAD_SHOW_TIME);
		}
	}
}
