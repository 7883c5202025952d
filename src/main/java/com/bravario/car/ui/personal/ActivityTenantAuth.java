/*
 * Collects the renter's ID photo and driver license photo, uploads each one, and then submits the
 * account for verification. Tapping a slot opens a two-item chooser. The camera writes into a new
 * MediaStore row and the gallery picks an existing image; both return through onActivityResult
 * with request code 31 for the ID or 32 for the license. onPhotoChosen turns the uri into a file
 * path and starts the matching upload. The upload callbacks, matched by operation string, update
 * that slot's spinner and text and store the result on the user, which the submit check then
 * reads.
 */
package com.bravario.car.ui.personal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UploaderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.action.listener.FileUploadListener;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.ImageLoaderUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.view.CautionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * auth renter or user
 * 
 */
public class ActivityTenantAuth extends BaseActivity implements View.OnClickListener,
        ActionListener, FileUploadListener {

    private static final String TAG = "ActivityTenantAuth";
    /**
     * Value put under the "category" extra by launchActivityForMemberAuth. A successful submit
     * then continues to ActivityMemberAuth instead of only closing.
     */
    private static final String CATEGORY_LAUNCH_FOR_MEMBER_AUTH = "launch_for_member_auth";
    private RelativeLayout lytBack;
    private TextView txtTitle;
    private RelativeLayout lytID;
    private ImageView imgID;
    private ImageView imgIDAdd;
    private TextView txtID;
    private ProgressBar pgbID;
    private RelativeLayout lytDriverLicense;
    private ImageView imgDriverLicense;
    private ImageView imgDriverLicenseAdd;
    private TextView txtDriverLicense;
    private ProgressBar pgbDriverLicense;
    private Button btnSubmit;

    private UserAction mUserAction;
    private UploaderAction mUploaderAction;

    /**
     * Chooser labels, built on the first selectPhoto and reused afterwards. Index 0 is the camera
     * and index 1 the gallery, which matches the switch in the dialog listener.
     */
    private List<String> mItems;

    /**
     * MediaStore row handed to the camera through EXTRA_OUTPUT. It is never cleared here, so a
     * later RESULT_OK with no result uri reuses the last camera uri.
     */
    private Uri mUriPhotoChosen;

    /**
     * Milliseconds the "uploaded" text stays visible before it is hidden: 3 * 1000 = 3000.
     */
    private static final int TEXT_SHOW_TIME = 3 * 1000;
    /**
     * Created in onCreate on the main thread, so the hide runnables posted by the upload callbacks
     * run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Null when the screen is started without the extra, in which case the member-auth hand-off is
     * skipped.
     */
    private String mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_renter_auth);

        // Both actions come from the shared app model and are attached so their callbacks reach
        // this activity. onDestroy detaches them again.
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);
        mUploaderAction = (UploaderAction) mAppModel
                .getAction(AppModel.ActionType.UploaderAction);
        mUploaderAction.attach(this);
        mHandler = new Handler();

        mCategory = getIntent().getStringExtra(
                "category");
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUserAction.detach(this);
        mUploaderAction.detach(this);
    }

    private void initView() {
        lytBack = (RelativeLayout) this.findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.tenant_auth);

        lytID = (RelativeLayout) findViewById(R.id.lyt_ID);
        lytID.setOnClickListener(this);
        imgID = (ImageView) findViewById(R.id.img_ID);
        imgIDAdd = (ImageView) findViewById(R.id.img_ID_add);
        txtID = (TextView) findViewById(R.id.txt_ID);
        pgbID = (ProgressBar) findViewById(R.id.pgb_ID);

        lytDriverLicense = (RelativeLayout) findViewById(R.id.lyt_driver_license);
        lytDriverLicense.setOnClickListener(this);
        imgDriverLicense = (ImageView) findViewById(R.id.img_driver_license);
        imgDriverLicenseAdd = (ImageView) findViewById(R.id.img_driver_license_add);
        txtDriverLicense = (TextView) findViewById(R.id.txt_driver_license);
        pgbDriverLicense = (ProgressBar) findViewById(R.id.pgb_driver_license);

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        // The id and driver_license fields hold the values saved by the upload callbacks, so a
        // non-empty value means that slot is already done. Its image is shown and the add icon and
        // hint are hidden.
        if (!TextUtils.isEmpty(mUserAction.getUser().getId())) {
            ImageLoaderUtil.getInstance().displayImage(
                    mUserAction.getUser().getId(), imgID);
            imgIDAdd.setVisibility(View.GONE);
            txtID.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mUserAction.getUser().getDriver_license())) {
            ImageLoaderUtil.getInstance().displayImage(
                    mUserAction.getUser().getDriver_license(), imgDriverLicense);
            imgDriverLicenseAdd.setVisibility(View.GONE);
            txtDriverLicense.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lyt_back:
            finish();
            break;
        case R.id.lyt_ID:
            // request code for the ID photo
            selectPhoto(31);
            break;
        case R.id.lyt_driver_license:
            // request code for the driver license photo
            selectPhoto(32);
            break;
        case R.id.btn_submit:
            // The ID is checked before the license, so with both missing only the ID toast
            // appears.
            if (TextUtils.isEmpty(mUserAction.getUser().getId())) {
                Toast.makeText(this, R.string.please_upload_id_image_first,
                        Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mUserAction.getUser()
                    .getDriver_license())) {
                Toast.makeText(this,
                        R.string.please_upload_driving_license_image_first,
                        Toast.LENGTH_SHORT).show();
            } else {
                showProgress();
                // A new bean carrying only the verify status PENDING is sent. The reply comes back
                // to onSuccess(String) or onFailure under "UserAction_updateUser".
                UserBean userBean = new UserBean();
                userBean.setVerify_status("PENDING");
                mUserAction.updateUser(userBean,
                        "UserAction_updateUser");
            }
            break;
        default:
            break;
        }
    }

    /**
     * The request code is captured by the dialog listener, so either source reports back under the
     * same code.
     */
    private void selectPhoto(final int requestCode) {
        if (mItems == null) {
            mItems = new ArrayList<String>();
            mItems.add(getString(R.string.list_item_camera));
            mItems.add(getString(R.string.select_from_gallery));
        }
        CautionDialog dialog = new CautionDialog(this, mItems,
                new CautionDialog.DialogMultiItemOnClickListener() {
                    @Override
                    public void onDialogItemSelect(int itemIndex) {
                        switch (itemIndex) {
                        case 0:
                            takePhoto(requestCode);
                            break;
                        case 1:
                            openGallery(requestCode);
                            break;
                        default:
                            break;
                        }
                    }
                }, true);
        dialog.show();
    }

    /**
     * Any exception here, including a failed MediaStore insert, is only logged, so the tap has no
     * visible effect.
     */
    private void takePhoto(int requestCode) {
        try {
            Intent imageCaptureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            imageCaptureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // Row name is the phone followed by the request code, for example
            // "<phone>-requestCode-31" for the ID slot. It is used for both DISPLAY_NAME and
            // DESCRIPTION.
            String name = mUserAction.getUser().getPhone()
                    + "-requestCode-"
                    + requestCode;
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.DESCRIPTION, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The camera saves the full image into this new row. The uri is kept because the
            // camera result may arrive without data.
            Uri url = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, url);
            startActivityForResult(imageCaptureIntent, requestCode);
            // Assigned only after startActivityForResult returns, so an exception thrown earlier
            // leaves the previous uri in place.
            mUriPhotoChosen = url;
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
     * The preview loads from the uri before the path check, so the slot shows the image even when
     * no upload starts. Request codes other than 31 and 32 are ignored.
     */
    private void onPhotoChosen(Uri uri, int requestCode) {
        if (requestCode == 31) {
            ImageLoaderUtil.getInstance().displayImage(uri.toString(), imgID);
            String filepath = getUriPath(uri);
            // The uploader takes a file path, so a uri that maps to a null or empty path stops
            // here. In that case the ID slot shows a toast and the license slot only logs.
            if (filepath != null && filepath.length() != 0) {
                imgIDAdd.setVisibility(View.GONE);
                txtID.setVisibility(View.VISIBLE);
                txtID.setText(R.string.upload_waiting);
                // The operation string tags this upload, and every callback below compares against
                // it to decide which slot to update.
                mUploaderAction.uploadUserId(mUserAction.getUser().getPhone(),
                        mUserAction.getUser().getToken(), filepath,
                        "UploaderAction_uploadUserId");
            } else {
                LogUtil.w(TAG, "onPhotoChosen no filepath");
                Toast.makeText(this, getString(R.string.select_photo_failed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 32) {
            ImageLoaderUtil.getInstance().displayImage(uri.toString(),
                    imgDriverLicense);
            String filepath = getUriPath(uri);
            if (filepath != null && filepath.length() != 0) {
                imgDriverLicenseAdd.setVisibility(View.GONE);
                txtDriverLicense.setVisibility(View.VISIBLE);
                txtDriverLicense.setText(R.string.upload_waiting);
                mUploaderAction.uploadUserDriverLicense(mUserAction.getUser()
                        .getPhone(), mUserAction.getUser().getToken(),
                        filepath, "UploaderAction_uploadUserDriverLicense");
            } else {
                LogUtil.w(TAG, "onPhotoChosen no filepath");
            }
        }
    }

    /**
     * A uri with no scheme or a file scheme yields its path directly. A content uri is looked up
     * through the DATA column of the first row. A null uri, any other scheme, a null cursor, an
     * empty result or a missing column all return null.
     */
    private String getUriPath(Uri uri) {
        String filepath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null) {
                filepath = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                filepath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[] { MediaStore.Images.ImageColumns.DATA }, null, null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            filepath = cursor.getString(index);
                        }
                    }
                    // Closed inside the null check once the first row has been read or found
                    // missing.
                    cursor.close();
                }
            }
        }
        return filepath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. A missing intent or a null getData() falls back to the
        // camera uri.
        if (resultCode == RESULT_OK) {
            Uri uri = data != null ? data.getData() : null;
            if (uri != null) {
                onPhotoChosen(uri, requestCode);
            } else if (mUriPhotoChosen != null) {
                // no result uri: use the uri handed to the camera
                onPhotoChosen(mUriPhotoChosen, requestCode);
            }
        }
    }

    @Override
    public void onSuccess(String operation, String filepath) {
        if ("UploaderAction_uploadUserId".equals(operation)) {
            txtID.setText(getResources().getText(R.string.upload_uploaded));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtID.setVisibility(View.GONE);
                }
            }, TEXT_SHOW_TIME);
            pgbID.setVisibility(View.GONE);
            mUserAction.setUserId(filepath);
        } else if ("UploaderAction_uploadUserDriverLicense"
                .equals(operation)) {
            txtDriverLicense
                    .setText(getResources().getText(R.string.upload_uploaded));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtDriverLicense.setVisibility(View.GONE);
                }
            }, TEXT_SHOW_TIME);
            pgbDriverLicense.setVisibility(View.GONE);
            mUserAction.setUserDriverLicense(filepath);
        }
    }

    @Override
    public void onProgress(int progress, String operation) {
        if ("UploaderAction_uploadUserId".equals(operation)) {
            txtID.setText(getString(R.string.upload_uploading) + " " + progress
                    + "%");
        } else if ("UploaderAction_uploadUserDriverLicense"
                .equals(operation)) {
            txtDriverLicense.setText(getString(R.string.upload_uploading) + " "
                    + progress + "%");
        }
    }

    @Override
    public void onCompressing(String operation) {
        if ("UploaderAction_uploadUserId".equals(operation)) {
            pgbID.setVisibility(View.VISIBLE);
            txtID.setText(getString(R.string.upload_compressing));
        } else if ("UploaderAction_uploadUserDriverLicense"
                .equals(operation)) {
            pgbDriverLicense.setVisibility(View.VISIBLE);
            txtDriverLicense.setText(getString(R.string.upload_compressing));
        }
    }

    @Override
    public void onCompressed(String operation) {
        if ("UploaderAction_uploadUserId".equals(operation)) {
            txtID.setText(getString(R.string.upload_uploading) + " 0%");

        } else if ("UploaderAction_uploadUserDriverLicense"
                .equals(operation)) {
            txtDriverLicense.setText(getString(R.string.upload_uploading)
                    + " 0%");
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String errMsg) {
        if ("UploaderAction_uploadUserId".equals(operation)) {
            txtID.setText(getResources().getText(R.string.upload_failed));
            pgbID.setVisibility(View.GONE);
        } else if ("UploaderAction_uploadUserDriverLicense"
                .equals(operation)) {
            txtDriverLicense.setText(getResources().getText(
                    R.string.upload_failed));
            pgbDriverLicense.setVisibility(View.GONE);
        } else if ("UserAction_updateUser".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(String operation) {
        if ("UserAction_updateUser".equals(operation)) {
            dismissProgress();
            if (mUserAction.getUser().getVerify_status().equals("PENDING")
                    || mUserAction.getUser().getVerify_status().equals("PASS")) {
                // Started through launchActivityForMemberAuth, so the member auth screen is opened
                // before this one finishes.
                if (CATEGORY_LAUNCH_FOR_MEMBER_AUTH.equals(mCategory)) {
                    startActivity(new Intent(this,
                    		ActivityMemberAuth.class));
                }
                finish();
            }
        }
    }
    
    /**
     * 会员认证需要先验证是否为租客
     * The user auth first step
     * @param activity
     */
    public static void launchActivityForMemberAuth(Activity activity){
    	// Adds the category extra so that a successful submit continues to ActivityMemberAuth.
    	Intent intent = new Intent(activity,ActivityTenantAuth.class);
    	intent.putExtra("category", CATEGORY_LAUNCH_FOR_MEMBER_AUTH);
    	activity.startActivity(intent);
    }
}
