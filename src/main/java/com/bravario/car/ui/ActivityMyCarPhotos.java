/*
 * Shows eight car photo slots, a cover plus seven more, and lets the user pick and upload a
 * picture for each. ActivityUploadBase handles choosing, uploading and progress, and it identifies
 * slots by the numbers 5 to 12. This class maps those numbers onto its arrays at index number
 * minus 5 through getImageView, getProgressText and getProgressBar. setupViews has to run before
 * any of those lookups, because it fills the arrays and loads already saved photos with Universal
 * Image Loader. The cover's add hint is hidden once a cover is shown or uploaded.
 */
package com.bravario.car.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ActivityMyCarPhotos extends ActivityUploadBase {
    private static final int MYCAR_PHOTO_MAX = 8; // 封面和7张
    
    private Item_MyCar mItem_MyCar;
    /**
     * Each entry is a slot's progress container. Child 0 is used as the progress bar and child 1
     * as its text, so the layout must keep that child order.
     */
    private ViewGroup[] mBarProgresses;
    private TextView[] mProgressBarTexts;
    private ImageView[] mImageViews;
	private DisplayImageOptions mDisplayOptions;
	/**
	 * Hint texts for the cover only; this class changes only mTextCoverAdd.
	 */
	private TextView mTextCoverAdd, mTextCoverDesc;

	@Override
	public void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mycar_photo_slots);

        findViewById(R.id.title_back).setOnClickListener(this);

        ((TextView) findViewById(R.id.title_text))
                .setText(R.string.title_mycar_photo);
        
		// Shared by every slot. Bitmaps are cached in memory and on disk, downsampled by an
		// integer factor, and decoded as RGB_565, which uses half the memory per pixel of
		// ARGB_8888. Each image fades in over 300 ms.
		mDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		
        mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);

        // All three arrays use the same index for a slot: 0 is the cover and 1 to 7 are photos 2
        // to 8, the same order the loop below reads from getPhotos().
        mBarProgresses = new ViewGroup[MYCAR_PHOTO_MAX];
        mProgressBarTexts = new TextView[MYCAR_PHOTO_MAX];
        
        mImageViews = new ImageView[MYCAR_PHOTO_MAX];
        
        // The slots sit in four row containers, so each view is looked up inside its row rather
        // than in the whole layout.
        ViewGroup barCover = (ViewGroup) findViewById(R.id.bar_cover);
        mImageViews[0] = (ImageView) barCover.findViewById(R.id.image_cover);
        mBarProgresses[0] = (ViewGroup) barCover
                .findViewById(R.id.bar_upload_progress_cover);
		mProgressBarTexts[0] = (TextView) mBarProgresses[0].getChildAt(1);
		mTextCoverAdd = (TextView) barCover.findViewById(R.id.text_cover_add);
		mTextCoverDesc = (TextView) barCover.findViewById(R.id.text_cover_desc);
        mImageViews[0].setOnClickListener(this);
        
        ViewGroup barMycar234 = (ViewGroup) findViewById(R.id.bar_mycar234);
        mImageViews[1] = (ImageView) barMycar234.findViewById(R.id.image_photo_2);
        mBarProgresses[1] = (ViewGroup) barMycar234
                .findViewById(R.id.bar_upload_progress_photo2);
		mProgressBarTexts[1] = (TextView) mBarProgresses[1].getChildAt(1);
        mImageViews[1].setOnClickListener(this);
        
        mImageViews[2] = (ImageView) barMycar234.findViewById(R.id.image_photo_3);
        mBarProgresses[2] = (ViewGroup) barMycar234
                .findViewById(R.id.bar_upload_progress_photo3);
        mProgressBarTexts[2] = (TextView) mBarProgresses[2].getChildAt(1);
        mImageViews[2].setOnClickListener(this);
        
        mImageViews[3] = (ImageView) barMycar234.findViewById(R.id.image_photo_4);
        mBarProgresses[3] = (ViewGroup) barMycar234
                .findViewById(R.id.bar_upload_progress_photo4);
        mProgressBarTexts[3] = (TextView) mBarProgresses[3].getChildAt(1);
        mImageViews[3].setOnClickListener(this);

        ViewGroup barMycar567 = (ViewGroup) findViewById(R.id.bar_mycar567);
        mImageViews[4] = (ImageView) barMycar567.findViewById(R.id.image_photo_5);
        mBarProgresses[4] = (ViewGroup) barMycar567
                .findViewById(R.id.bar_upload_progress_photo5);
        mProgressBarTexts[4] = (TextView) mBarProgresses[4].getChildAt(1);
        mImageViews[4].setOnClickListener(this);

        mImageViews[5] = (ImageView) barMycar567.findViewById(R.id.image_photo_6);
        mBarProgresses[5] = (ViewGroup) barMycar567
                .findViewById(R.id.bar_upload_progress_photo6);
        mProgressBarTexts[5] = (TextView) mBarProgresses[5].getChildAt(1);
        mImageViews[5].setOnClickListener(this);

        mImageViews[6] = (ImageView) barMycar567.findViewById(R.id.image_photo_7);
        mBarProgresses[6] = (ViewGroup) barMycar567
                .findViewById(R.id.bar_upload_progress_photo7);
        mProgressBarTexts[6] = (TextView) mBarProgresses[6].getChildAt(1);
        mImageViews[6].setOnClickListener(this);

        ViewGroup barMycar8 = (ViewGroup) findViewById(R.id.bar_mycar8);
        mImageViews[7] = (ImageView) barMycar8.findViewById(R.id.image_photo_8);
        mBarProgresses[7] = (ViewGroup) barMycar8
                .findViewById(R.id.bar_upload_progress_photo8);
        mProgressBarTexts[7] = (TextView) mBarProgresses[7].getChildAt(1);
        mImageViews[7].setOnClickListener(this);

        if(mItem_MyCar.mGson_MyCar != null) {
            String[] photos = mItem_MyCar.mGson_MyCar.getPhotos();
            // Saved photos are shown only when getPhotos returns exactly one entry per slot; a
            // null array or any other length leaves all eight slots empty.
            if(photos == null || photos.length != mImageViews.length) {
            	return;
            }
            for(int i = 0;i < mImageViews.length;i++) {
            	// A null entry means that slot has no photo, so it keeps its placeholder.
            	if(photos[i] == null) {
            		continue;
            	}
        		ImageLoader.getInstance().displayImage(photos[i], mImageViews[i], mDisplayOptions);
        		// Once a cover image is being loaded, the add hint over it is hidden.
        		if(i==0) {
        			mTextCoverAdd.setVisibility(View.INVISIBLE);
        		}
            }
        }
	}

    @Override
    public ImageView getImageView(int which) {
        // 0-cover 1-photo2 2-photo3 3-photo4
        // 4-photo5 5-photo6 6-photo7 7-photo8
        return mImageViews[which - 5];
    }

    @Override
    public TextView getProgressText(int which) {
        return mProgressBarTexts[which - 5];
    }

    @Override
    public View getProgressBar(int which) {
        // Returns the container's first child, which is the bar itself, not the container.
        return mBarProgresses[which - 5].getChildAt(0);
    }

	@Override
	public void doSubmit() {
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
        case R.id.image_cover:
            // Each image passes its slot number, 5 for the cover up to 12 for photo_8. These are
            // the same numbers the lookups above expect before subtracting 5.
            dialogPhotoChooser(5);
            break;
        case R.id.image_photo_2:
            dialogPhotoChooser(6);
            break;
        case R.id.image_photo_3:
            dialogPhotoChooser(7);
            break;
        case R.id.image_photo_4:
            dialogPhotoChooser(8);
            break;
        case R.id.image_photo_5:
            dialogPhotoChooser(9);
            break;
        case R.id.image_photo_6:
            dialogPhotoChooser(10);
            break;
        case R.id.image_photo_7:
            dialogPhotoChooser(11);
            break;
        case R.id.image_photo_8:
            dialogPhotoChooser(12);
            break;
		}
	}

	@Override
	public void onUploadUrl(int which, String url) {
		Utils.Log.d("ActivityUploadBase onUploadUrl which:" + which + ", url:" + url);
        // The base class handles the uploaded URL first; only the cover slot needs extra work
        // here.
        super.onUploadUrl(which, url);
        if(which == 5) {
        	// cover has been uploaded, so we need to remove the "add cover" text
        	mTextCoverAdd.setVisibility(View.INVISIBLE);
        }
	}
}
