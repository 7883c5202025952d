/*
 * Shows a car-verification screen with a cover photo area, a seven-segment progress bar and four
 * section rows whose icons switch to a completed mark, all read from the car held by MyCarAction.
 * onCreate inflates and wires the views, then controller builds the image options and attaches to
 * the user, car and car-list actions. updateView redraws from the current car, and it runs from
 * onResume and from success callbacks for car or user updates. Each row opens its own editing
 * screen. onDestroy detaches from all three actions, so controller must have run before it.
 */
package com.bravario.car.ui.mycar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * 车辆认证
 */
public class ActivityVerifyCar extends BaseActivity implements ActionListener,
        View.OnClickListener
{
    private RelativeLayout lytBack;
    private TextView txtTitle;
    private RelativeLayout mRl_add_photo;
    private ImageView imgCover;
    private LinearLayout lytPhotoAdd;
    private TextView txtCoverMsg;

    private RelativeLayout mRl_car_info;
    private RelativeLayout mRl_service_style;
    private RelativeLayout mRl_rental_price;
    private RelativeLayout mRl_certify_info;
    private RelativeLayout mRl_car_describe;

    private ImageView mImg_car_info;
    private ImageView mImg_service_style;
    private ImageView mImg_rental_price;
    private ImageView mImg_certify_info;
    
    /**
     * Seven segments of one progress bar, lit from the left by progressByIndex according to how
     * many car items are complete.
     */
    private View mProgress_view_one;
    private View mProgress_view_two;
    private View mProgress_view_three;
    private View mProgress_view_four;
    private View mProgress_view_five;
    private View mProgress_view_six;
    private View mProgress_view_seven;

    /**
     * Taken from the shared model in controller and attached there; onDestroy detaches them, so
     * every attach has a matching detach.
     */
    private MyCarAction mMyCarAction;
    private MyCarListAction mMyCarListAction;
    private UserAction mUserAction;
    private DisplayImageOptions mDisplayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHead(R.layout.head_base);
        setContent(R.layout.activity_verify_car_layout);

        initView();
        controller();
    }

    private void initView()
    {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.car_authen);
        
        mProgress_view_one = (View) findViewById(R.id.progress_view_one);
        mProgress_view_two= (View) findViewById(R.id.progress_view_two);
        mProgress_view_three = (View) findViewById(R.id.progress_view_three);
        mProgress_view_four= (View) findViewById(R.id.progress_view_four);
        mProgress_view_five = (View) findViewById(R.id.progress_view_five);
        mProgress_view_six = (View) findViewById(R.id.progress_view_six);
        mProgress_view_seven = (View) findViewById(R.id.progress_view_seven);
        
        
        mRl_add_photo = (RelativeLayout) findViewById(R.id.rl_add_photo);
        // The layout params object is changed in place before the first layout pass: full screen
        // width and a 4:3 height, e.g. 1080 px wide gives 1080 * 3 / 4 = 810 px tall.
        ViewGroup.LayoutParams lytParam = mRl_add_photo.getLayoutParams();
        int width = getResources().getDisplayMetrics().widthPixels;
        lytParam.width = width;
        lytParam.height = width * 3 / 4;
        imgCover = (ImageView) findViewById(R.id.imgCover);
        lytPhotoAdd = (LinearLayout) findViewById(R.id.lytPhotoAdd);
        txtCoverMsg = (TextView)findViewById(R.id.txtCoverCaution);

        mRl_car_info = (RelativeLayout) findViewById(R.id.rl_car_info);
        mImg_car_info = (ImageView) findViewById(R.id.img_car_info);
        mRl_service_style = (RelativeLayout) findViewById(R.id.rl_service_style);
        mImg_service_style = (ImageView) findViewById(R.id.img_service_style);
        mRl_rental_price = (RelativeLayout) findViewById(R.id.rl_rental_price);
        mImg_rental_price = (ImageView) findViewById(R.id.img_rental_price);
        mRl_certify_info = (RelativeLayout) findViewById(R.id.rl_certify_info);
        mImg_certify_info = (ImageView) findViewById(R.id.img_certify_info);
        mRl_car_describe = (RelativeLayout) findViewById(R.id.rl_car_describe);

        mRl_add_photo.setOnClickListener(this);
        mRl_car_info.setOnClickListener(this);
        mRl_service_style.setOnClickListener(this);
        mRl_rental_price.setOnClickListener(this);
        mRl_certify_info.setOnClickListener(this);
        mRl_car_describe.setOnClickListener(this);
    }

    private void controller()
    {
        // Caches images in memory and on disk, decodes them as RGB_565 (2 bytes per pixel instead
        // of 4) and fades each in over 300 ms.
        mDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);
        mMyCarAction = (MyCarAction) mAppModel.getAction(AppModel.ActionType.MyCarAction);
        mMyCarAction.attach(this);
        mMyCarListAction = (MyCarListAction)mAppModel.getAction(AppModel.ActionType.MyCarListAction);
        mMyCarListAction.attach(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // mUserAction is set in controller during onCreate, and updateView reads the user from it,
        // so the redraw waits until the actions are in place.
        if(null!=mUserAction){
            updateView();
        }
    }

    private void updateView()
    {
        // With no car loaded, nothing is changed and the views keep their layout defaults.
        if (null != mMyCarAction && null != mMyCarAction.getMyCar()) {
            // The car counts its completed items for the given user id; that count is how many
            // progress segments are lit.
            int length = mMyCarAction.getMyCar()
                    .completedItem(mUserAction.getUser().getId());
            progressByIndex(length);
            
            // Icons are only ever switched to the completed image here and never reset, so a
            // section that becomes incomplete keeps its mark until the screen is recreated.
            if (mMyCarAction.getMyCar().isBasicCompleted()) {
                mImg_car_info.setImageResource(R.drawable.ic_completed_normal);
            }
            if (mMyCarAction.getMyCar().isServiceStyleCompleted()) {
                mImg_service_style.setImageResource(R.drawable.ic_completed_normal);
            }
            if (mMyCarAction.getMyCar().isPriceCompleted()) {
                mImg_rental_price.setImageResource(R.drawable.ic_completed_normal);
            }
            if (mMyCarAction.getMyCar().isAuthenticationCompleted()) {
                mImg_certify_info.setImageResource(R.drawable.ic_completed_normal);
            }

            String[] photos = mMyCarAction.getMyCar().getPhotos();
            // Only the first photo is used as the cover; once it is set, the add-photo prompt and
            // its caution text are hidden.
            if (photos != null && !TextUtils.isEmpty(photos[0])) {
                ImageLoader.getInstance().displayImage(photos[0], imgCover, mDisplayOptions);
                lytPhotoAdd.setVisibility(View.GONE);
                txtCoverMsg.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Lights segments 1 through index: e.g. index 3 colors the first three in the theme color and
     * the other four white, index 0 leaves all white, and any index of 7 or more lights all seven.
     */
    private void progressByIndex(int index){
        progressBySingle(mProgress_view_one, index, 1);
        progressBySingle(mProgress_view_two, index, 2);
        progressBySingle(mProgress_view_three, index, 3);
        progressBySingle(mProgress_view_four, index, 4);
        progressBySingle(mProgress_view_five, index, 5);
        progressBySingle(mProgress_view_six, index, 6);
        progressBySingle(mProgress_view_seven, index, 7);
    }
    
    /**
     * A segment is lit when the completed count reaches its 1-based position, otherwise it is
     * painted white.
     */
    private void progressBySingle(View view,int index,int postion){
        view.setBackgroundColor((index >= postion) ? getResources().getColor(R.color.theme_tv_color)
                :getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View view)
    {
        // Each section row opens its editing screen (car info through a static launcher on
        // ActivitySubmitCarInfo); when the user returns, onResume redraws with any changes. Back
        // simply finishes.
        switch (view.getId()) {
        case R.id.rl_add_photo: {
            startActivity(new Intent(this, ActivityMyCarPhotos.class));
        }
            break;
        case R.id.rl_car_info: {
            ActivitySubmitCarInfo.launchSubmitCarInfoUpdate(this);
        }
            break;
        case R.id.rl_service_style: {
            startActivity(new Intent(this, ActivityMyCarServerManage.class));
        }
            break;
        case R.id.rl_rental_price: {
            startActivity(new Intent(this, ActivityMyCarPrice.class));
        }
            break;
        case R.id.rl_certify_info: {
            startActivity(new Intent(this, ActivityAuthInfo.class));
        }
            break;
        case R.id.rl_car_describe: {
            startActivity(new Intent(this, ActivityMyCarDesc.class));
        }
            break;
        case R.id.lyt_back: {
            finish();
        }
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaching stops the shared actions from calling back into this destroyed activity.
        mMyCarAction.detach(this);
        mMyCarListAction.detach(this);
        mUserAction.detach(this);
    }

    @Override
    public void onSuccess(String operation)
    {
        // Both a car update and a user update redraw, because the completed count depends on the
        // car and the user id; other operations are ignored.
        if("MyCarAction_updateMyCar".equals(operation)){
            updateView();
        }else if("UserAction_updateUser".equals(operation)){
            updateView();
        }
    }

    /**
     * Failures are ignored; the screen keeps whatever it last showed.
     */
    @Override
    public void onFailure(String operation, int errCode, String reason)
    {
        
    }
}
