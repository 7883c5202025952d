/*
 * Base activity for screens where the user attaches user and car photos and uploads them through
 * the shared uploader item. One slot index, equal to the request code, ties the steps together.
 * dialogPhotoChooser starts a camera or gallery activity with that code, and onActivityResult
 * passes the returned Uri to onPhotoChosen. onPhotoChosen previews the image, resolves a file path
 * and calls the matching upload method. The uploader's observer callbacks then report progress for
 * the same slot, while subclasses supply the per-slot views and the submit action.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_Uploader;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public abstract class ActivityUploadBase extends Activity implements View.OnClickListener,
                                                    Item_Uploader.Item_UploaderObserver {
    
    protected AlertDialog mDialogPendingAlert;
    protected ProgressDialog mDialogProgress;

    protected static final int REQUESTCODE_MIN = 1;
    /**
     * Request codes double as slot indices into the per-slot arrays: codes run from 1 to 12,
     * MYCAR0 to MYCAR7 (5 to 12) map to car photo positions 0 to 7, and REQUESTCODE_MAX (13) is
     * the array length, so index 0 is never used.
     */
    protected static final int REQUESTCODE_USERID = REQUESTCODE_MIN + 0;
    protected static final int REQUESTCODE_DRIVERLICENSE = REQUESTCODE_MIN + 1;
    protected static final int REQUESTCODE_DRIVINGLICENSE = REQUESTCODE_MIN + 2;
    protected static final int REQUESTCODE_INSURANCE = REQUESTCODE_MIN + 3;
    protected static final int REQUESTCODE_MYCAR0 = REQUESTCODE_MIN + 4;
    protected static final int REQUESTCODE_MYCAR1 = REQUESTCODE_MIN + 5;
    protected static final int REQUESTCODE_MYCAR2 = REQUESTCODE_MIN + 6;
    protected static final int REQUESTCODE_MYCAR3 = REQUESTCODE_MIN + 7;
    protected static final int REQUESTCODE_MYCAR4 = REQUESTCODE_MIN + 8;
    protected static final int REQUESTCODE_MYCAR5 = REQUESTCODE_MIN + 9;
    protected static final int REQUESTCODE_MYCAR6 = REQUESTCODE_MIN + 10;
    protected static final int REQUESTCODE_MYCAR7 = REQUESTCODE_MIN + 11;
    protected static final int REQUESTCODE_MAX = REQUESTCODE_MIN + 12;
    
    protected String[] mUploadedUrls; // urls of uploaded photos.
    /**
     * Uri last chosen for each slot, kept so a failed upload can be retried from the same image.
     */
    protected Uri[] mToUploadUris;
    /**
     * 1 while the uploader reports an upload in progress for the slot (set in onUploadStart), 0
     * once it ends; onItemError uses it to fail only running slots.
     */
    private int[] mUploadRunning;
    
    /*
     * Concrete sub classes implement.
     */
    public abstract void setupViews(Bundle savedInstanceState);
    public abstract void doSubmit();
    /**
     * Per-slot views looked up by request code; the progress text must sit inside a ViewGroup,
     * because onPhotoChosen makes its parent visible.
     */
    public abstract ImageView getImageView(int which);
    public abstract TextView getProgressText(int which);
    public abstract View getProgressBar(int which);
    
    protected BravarioApplication mApp;
    protected AppModel mModel;
    protected Item_User mItem_User;
    protected Item_MyCar mItem_MyCar;
    protected Item_Uploader mItem_Uploader;
 
    private DisplayImageOptions mDisplayOptions;
    
    /**
     * Content Uri the camera was asked to write into; it is cleared each time the chooser is used,
     * so a gallery pick cannot fall back to an older camera Uri.
     */
    protected Uri mUriPhotoChosen = null;
    
    /*
     * Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        mItem_Uploader = (Item_Uploader) mModel.getOrNewItem(IItem.ItemType.ITEM_UPLOADER);
        // Paired with detach in onDestroy so the shared uploader stops calling back into a
        // destroyed activity.
        mItem_Uploader.attach(this);
        
        mUploadedUrls = new String[REQUESTCODE_MAX];
        mToUploadUris = new Uri[REQUESTCODE_MAX];
        mUploadRunning = new int[REQUESTCODE_MAX];
        // Previews are decoded downsampled by powers of two in RGB_565 and fade in over 300 ms;
        // the fallback drawable is shown for an empty Uri.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_outback)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Called last so subclasses can already use the model items and the slot arrays while
        // building their views.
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
        mItem_Uploader.detach(this);
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column; returns null when
     * there is no cursor, no such column or no row. Calling loadInBackground directly runs the
     * query on the calling thread.
     */
    private String getUriPath(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        return cursor.getString(column_index);
    }
    
    private void onPhotoChosen(Uri uri, int which) {
        Utils.Log.d("ActivityUploadBase onPhotoChosen uri:" + uri + ", which:" + which);
        /*
         * Display in ImageView and checks.
         */
        ImageView mImageView = getImageView(which);
        // The preview is shown even when no file path can be resolved and no upload follows.
        ImageLoader.getInstance().displayImage(uri.toString(), mImageView, mDisplayOptions);
        
        /*
         * extract real filepath from Uri 
         */
        String filepath = getUriPath(uri);
        // Uploads need a filesystem path; Uris that do not map to one are only logged.
        if (filepath != null && filepath.length() != 0) {
            Utils.Log.d("ActivityUploadBase onPhotoChosen will do upload, filepath:" + filepath);
            TextView v = getProgressText(which);
            ((ViewGroup) v.getParent()).setVisibility(View.VISIBLE);
            v.setText(getString(R.string.upload_waiting));
            getProgressBar(which).setVisibility(View.GONE);
            // Saved before the upload starts so the retry listener set in onUploadFailed can
            // resend the same image.
            mToUploadUris[which] = uri;
            if (which == REQUESTCODE_USERID) {
                mItem_Uploader.uploadUserId(mItem_User.getUserPhone(), filepath);
            }
            else if (which == REQUESTCODE_DRIVERLICENSE) {
                mItem_Uploader.uploadUserDriverLicense(mItem_User.getUserPhone(), filepath);
            }
            else if (which == REQUESTCODE_DRIVINGLICENSE) {
                mItem_Uploader.uploadMyCarDrivingLicense(mItem_MyCar.getMyCarNo(), filepath);
            }
            else if (which == REQUESTCODE_INSURANCE) {
                mItem_Uploader.uploadMyCarInsurance(mItem_MyCar.getMyCarNo(), filepath);
            }
            else {
                // Any other code is treated as a car photo, e.g. REQUESTCODE_MYCAR2 (7) becomes
                // position 7 - 5 = 2.
                mItem_Uploader.uploadMyCarPhoto(mItem_MyCar.getMyCarNo(), which - REQUESTCODE_MYCAR0, filepath);
            }
        }
        else {
            Utils.Log.e("ActivityUploadBase onPhotoChosen none filepath");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Log.d("ActivityUploadBase onActivityResult requestCode:" + requestCode +
                ", resultCode:" + resultCode + ", data:" + data);
        // Only RESULT_OK is handled; a cancelled pick leaves the slot as it was.
        switch (resultCode) {
        case RESULT_OK:
            // A gallery pick returns its Uri in the intent, while the camera writes to
            // EXTRA_OUTPUT and may return no data, so the Uri saved by photoFromCamera is used
            // instead.
            if (data != null && data.getData() != null) { //selected from gallery
                Uri uri = data.getData();
                if (uri != null) {
                    Utils.Log.d("ActivityAuthRenter onAResult uri:" + uri);
                    // The request code is passed on unchanged as the slot index.
                    onPhotoChosen(uri, requestCode);
                }
            }
            else if (mUriPhotoChosen != null) { //selected from camera
                onPhotoChosen(mUriPhotoChosen, requestCode);
            }
            break;
        }
    }
    /**
     * Inserts an empty MediaStore image row named from the user's phone and the request code, asks
     * the camera to write into it, and keeps its Uri for onActivityResult. Any exception,
     * including no camera app, is only logged.
     */
    private void photoFromCamera(final int requestCode) {
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            String displayName = mItem_User.getUserPhone() + "-requestCode-" + requestCode;
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, displayName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, requestCode);
            mUriPhotoChosen = uri;
        } catch (Exception e) {
            e.printStackTrace();
            Utils.Log.e("ActivityUploadBase photoFromCamera error:" + e);
        }
    }
    /**
     * Any exception other than ActivityNotFoundException is not caught here.
     */
    private void photoFromGallery(int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Utils.Log.e("ActivityAuthRenter photoFromGallery error:" + e);
        }
    }
    
    /**
     * Entry point for subclasses: item 0 opens the camera and item 1 the gallery, both with the
     * given request code, so the result lands in that slot.
     */
    protected void dialogPhotoChooser(final int requestCode) {
        Utils.Log.d("ActivityUploadBase dialogPhotoChooser  requestCode:" + requestCode);
        final String[] items = {
                getString(R.string.list_item_camera),
                getString(R.string.list_item_gallery),
                };
        (new AlertDialog.Builder(this))
               .setTitle(getString(R.string.dialog_title_photo))
               .setItems(items, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       mUriPhotoChosen = null;
                       if (which == 0) {
                           photoFromCamera(requestCode);
                       }
                       else {
                           photoFromGallery(requestCode);
                       }
                   }
               })
               .setNegativeButton(R.string.button_cancel, null).show();
    }

    /*
     * Asks whether to submit now or later.
     */
    public void popupPendingAlert(){
        // Built once and reused on later calls; OK submits, while Later closes the activity
        // without submitting.
        if(mDialogPendingAlert == null){
            mDialogPendingAlert = new AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.title_custom_service))
                                        .setMessage(getString(R.string.upload_pending_alert))
                                        .setPositiveButton(R.string.button_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        doSubmit();
                                                    }
                                                })
                                        .setNegativeButton(R.string.btn_later,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                })
                                        .show();
        }
        else{
            mDialogPendingAlert.show();
        }
    }
    
    /**
     * One non-cancelable dialog is reused and each call only swaps its message; style 0 is the
     * spinner style.
     */
    protected void popupProgress(String msg){
        if(mDialogProgress == null){
            mDialogProgress = new ProgressDialog(this);
            mDialogProgress.setProgressStyle(0);
            mDialogProgress.setCancelable(false);
        }
        mDialogProgress.setMessage(msg);
        mDialogProgress.show();

    }
    
    @Override
    public void onClick(View v) {
        // Only the submit view is handled here; any other id is ignored.
        switch (v.getId()) {
        case R.id.view_submit:
            doSubmit();
            break;
        }
    }
    
    /*
     * Implements Item_UploaderObserver
     */
    @Override
    public void onUploadCompressing(int which) {
        Utils.Log.d("ActivityUploadBase onUploadCompressing");
        // The spinner shows while the image is compressed and is hidden again in onUploadStart,
        // where percentage text takes over.
        getProgressBar(which).setVisibility(View.VISIBLE);
        getProgressText(which).setText(getString(R.string.upload_compressing));
    }

    @Override
    public void onUploadCompressed(int which) {
        Utils.Log.d("ActivityUploadBase onUploadCompressCompleted");
    }

    @Override
    public void onUploadStart(int which) {
        Utils.Log.d("ActivityUploadBase onUploadStart");
        // Marks the slot running so a later onItemError will fail it.
        mUploadRunning[which] = 1;
        getProgressBar(which).setVisibility(View.GONE);
        getProgressText(which).setText(getString(R.string.upload_uploading) + " " + 0 + "%");
    }

    @Override
    public void onUploadProgress(int which, int percent) {
        getProgressText(which).setText(getString(R.string.upload_uploading) + " " + percent + "%");
    }

    @Override
    public void onUploadUrl(int which, String url) {
        Utils.Log.d("ActivityUploadBase onUploadUrl which:" + which + ", url:" + url);
        mUploadRunning[which] = 0;
        // Clearing the tag makes a retry listener left by an earlier failure do nothing when
        // tapped.
        getProgressText(which).setTag(null);
        getProgressText(which).setText(getString(R.string.upload_uploaded));
        // Kept per slot for subclasses.
        mUploadedUrls[which] = url;
    }

    @Override
    public void onUploadFailed(final int which, String reason) {
        Utils.Log.d("ActivityUploadBase onUploadUrl which:" + which);
        mUploadRunning[which] = 0;
        getProgressBar(which).setVisibility(View.GONE);
        TextView textReupload = getProgressText(which);
        // The slot index is kept as the view tag so the retry listener can find it.
        textReupload.setTag(String.valueOf(which));
        textReupload.setText(getString(R.string.upload_failed));
        textReupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String)v.getTag();
                if (tag != null) {
                    int which = Integer.valueOf(tag);
                    // Retrying replays onPhotoChosen with the saved Uri, which resets the status
                    // text and calls the uploader again.
                    onPhotoChosen(mToUploadUris[which], which);
                }
            }
        });
        // reason is null when this is called from onItemError.
        Utils.ErrHandler.toastErrMsg(this, reason);
    }
    
    @Override
    public void onItemError(IItem item, AppConstants.ErrorNO err) {
        Utils.Log.d("ActivityUpdateBase onItemError");
        if (item instanceof Item_Uploader) {
            Utils.ErrHandler.toastErrMsg(this, err);
            // A general uploader error fails every slot still marked running; starting at
            // REQUESTCODE_MIN skips index 0, which no request code uses.
            for (int i = REQUESTCODE_MIN; i < mUploadRunning.length; i ++) {
                if (mUploadRunning[i] == 1) {
                    onUploadFailed(i, null);
                }
            }
        }
    }
}
