/*
 * Shows one rental order's details to the car owner as a four-stage progress list with collapsible
 * sections. The order number comes from the launching intent, and MyCarOrderAction is asked for
 * that order's status. The answer comes back through the ActionListener callbacks, keyed by the
 * operation string "MyCarOrderAction_statusOrder". onCreate runs initView to bind views, then
 * controller to set up image options, pull-to-refresh, click listeners, the actions and the first
 * request. onSuccess stores the order in mOrderDetail and calls showDetail, which highlights the
 * current stage, turns header clicks on or off, and fills the fee and status texts.
 * Pull-to-refresh and BaseActivity's onRefresh both resend the same request, and a
 * customer-service button opens a cached dialog that can place a phone call.
 */
package com.bravario.car.ui.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.MyCarOrderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * Serves as the listener for both the order action's results and every click on its own views;
 * onClick tells the clicks apart by view id.
 */
public class ActivityOrderDetailForOwner extends BaseActivity implements ActionListener, View.OnClickListener {

    private RelativeLayout lytBack;
    private TextView txtTitle;

    /**
     * Pull-to-refresh container; both result callbacks call refreshComplete on it, so the header
     * stops on success and on failure alike.
     */
    private PtrClassicFrameLayout mPtrFrame;
    //header

    private TextView txt_car_name_brand;//车辆车型
    private ImageView img_car_cover;//车辆封面
    private TextView txt_order_number;//订单编号
    private TextView txt_order_time;//订单时间

    //step1

    private LinearLayout lyt_title1;
    /**
     * Indicator and label of the stage 1 header. showDetail recolors each header's pair: dimgrey
     * with white text for the current stage, dimgrey with theme text for a passed stage, darkgray
     * for a stage not yet reached.
     */
    private View view_title1;
    private TextView txt_title1;

    /**
     * Expanded and collapsed by clicks on lyt_title1; showDetail opens it by itself only when
     * stage 1 is the current stage.
     */
    private LinearLayout lyt_step1;//内容布局

    /**
     * Shown in every stage except a canceled order in stage 1, where lyt_cancel_order_msg takes
     * its place.
     */
    private LinearLayout lyt_going_content1;//进行中
    private TextView txt_take_car_time;//取车时间
    private TextView txt_back_car_time;//还车时间
    private TextView txt_car_use_time;//租车时长
    private TextView txt_rent_car_fee;//车辆租金
    private TextView txt_insurance_company;//保险公司
    private TextView txt_insurance_fee;//保险费用
    private TextView txt_illegal_deposit;//违章押金
    private TextView txt_service_fee;
    private TextView txt_gasoline_fee;//汽油费用

    /**
     * The voucher row and the platform-pay row below are hidden in stage 1 and shown in every
     * later stage.
     */
    private LinearLayout lyt_voucher; //优惠劵
    private TextView txt_voucher;

    private LinearLayout lyt_platform_pay;//平台支付
    private TextView txt_platform_pay;
    private TextView txt_total;//合计

    /**
     * Visible only when showDetail runs stage 1 for a canceled order.
     */
    private LinearLayout lyt_cancel_order_msg;//订单已取消信息


    //step2
    private LinearLayout lyt_title2;//步骤布局
    private View view_title2;
    private TextView txt_title2;

    private LinearLayout lyt_step2;//内容布局

    /**
     * Its text is picked by getStepInt in the second switch of showDetail.
     */
    private TextView txt_take_back_car;//车辆状态

    //step3

    private LinearLayout lyt_title3;
    private View view_title3;
    private TextView txt_title3;

    private LinearLayout lyt_step3;//内容布局
    /**
     * Set only when getStepInt is 4 or 5; any other value leaves its earlier text in place.
     */
    private TextView txt_comment;//车辆评价

    //step4
    private LinearLayout lyt_title4;
    /**
     * Stage 4 has no content section and never gets a click listener, so unlike stages 1 to 3 it
     * cannot be toggled.
     */
    private View view_title4;
    private TextView txt_title4;

    //客服
    private Button btn_contact_customer_service;//呼出客服电话



    //订单编号
    private String orderNumber;
    /**
     * Null until the first successful response; showDetail dereferences it, so it must only run
     * from onSuccess after this is assigned.
     */
    private OrderBean mOrderDetail;
    /**
     * Supplies the user token sent with every status request.
     */
    private UserAction mUserAction;
    private MyCarOrderAction mMyCarOrderAction;
    /**
     * Built once in controller and reused for every cover load: a default drawable for an empty
     * URI, memory and disk caching, power-of-two downsampling, RGB_565 (2 bytes per pixel) and a
     * 300 ms fade-in.
     */
    private DisplayImageOptions mDisplayOptions;
    private ConfigAction mConfigAction;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The head and content layouts must be set before initView, because findViewById only
        // finds views once the content is inflated.
        setHead(R.layout.head_base);
        setContent(R.layout.activity_order_details);
        initView();
        // Runs after initView because it registers listeners on the views bound there.
        controller();
    }

    /**
     * Binds every view field; only the back button gets its listener here, and the other listeners
     * are registered in controller and showDetail.
     */
    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.order_details);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        //车辆信息
        txt_car_name_brand = (TextView) findViewById(R.id.tv_car_name_brand);
        img_car_cover = (ImageView) findViewById(R.id.img_car);
        txt_order_number = (TextView) findViewById(R.id.tv_order_num);
        txt_order_time = (TextView) findViewById(R.id.tv_order_create_time);

        //step1标题
        lyt_title1 = (LinearLayout) findViewById(R.id.lyt_title1);
        view_title1 = findViewById(R.id.view_title1);
        txt_title1 = (TextView) findViewById(R.id.txt_title1);
        //step1内容
        lyt_step1 = (LinearLayout) findViewById(R.id.lyt_step1);
        lyt_going_content1 = (LinearLayout) findViewById(R.id.lyt_going_content1);//布局
        txt_take_car_time = (TextView) findViewById(R.id.txt_take_car_time);//取车时间
        txt_back_car_time = (TextView) findViewById(R.id.txt_back_car_time);//还车时间
        txt_car_use_time = (TextView) findViewById(R.id.txt_car_use_time);//租车时长
        txt_rent_car_fee = (TextView) findViewById(R.id.txt_rent_car_fee);//车辆租金
        txt_insurance_company = (TextView) findViewById(R.id.txt_insurance_company);//保险公司
        txt_insurance_fee = (TextView) findViewById(R.id.txt_insurance_fee);//保险费用
        txt_illegal_deposit = (TextView) findViewById(R.id.txt_illegal_deposit);//违章押金
        txt_service_fee = (TextView) findViewById(R.id.txt_service_fee);
        txt_gasoline_fee = (TextView) findViewById(R.id.txt_gasoline_fee);//汽油费用
        lyt_voucher = (LinearLayout) findViewById(R.id.lyt_voucher); //布局
        txt_voucher = (TextView) findViewById(R.id.txt_voucher);
        lyt_platform_pay = (LinearLayout) findViewById(R.id.lyt_platform_pay);//布局
        txt_platform_pay = (TextView) findViewById(R.id.txt_platform_pay);
        txt_total = (TextView) findViewById(R.id.txt_total);
        lyt_cancel_order_msg = (LinearLayout) findViewById(R.id.lyt_cancel_order_msg);

        //step2标题
        lyt_title2 = (LinearLayout) findViewById(R.id.lyt_title2);
        view_title2 = findViewById(R.id.view_title2);
        txt_title2 = (TextView) findViewById(R.id.txt_title2);
        //step2内容
        lyt_step2 = (LinearLayout) findViewById(R.id.lyt_step2);
        txt_take_back_car = (TextView) findViewById(R.id.txt_take_back_car);
        //step3标题
        lyt_title3 = (LinearLayout) findViewById(R.id.lyt_title3);
        view_title3 = findViewById(R.id.view_title3);
        txt_title3 = (TextView) findViewById(R.id.txt_title3);
        //step3内容
        lyt_step3 = (LinearLayout) findViewById(R.id.lyt_step3);
        txt_comment = (TextView) findViewById(R.id.txt_comment);
        //step4标题
        lyt_title4 = (LinearLayout) findViewById(R.id.lyt_title4);
        view_title4 = findViewById(R.id.view_title4);
        txt_title4 = (TextView) findViewById(R.id.txt_title4);

        btn_contact_customer_service = (Button) findViewById(R.id.btn_contact_customer_service);


    }

    private void controller() {


        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.drawable_image_loader_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();


        // If the extra is missing, orderNumber is null; it is passed unchanged to every
        // statusOrder call and copied into the loaded order.
        orderNumber = getIntent().getStringExtra("order_no");
        // Ties the refresh header's last-update-time record to this activity.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Uses mMyCarOrderAction and mUserAction, which are assigned further down in
                // controller; a pull can only start after controller has returned, so both are set
                // by then.
                mMyCarOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "MyCarOrderAction_statusOrder");
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content can be pulled down, that is when it is
                // scrolled to its top.
                return PtrDefaultHandler
                        .checkContentCanBePulledDown(frame, content, header);
            }
        });
        // All three section headers start clickable; showDetail later removes the listener from
        // headers of stages not yet reached.
        lyt_title1.setOnClickListener(this);
        lyt_title2.setOnClickListener(this);
        lyt_title3.setOnClickListener(this);
        btn_contact_customer_service.setOnClickListener(this);

        // mAppModel is inherited from BaseActivity. These three actions must be looked up before
        // the first request below and before any pull handler call.
        mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mMyCarOrderAction = (MyCarOrderAction) mAppModel.getAction(AppModel.ActionType.MyCarOrderAction);
        // Paired with the detach in onDestroy, so the registration lasts exactly as long as the
        // activity.
        mMyCarOrderAction.attach(this);
        // The first load. getUser() is dereferenced directly, so a logged-in user must exist when
        // this screen opens.
        mMyCarOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "MyCarOrderAction_statusOrder");
        // Loading stays shown until onSuccess or onFailure switches the status.
        initLoadStatus(Status.Loading);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyCarOrderAction.detach(this);
    }

    /**
     * BaseActivity's reload hook: it resets the status to Loading and resends the same request the
     * pull handler sends.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        initLoadStatus(Status.Loading);
        mMyCarOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "MyCarOrderAction_statusOrder");
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; the three section headers only reach this while showDetail has left
        // their listener in place.
        switch (v.getId()) {

            case R.id.lyt_title1:
                // isShown is true only when the section and all of its ancestors are visible. A
                // visible section is hidden by the click, and a hidden one is made visible.
                if (lyt_step1.isShown()) {
                    lyt_step1.setVisibility(View.GONE);
                } else {
                    lyt_step1.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.lyt_title2:
                if (lyt_step2.isShown()) {
                    lyt_step2.setVisibility(View.GONE);
                } else {
                    lyt_step2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.lyt_title3:
                if (lyt_step3.isShown()) {
                    lyt_step3.setVisibility(View.GONE);
                } else {
                    lyt_step3.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_contact_customer_service:
                popupCustomService();
                break;
            case R.id.lyt_back:
                this.finish();
                break;
        }
    }

    /**
     * Built on first use and then reused, so the phone number is read from the config only once
     * per activity.
     */
    private AlertDialog mDialogCustomService;

    public void popupCustomService() {
        if (mDialogCustomService == null) {
            // The number is captured when the dialog is built, so a later change in the global
            // config does not reach an already-built dialog.
            final String phone = mConfigAction.getmGlobalConfig().custom_service;
            String msg = getString(R.string.msg_custom_service) + "\n" + phone;
            mDialogCustomService = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_custom_service))
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_CALL dials the number straight away instead of opening the
                            // dialer, which on Android needs the CALL_PHONE permission.
                            Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            ActivityOrderDetailForOwner.this.startActivity(intent);
                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(R.string.button_cancel, null)
                    .create();
        }

        mDialogCustomService.show();
    }

    /**
     * Paints the progress list for stage index step. For the current stage N, the header gets
     * lyt_bg_blue with white text and its section is opened. Earlier stages get a white header
     * with theme text, stay clickable and are collapsed. Later stages get darkgray, lose their
     * click listener and are hidden. For example, step 2 collapses stage 1 but keeps it clickable,
     * opens stage 2, and disables stage 3.
     */
    private void showDetail(int step) {
        switch (step) {
            case 1:
                lyt_title1.setBackgroundResource(R.drawable.lyt_bg_blue);
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_step1.setVisibility(View.VISIBLE);
                // A canceled order in stage 1 shows the cancel message in place of the fee rows.
                if (!mOrderDetail.isOrderCanceled()) {

                    lyt_going_content1.setVisibility(View.VISIBLE);
                    lyt_cancel_order_msg.setVisibility(View.GONE);

                } else {

                    lyt_going_content1.setVisibility(View.GONE);
                    lyt_cancel_order_msg.setVisibility(View.VISIBLE);

                }
                // Voucher and platform-pay amounts are hidden while the order is still in stage 1.
                lyt_voucher.setVisibility(View.GONE);
                lyt_platform_pay.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                // Removing the listener makes the header of a stage not yet reached ignore taps.
                lyt_title2.setOnClickListener(null);
                view_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                txt_title2.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                lyt_step2.setVisibility(View.GONE);

                lyt_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(null);
                view_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                txt_title3.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                lyt_step3.setVisibility(View.GONE);

                lyt_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                view_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                txt_title4.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));

                break;

            case 2:
                lyt_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                // Stage 1 is collapsed here, but its contents are preset so that expanding it
                // shows all fee rows, including voucher and platform pay.
                lyt_step1.setVisibility(View.GONE);
                lyt_going_content1.setVisibility(View.VISIBLE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_platform_pay.setVisibility(View.VISIBLE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundResource(R.drawable.lyt_bg_blue);
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_step2.setVisibility(View.VISIBLE);
                if (!mOrderDetail.isOrderCanceled()) {

                } else {

                }
                lyt_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(null);
                view_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                txt_title3.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                lyt_step3.setVisibility(View.GONE);
                lyt_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                view_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                txt_title4.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                break;
            case 3:
                lyt_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_going_content1.setVisibility(View.VISIBLE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_platform_pay.setVisibility(View.VISIBLE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step2.setVisibility(View.VISIBLE);


                // Stage 3 is the current stage, so both earlier headers stay clickable with
                // theme-colored text.
                lyt_title3.setBackgroundResource(R.drawable.lyt_bg_blue);
                lyt_title3.setOnClickListener(this);
                view_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title3.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_step3.setVisibility(View.VISIBLE);

                lyt_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                view_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                txt_title4.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.darkgray));
                break;
            case 4:
                lyt_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_going_content1.setVisibility(View.VISIBLE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_platform_pay.setVisibility(View.VISIBLE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step2.setVisibility(View.VISIBLE);

                lyt_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(this);
                view_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title3.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step3.setVisibility(View.VISIBLE);

                // The final stage is highlighted like a current stage, and sections 1 to 3 are all
                // opened.
                lyt_title4.setBackgroundResource(R.drawable.lyt_bg_blue);
                view_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title4.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                break;
            // Any index outside 1 to 4, for example 0 or 5, renders exactly the same as case 4.
            default:
                lyt_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_going_content1.setVisibility(View.VISIBLE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_platform_pay.setVisibility(View.VISIBLE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step2.setVisibility(View.VISIBLE);

                lyt_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(this);
                view_title3.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title3.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.theme_tv_color));
                lyt_step3.setVisibility(View.VISIBLE);

                lyt_title4.setBackgroundResource(R.drawable.lyt_bg_blue);
                view_title4.setBackgroundColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.dimgrey));
                txt_title4.setTextColor(ActivityOrderDetailForOwner.this.getResources().getColor(R.color.white));
                break;

        }

        // The fee texts are filled on every call whatever the stage, even when their rows are
        // hidden, so expanding a section always shows current values.
        txt_take_car_time.setText(mOrderDetail.time_from);//取车时间
        txt_back_car_time.setText(mOrderDetail.time_to);//还车时间
        txt_car_use_time.setText(mOrderDetail.getCarUseTime());//租车时长
        txt_rent_car_fee.setText(mOrderDetail.getRentFee());//车辆租金
        txt_insurance_company.setText(mOrderDetail.getInsurerCompany(this));//保险公司
        txt_insurance_fee.setText(mOrderDetail.getInsurancePay());//保险费用
        txt_illegal_deposit.setText(mOrderDetail.getViolationDeposite());//违章押金
        txt_service_fee.setText(mOrderDetail.getServiceFee());
        txt_gasoline_fee.setText(mOrderDetail.getGasTypeString(this));//汽油费用
        txt_voucher.setText(mOrderDetail.getSaveStr(this));//优惠券
        txt_platform_pay.setText(mOrderDetail.getAvailableStr());//平台支付
        txt_total.setText(mOrderDetail.getTotalStr());//合计


        // This switch keys on getStepInt, not on the getOrderIndex value passed in as step. Value
        // 2 shows the payment message or the cancel message, 3 shows the picked-up message, and 4
        // and 5 also set the comment text. Any other value leaves both texts as they were before.
        switch (mOrderDetail.getStepInt()) {
            case 2:

                if (!mOrderDetail.isOrderCanceled()) {
                    txt_take_back_car.setText(getString(R.string.msg_pay_fee));
                } else {
                    txt_take_back_car.setText(getString(R.string.cancel_order_msgs));
                }
                break;
            case 3:
                txt_take_back_car.setText(getString(R.string.msg_have_take_car));
                break;
            case 4:
                txt_take_back_car.setText(getString(R.string.msg_have_back_car));
                txt_comment.setText(getString(R.string.msg_have_not_comment));
                break;
            case 5:
                txt_take_back_car.setText(getString(R.string.msg_have_back_car));
                txt_comment.setText(getString(R.string.msg_have_comment));
                break;
            default:
                break;

        }
    }

    @Override
    public void onSuccess(String operation) {
        // Only this operation name is handled; results for any other operation are ignored.
        if ("MyCarOrderAction_statusOrder".equals(operation)) {
            // Called even when the request came from onCreate or onRefresh and not from a pull.
            mPtrFrame.refreshComplete();
            mOrderDetail = mMyCarOrderAction.getOrder();
            // Overwrites the returned order number with the one requested through the intent, so
            // the header shows the number that was asked for.
            mOrderDetail.order_no = orderNumber;
            initLoadStatus(Status.Success);
            txt_car_name_brand.setText(mOrderDetail.brand + " " + mOrderDetail.model);
            // An empty cover URI shows the default drawable set in mDisplayOptions.
            ImageLoader.getInstance().displayImage(mOrderDetail.cover, img_car_cover, mDisplayOptions);
            txt_order_number.setText(mOrderDetail.order_no);
            txt_order_time.setText(mOrderDetail.order_time);
            // Runs last, after mOrderDetail is assigned, because showDetail reads it throughout.
            showDetail(mOrderDetail.getOrderIndex());
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // On failure the refresh header is stopped and the network-error status is shown; the
        // fields keep whatever the last success put there.
        if ("MyCarOrderAction_statusOrder".equals(operation)) {
            mPtrFrame.refreshComplete();
            initLoadStatus(Status.NetworkErr);
        }
    }

}
