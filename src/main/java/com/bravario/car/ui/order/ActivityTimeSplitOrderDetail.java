/*
 * Shows the details of one time-split rental order as a four-stage panel and lets the user cancel,
 * pay, comment or call support from it. onCreate inflates the layout, binds every view in
 * initView, then runs controller, which reads the "order_no" extra, wires listeners and attaches
 * this activity to the order and comment actions before asking for the order status. Each network
 * call carries a string tag, and the result comes back through onSuccess or onFailure under that
 * tag. A successful status call stores the bean in mOrderDetail and calls showDetail, which sets
 * each stage's header style, clickability and panel visibility from the order index. Cancel,
 * pre-pay and comment results then update the screen, open the pay screen or close the activity.
 */
package com.bravario.car.ui.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CommentAction;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * 订单详情-分时
 */
public class ActivityTimeSplitOrderDetail extends BaseActivity implements ActionListener, View.OnClickListener {

    private RelativeLayout lytBack;
    private TextView txtTitle;
    /**
     * The header's right-menu text, relabelled as the cancel action; showDetail switches its
     * visibility with the stage and with whether the order is already cancelled.
     */
    private TextView txtOrderCancel;    //操作

    /**
     * Pull-to-refresh container; each pull resends the status request, and both onSuccess and
     * onFailure call refreshComplete on it so the header springs back.
     */
    private PtrClassicFrameLayout mPtrFrame;

    //step
    private LinearLayout lyt_title1, lyt_step1, lyt_title2, lyt_step2, lyt_title3, lyt_step3, lyt_title4;

    //小块标题 及下面颜色
    private View view_title1, view_title2, view_title3, view_title4;
    /**
     * Stage header labels; showDetail paints the current stage's label white on the blue
     * background and the other stages' labels in theme or grey colours.
     */
    private TextView txt_title1, txt_title2, txt_title3, txt_title4;

    //未提车取消
    private LinearLayout lyt_cancel_order_msg, lyt_voucher, lyt_balance, lyt_content2, lyt_content2_cancel;
    /**
     * Both "find another car" buttons do the same thing: they return to ActivityMain on tab index
     * 0.
     */
    private Button btn_pay_immediately, btn_find_another_car, btn_find_another_car2;
    private TextView txt_pay_caution, txt_back_car_store, txt_take_car_store, txt_car_number;

    //车详情
    private TextView txt_car_name_brand, txt_order_number, txt_order_time;
    /**
     * The two small images are tap targets that open web pages explaining the violation deposit
     * and the service fee.
     */
    private ImageView img_car_cover, img_illegal_deposit, img_service_fee;

    //待提车
    private TextView txt_take_car_time, txt_car_use_time, txt_back_car_time;
    /**
     * Fee and time fields, refilled from OrderBean's formatting getters at the end of every
     * showDetail call, whatever the stage.
     */
    private TextView txt_rent_car_fee, txt_insurance_company, txt_insurance_fee, txt_illegal_deposit, txt_service_fee, txt_voucher, txt_balance, txt_total;
    //收车和出险
    private TextView txt_point1, txt_point2, txt_point3;

    //评价模块
    private LinearLayout lyt_total_comment;
    /**
     * The total bar is never edited directly; on submit it is set to the mean of the vehicle and
     * service bars, and in read-only stages it shows the stored total_rate.
     */
    private RatingBar ratingbar_total_comment, ratingbar_vehicle_comment, ratingbar_server_comment;
    /**
     * Comment text; after trimming it must be at least six characters before a comment request is
     * sent.
     */
    private EditText edit_comment;
    private Button btn_submit_comment;
    /**
     * txt_comment shows the saved comment in read-only stages, and txt_msg_hint_comment switches
     * between the "already commented" and "remind to comment" strings.
     */
    private TextView txt_comment, txt_msg_hint_comment;

    //联系客服
    private Button btn_contact_customer_service;

    //网络请求层
    private OrderAction mOrderAction;
    /**
     * Fetched in onCreate rather than in controller; it is used to reload the order list after
     * payment and, through a fresh lookup, to report a cancellation.
     */
    private OrderListAction mOrderListAction;
    private ConfigAction mConfigAction;
    private UserAction mUserAction;
    private CommentAction mCommentAction;
    /**
     * Null until the first successful status response, replaced on every later one, and changed in
     * place after a successful comment so showDetail can redraw without a new request.
     */
    private OrderBean mOrderDetail;
    /**
     * Built once in controller and reused for every cover image load.
     */
    private DisplayImageOptions mDisplayOptions;
    /**
     * Order number from the launching intent; every status request uses it, and it is copied onto
     * each fetched bean.
     */
    private String orderNumber;

    //弹出电话框
    private AlertDialog mDialogCustomService;

    /**
     * Header and content layouts must be set before initView calls findViewById, and initView must
     * run before controller because controller puts listeners on those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base_with_right);
        setContent(R.layout.activity_time_split_order_detail);
        // Kept for onActivityResult, where a finished payment triggers a list reload.
        mOrderListAction = (OrderListAction) mAppModel.getAction(AppModel.ActionType.OrderListAction);
        initView();

        // Also starts the first status request, so the screen stays in the loading state until a
        // callback arrives.
        controller();
    }

    /**
     * 页面view初始化
     */
    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.order_detail);

        // The right-menu view belongs to the head layout set in onCreate; here it is relabelled
        // and routed to the cancel branch of onClick.
        txtOrderCancel = (TextView) findViewById(R.id.txt_right_menu);
        txtOrderCancel.setText(R.string.order_cancel);
        txtOrderCancel.setOnClickListener(this);

        // Its handler is installed in controller, not here.
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);

        txt_car_name_brand = (TextView) findViewById(R.id.tv_car_name_brand);
        img_car_cover = (ImageView) findViewById(R.id.img_car);
        txt_order_number = (TextView) findViewById(R.id.tv_order_num);
        txt_order_time = (TextView) findViewById(R.id.tv_order_create_time);

        // Stage 1 views: header, collapsible step panel, trip times and stores, fee lines, pay
        // button with its caution text, and the cancelled-order message.
        lyt_title1 = (LinearLayout) findViewById(R.id.lyt_title1);
        view_title1 = findViewById(R.id.view_title1);
        txt_title1 = (TextView) findViewById(R.id.txt_title1);
        lyt_step1 = (LinearLayout) findViewById(R.id.lyt_step1);
        txt_take_car_time = (TextView) findViewById(R.id.txt_take_car_time);
        txt_back_car_time = (TextView) findViewById(R.id.txt_back_car_time);
        txt_car_use_time = (TextView) findViewById(R.id.txt_car_use_time);
        txt_take_car_store = (TextView) findViewById(R.id.txt_take_car_store);
        txt_back_car_store = (TextView) findViewById(R.id.txt_back_car_store);
        txt_car_number = (TextView) findViewById(R.id.txt_car_number);
        txt_rent_car_fee = (TextView) findViewById(R.id.txt_rent_car_fee);
        txt_insurance_company = (TextView) findViewById(R.id.txt_insurance_company);
        txt_insurance_fee = (TextView) findViewById(R.id.txt_insurance_fee);
        img_illegal_deposit = (ImageView) findViewById(R.id.img_illegal_deposit);
        txt_illegal_deposit = (TextView) findViewById(R.id.txt_illegal_deposit);
        img_service_fee = (ImageView) findViewById(R.id.img_service_fee);
        txt_service_fee = (TextView) findViewById(R.id.txt_service_fee);
        lyt_voucher = (LinearLayout) findViewById(R.id.lyt_voucher);
        txt_voucher = (TextView) findViewById(R.id.txt_voucher);
        lyt_balance = (LinearLayout) findViewById(R.id.lyt_balance);
        txt_balance = (TextView) findViewById(R.id.txt_balance);
        txt_total = (TextView) findViewById(R.id.txt_total);
        txt_pay_caution = (TextView) findViewById(R.id.txt_pay_caution);
        btn_pay_immediately = (Button) findViewById(R.id.btn_pay_immediately);
        lyt_cancel_order_msg = (LinearLayout) findViewById(R.id.lyt_cancel_order_msg);
        btn_find_another_car = (Button) findViewById(R.id.btn_find_another_car);

        // Stage 2 views: header, collapsible panel, the normal content with three point lines, and
        // an alternative panel shown only for cancelled orders.
        lyt_title2 = (LinearLayout) findViewById(R.id.lyt_title2);
        view_title2 = findViewById(R.id.view_title2);
        txt_title2 = (TextView) findViewById(R.id.txt_title2);
        lyt_step2 = (LinearLayout) findViewById(R.id.lyt_step2);
        lyt_content2 = (LinearLayout) findViewById(R.id.lyt_content2);
        txt_point1 = (TextView) findViewById(R.id.txt_point1);
        txt_point2 = (TextView) findViewById(R.id.txt_point2);
        txt_point3 = (TextView) findViewById(R.id.txt_point3);
        lyt_content2_cancel = (LinearLayout) findViewById(R.id.lyt_content2_cancel);
        btn_find_another_car2 = (Button) findViewById(R.id.btn_find_another_car2);

        // Stage 3 views: header, collapsible panel, and the comment form (three rating bars, text
        // box, submit button) plus the read-only comment text.
        lyt_title3 = (LinearLayout) findViewById(R.id.lyt_title3);
        view_title3 = findViewById(R.id.view_title3);
        txt_title3 = (TextView) findViewById(R.id.txt_title3);
        lyt_step3 = (LinearLayout) findViewById(R.id.lyt_step3);
        txt_msg_hint_comment = (TextView) findViewById(R.id.txt_msg_hint_comment);
        lyt_total_comment = (LinearLayout) findViewById(R.id.lyt_total_comment);
        ratingbar_total_comment = (RatingBar) findViewById(R.id.ratingbar_total_comment);
        ratingbar_vehicle_comment = (RatingBar) findViewById(R.id.ratingbar_vehicle_comment);
        ratingbar_server_comment = (RatingBar) findViewById(R.id.ratingbar_server_comment);
        edit_comment = (EditText) findViewById(R.id.edit_comment);
        btn_submit_comment = (Button) findViewById(R.id.btn_submit_comment);
        txt_comment = (TextView) findViewById(R.id.txt_comment);

        // Stage 4 has only a header; showDetail recolours it but never gives it a click listener.
        lyt_title4 = (LinearLayout) findViewById(R.id.lyt_title4);
        view_title4 = findViewById(R.id.view_title4);
        txt_title4 = (TextView) findViewById(R.id.txt_title4);

        // Its label gets the support phone number appended in controller.
        btn_contact_customer_service = (Button) findViewById(R.id.btn_contact_customer_service);
    }

    /**
     * Wires behaviour after the views are bound: image options, the order number, pull-to-refresh,
     * click listeners, action lookups and listener attachment, the first status request and the
     * support button label.
     */
    private void controller() {

        // Covers are cached in memory and on disk, downsampled by powers of two, decoded as
        // RGB_565 (two bytes per pixel instead of four for ARGB_8888), and faded in over 300 ms;
        // an empty URI shows the default drawable.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.drawable_image_loader_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        //订单详情
        orderNumber = getIntent().getStringExtra("order_no");

        //下拉刷新
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // A pull resends the same tagged status request as the initial load, so its result goes
        // through the same onSuccess branch, which redraws the page and ends the refresh.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // mOrderAction and mUserAction are assigned further down in controller; this runs
                // only later, on a user pull, by which time both are set.
                mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows the pull only when the content cannot scroll further up, so an ordinary
                // upward scroll does not start a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        //订单步骤操作
        lyt_title1.setOnClickListener(this);
        // Stage 1 header and its controls; showDetail sets the header listener again for every
        // stage, but the other listeners stay fixed.
        img_illegal_deposit.setOnClickListener(this);
        img_service_fee.setOnClickListener(this);
        btn_pay_immediately.setOnClickListener(this);
        btn_find_another_car.setOnClickListener(this);

        // Stage 2 and 3 headers get listeners here, but showDetail sets them to null while those
        // stages are still in the future.
        lyt_title2.setOnClickListener(this);
        txt_point3.setOnClickListener(this);
        btn_find_another_car2.setOnClickListener(this);

        lyt_title3.setOnClickListener(this);
        btn_submit_comment.setOnClickListener(this);

        //网络请求
        mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
        // The user action supplies the token, and the phone for pre-pay, in every request this
        // screen sends.
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mOrderAction = (OrderAction) mAppModel.getAction(AppModel.ActionType.OrderAction);
        // Attaching before the first request ensures the status callback reaches this activity;
        // onDestroy detaches it again.
        mOrderAction.attach(this);
        // The tag string is the key that onSuccess and onFailure compare against to pick a branch.
        mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");

        mCommentAction = (CommentAction) mAppModel.getAction(AppModel.ActionType.CommentAction);
        // Comment results come back through the same onSuccess and onFailure with the
        // "CommentAction_commentOwner" tag.
        mCommentAction.attach(this);

        //联系客服
        btn_contact_customer_service.setOnClickListener(this);
        // The support number from the global config is shown on the button and used again for the
        // call dialog.
        String phone = mConfigAction.getmGlobalConfig().custom_service;
        btn_contact_customer_service.setText(getString(R.string.contact_customer_service) + "-" + phone);
        // The loading state stays until onSuccess switches it to Success or onFailure to
        // NetworkErr.
        initLoadStatus(Status.Loading);
    }

    /**
     * Base-class retry hook: shows loading again and resends the status request, with the same
     * result handling as the first load.
     */
    @Override
    protected void onRefresh(){
        super.onRefresh();
        initLoadStatus(Status.Loading);
        mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
    }

    /**
     * Detaching both actions stops their callbacks from reaching this activity once it is
     * destroyed; the listeners were attached in controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOrderAction.detach(this);
        mCommentAction.detach(this);
    }

    /**
     * One handler for every clickable view, chosen by view id; branches that send requests show a
     * progress indicator that the matching callback dismisses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header back control does the same as the hardware back key: it returns to
            // ActivityMain on tab index 2.
            case R.id.lyt_back:
                backToMain(2);
                break;
            // Cancel needs the loaded order because the confirmation text depends on its index and
            // the request uses its order number; before the first status response it shows a
            // failure toast instead.
            case R.id.txt_right_menu:
                if (null == mOrderDetail) {
                    Toast.makeText(ActivityTimeSplitOrderDetail.this, R.string.get_order_detail_fail, Toast.LENGTH_SHORT).show();
                    break;
                }
                String msg;
                // Index 1 uses the plain cancel text; every other index shows the cancellation
                // warning message.
                if (mOrderDetail.getOrderIndex() == 1) {
                    msg = getResources().getString(R.string.btn_cancel_order);
                } else {
                    msg = getResources().getString(R.string.msg_cancel_order_warning);

                }
                CautionDialog cautionDialog = new CautionDialog(ActivityTimeSplitOrderDetail.this, getString(R.string.order_cancel), msg,
                        null, null,
                        new CautionDialog.DialogTwoButtonOnClickListener() {
                            @Override
                            public void onNegativeClick() {

                            }

                            // Only the positive button sends the request; the negative button just
                            // closes the dialog. The "OrderAction_cancelOrder" callback dismisses
                            // the progress indicator.
                            @Override
                            public void onPositiveClick() {
                                showProgress();
                                mOrderAction.cancelOrder(mOrderDetail.order_no,
                                        mUserAction.getUser().getToken(),
                                        "OrderAction_cancelOrder");
                            }
                        },
                        true);
                cautionDialog.show();
                break;
            // Tapping a stage header shows or hides its step panel; isShown is false both when the
            // panel is gone and when an ancestor is hidden.
            case R.id.lyt_title1:
                if (lyt_step1.isShown()) {
                    lyt_step1.setVisibility(View.GONE);
                } else {
                    lyt_step1.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_illegal_deposit:
                ActivityWebView.launchActivityIllegalDepositDesc(this);
                break;
            // Pre-pay needs the user's phone and token; on success onSuccess opens
            // ActivityOrderPay with request code 1 and the available balance.
            case R.id.btn_pay_immediately:
                showProgress();
                mOrderAction.onUserPrePay(mUserAction.getUser().getPhone(),
                        mUserAction.getUser().getToken(),
                        "OrderAction_onUserPrePay");
                break;
            case R.id.btn_find_another_car:
                backToMain(0);
                break;
            case R.id.lyt_title2:
                if (lyt_step2.isShown()) {
                    lyt_step2.setVisibility(View.GONE);
                } else {
                    lyt_step2.setVisibility(View.VISIBLE);
                }
                break;
            // The third point line links to the violation rules page; showDetail hides it when the
            // step is neither 2 nor 3.
            case R.id.txt_point3:
                ActivityWebView.launchActivityViolationRule(this);
                break;
            case R.id.btn_find_another_car2:
                backToMain(0);
                break;
            case R.id.lyt_title3:
                if (lyt_step3.isShown()) {
                    lyt_step3.setVisibility(View.GONE);
                } else {
                    lyt_step3.setVisibility(View.VISIBLE);
                }
                break;
            // Text is trimmed before the length check, so "  good  " becomes "good", four
            // characters, and is rejected with a toast.
            case R.id.btn_submit_comment:
                String evaluate_content = edit_comment.getText().toString();
                evaluate_content = evaluate_content.trim();
                if (evaluate_content.length() < 6) {
                    Toast.makeText(ActivityTimeSplitOrderDetail.this, R.string.comment_could_not_less_than_six, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Slot 0 holds the total, filled in after averaging; for example vehicle 4 and
                // service 5 give (4 + 5) / 2 = 4.5, which goes to both the total bar and slot 0
                // before formatOwnerRating turns the three values into one int.
                float ratingTotal[] = {0, ratingbar_vehicle_comment.getRating(), ratingbar_server_comment.getRating()};
                float total = (ratingTotal[1] + ratingTotal[2]) / 2;
                ratingbar_total_comment.setRating(total);
                ratingTotal[0] = total;
                int rating = Utils.Rating.formatOwnerRating(ratingTotal);
                // The "CommentAction_commentOwner" success branch later copies these bar values
                // and the comment text into mOrderDetail.
                mCommentAction.commentOwner(mOrderDetail.order_no, evaluate_content, rating,
                        mUserAction.getUser().getToken(), "CommentAction_commentOwner");
                showProgress();
                break;
            case R.id.btn_contact_customer_service:
                popupCustomService();
                break;
            case R.id.img_service_fee:
                ActivityWebView.launchActivityServiceFeeCharge(ActivityTimeSplitOrderDetail.this);
                break;
            // Retry button: resends the status request and puts the screen back into the loading
            // state.
            case R.id.button_refresh:
                mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
                initLoadStatus(Status.Loading);
                break;
            default:
                break;
        }
    }

    /**
     * Consumes the back key so the default finish does not happen; the user goes to ActivityMain
     * tab 2 instead, like the header back control.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//拦截返回键
            backToMain(2);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog is built on first use and reused afterwards, so the number captured in its
     * message and call intent is the config value read at that first call.
     */
    public void popupCustomService() {
        if (null == mDialogCustomService) {
            String phone = mConfigAction.getmGlobalConfig().custom_service;
            String msg = getString(R.string.msg_custom_service) + "\n" + phone;
            mDialogCustomService = new AlertDialog.Builder(ActivityTimeSplitOrderDetail.this)
                    .setTitle(getString(R.string.title_custom_service))
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // ACTION_CALL dials the number directly instead of opening the dialer;
                            // Android requires the CALL_PHONE permission for this intent.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            startActivity(intent);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .create();
        }
        mDialogCustomService.show();
    }

    /**
     * NEW_TASK with CLEAR_TOP brings an existing ActivityMain to the front and removes activities
     * above it in that task; the tab is chosen through a static setter after startActivity.
     */
    private void backToMain(int fragIndex) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityMain.setCurrentItem(fragIndex);
    }

    /**
     * Order index 1 to 4 picks one layout per stage, and any other value falls to the default
     * read-only finished layout. Past stages get white headers with theme text and stay clickable,
     * the current stage gets a blue header with white text and an open panel, and future stages
     * get grey text and lose their click listener. After the switch the shared trip and fee
     * fields, the pay caution, the stage-2 points and the comment hint are filled in every case.
     */
    private void showDetail(int current_node) {
        switch (current_node) {
            // Stage 1: voucher and balance lines are hidden, and the pay button, pay caution and
            // cancel menu show only while the order is not cancelled; otherwise the cancel message
            // shows.
            case 1:
                lyt_title1.setBackgroundResource(R.drawable.lyt_bg_blue);
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(getResources().getColor(R.color.white));
                lyt_step1.setVisibility(View.VISIBLE);
                lyt_voucher.setVisibility(View.GONE);
                lyt_balance.setVisibility(View.GONE);
                if (mOrderDetail.isOrderCanceled()) {
                    txtOrderCancel.setVisibility(View.GONE);
                    btn_pay_immediately.setVisibility(View.GONE);
                    txt_pay_caution.setVisibility(View.GONE);
                    lyt_cancel_order_msg.setVisibility(View.VISIBLE);
                } else {
                    txtOrderCancel.setVisibility(View.VISIBLE);
                    btn_pay_immediately.setVisibility(View.VISIBLE);
                    txt_pay_caution.setVisibility(View.VISIBLE);
                    lyt_cancel_order_msg.setVisibility(View.GONE);
                }

                lyt_title2.setBackgroundColor(getResources().getColor(R.color.white));
                // A null listener makes a future stage header ignore taps, so its empty panel
                // cannot be opened.
                lyt_title2.setOnClickListener(null);
                view_title2.setBackgroundColor(getResources().getColor(R.color.darkgray));
                txt_title2.setTextColor(getResources().getColor(R.color.darkgray));
                lyt_step2.setVisibility(View.GONE);
                lyt_content2.setVisibility(View.VISIBLE);
                lyt_content2_cancel.setVisibility(View.GONE);

                lyt_title3.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(null);
                view_title3.setBackgroundColor(getResources().getColor(R.color.darkgray));
                txt_title3.setTextColor(getResources().getColor(R.color.darkgray));
                lyt_step3.setVisibility(View.GONE);

                lyt_title4.setBackgroundColor(getResources().getColor(R.color.white));
                view_title4.setBackgroundColor(getResources().getColor(R.color.darkgray));
                txt_title4.setTextColor(getResources().getColor(R.color.darkgray));
                break;
            // Stage 2: stage 1 collapses to a white clickable header, and voucher and balance
            // lines appear.
            case 2:
                lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_balance.setVisibility(View.VISIBLE);
                btn_pay_immediately.setVisibility(View.GONE);
                txt_pay_caution.setVisibility(View.GONE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundResource(R.drawable.lyt_bg_blue);
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(getResources().getColor(R.color.white));
                lyt_step2.setVisibility(View.VISIBLE);
                // A cancelled order swaps in the cancelled panel and hides the menu; otherwise the
                // cancel menu shows only when the step number is exactly 2.
                if (mOrderDetail.isOrderCanceled()) {
                    txtOrderCancel.setVisibility(View.GONE);
                    lyt_content2.setVisibility(View.GONE);
                    lyt_content2_cancel.setVisibility(View.VISIBLE);
                } else {
                    if (mOrderDetail.getStepInt() == 2) {
                        txtOrderCancel.setVisibility(View.VISIBLE);
                    } else {
                        txtOrderCancel.setVisibility(View.GONE);
                    }
                    lyt_content2.setVisibility(View.VISIBLE);
                    lyt_content2_cancel.setVisibility(View.GONE);
                }

                lyt_title3.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(null);
                view_title3.setBackgroundColor(getResources().getColor(R.color.darkgray));
                txt_title3.setTextColor(getResources().getColor(R.color.darkgray));
                lyt_step3.setVisibility(View.GONE);

                lyt_title4.setBackgroundColor(getResources().getColor(R.color.white));
                view_title4.setBackgroundColor(getResources().getColor(R.color.darkgray));
                txt_title4.setTextColor(getResources().getColor(R.color.darkgray));
                break;
            // Stage 3: the comment form is reset on every redraw to editable five-star ratings
            // with the submit button shown; the total bar stays hidden until the comment is saved.
            case 3:
                txtOrderCancel.setVisibility(View.GONE);
                lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_balance.setVisibility(View.VISIBLE);
                btn_pay_immediately.setVisibility(View.GONE);
                txt_pay_caution.setVisibility(View.GONE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step2.setVisibility(View.GONE);
                lyt_content2.setVisibility(View.VISIBLE);
                lyt_content2_cancel.setVisibility(View.GONE);

                lyt_title3.setBackgroundResource(R.drawable.lyt_bg_blue);
                lyt_title3.setOnClickListener(this);
                view_title3.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title3.setTextColor(getResources().getColor(R.color.white));
                lyt_step3.setVisibility(View.VISIBLE);
                lyt_total_comment.setVisibility(View.GONE);
                ratingbar_vehicle_comment.setRating(5);
                ratingbar_vehicle_comment.setEnabled(true);
                ratingbar_server_comment.setRating(5);
                ratingbar_server_comment.setEnabled(true);
                edit_comment.setEnabled(true);
                btn_submit_comment.setVisibility(View.VISIBLE);
                txt_comment.setVisibility(View.GONE);

                lyt_title4.setBackgroundColor(getResources().getColor(R.color.white));
                view_title4.setBackgroundColor(getResources().getColor(R.color.darkgray));
                txt_title4.setTextColor(getResources().getColor(R.color.darkgray));
                break;
            // Stage 4: everything is read-only; the three bars show the stored rate strings
            // converted to floats and the saved comment text replaces the edit box.
            case 4:
                txtOrderCancel.setVisibility(View.GONE);
                lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_balance.setVisibility(View.VISIBLE);
                btn_pay_immediately.setVisibility(View.GONE);
                txt_pay_caution.setVisibility(View.GONE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step2.setVisibility(View.GONE);
                lyt_content2.setVisibility(View.VISIBLE);
                lyt_content2_cancel.setVisibility(View.GONE);

                lyt_title3.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(this);
                view_title3.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title3.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step3.setVisibility(View.VISIBLE);
                lyt_total_comment.setVisibility(View.VISIBLE);
                ratingbar_total_comment.setEnabled(false);
                ratingbar_total_comment.setRating(Utils.stringToFloat(mOrderDetail.total_rate));
                ratingbar_vehicle_comment.setEnabled(false);
                ratingbar_vehicle_comment.setRating(Utils.stringToFloat(mOrderDetail.car_rate));
                ratingbar_server_comment.setEnabled(false);
                ratingbar_server_comment.setRating(Utils.stringToFloat(mOrderDetail.owner_rate));
                edit_comment.setVisibility(View.GONE);
                btn_submit_comment.setVisibility(View.GONE);
                txt_comment.setVisibility(View.VISIBLE);
                txt_comment.setText(mOrderDetail.content);

                lyt_title4.setBackgroundResource(R.drawable.lyt_bg_blue);
                view_title4.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title4.setTextColor(getResources().getColor(R.color.white));
                break;
            // The default case matches stage 4 except that it does not change lyt_total_comment
            // visibility, which keeps whatever state it already had.
            default:
                txtOrderCancel.setVisibility(View.GONE);
                lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title1.setOnClickListener(this);
                view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step1.setVisibility(View.GONE);
                lyt_voucher.setVisibility(View.VISIBLE);
                lyt_balance.setVisibility(View.VISIBLE);
                btn_pay_immediately.setVisibility(View.GONE);
                txt_pay_caution.setVisibility(View.GONE);
                lyt_cancel_order_msg.setVisibility(View.GONE);

                lyt_title2.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title2.setOnClickListener(this);
                view_title2.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title2.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step2.setVisibility(View.GONE);
                lyt_content2.setVisibility(View.VISIBLE);
                lyt_content2_cancel.setVisibility(View.GONE);

                lyt_title3.setBackgroundColor(getResources().getColor(R.color.white));
                lyt_title3.setOnClickListener(this);
                view_title3.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title3.setTextColor(getResources().getColor(R.color.theme_tv_color));
                lyt_step3.setVisibility(View.VISIBLE);

                ratingbar_total_comment.setEnabled(false);
                ratingbar_total_comment.setRating(Utils.stringToFloat(mOrderDetail.total_rate));
                ratingbar_vehicle_comment.setEnabled(false);
                ratingbar_vehicle_comment.setRating(Utils.stringToFloat(mOrderDetail.car_rate));
                ratingbar_server_comment.setEnabled(false);
                ratingbar_server_comment.setRating(Utils.stringToFloat(mOrderDetail.owner_rate));
                edit_comment.setVisibility(View.GONE);
                btn_submit_comment.setVisibility(View.GONE);
                txt_comment.setVisibility(View.VISIBLE);
                txt_comment.setText(mOrderDetail.content);

                lyt_title4.setBackgroundResource(R.drawable.lyt_bg_blue);
                view_title4.setBackgroundColor(getResources().getColor(R.color.dimgrey));
                txt_title4.setTextColor(getResources().getColor(R.color.white));
                break;
        }

        // These fields are written on every call whatever the stage, so a refresh always shows the
        // bean's latest times, stores and fees.
        txt_take_car_time.setText(mOrderDetail.time_from);
        txt_back_car_time.setText(mOrderDetail.time_to);
        txt_car_use_time.setText(mOrderDetail.getCarUseTime());
        txt_take_car_store.setText(mOrderDetail.store_from);
        txt_back_car_store.setText(mOrderDetail.store_to);
        // The car count is shown with a unit suffix appended to the raw field value.
        txt_car_number.setText(mOrderDetail.car_num + "辆");
        txt_rent_car_fee.setText(mOrderDetail.getRentFee());
        txt_insurance_company.setText(mOrderDetail.getInsurerCompany(this));
        txt_insurance_fee.setText(mOrderDetail.getInsurancePay());
        txt_illegal_deposit.setText(mOrderDetail.getViolationDeposite());
        txt_service_fee.setText(mOrderDetail.getServiceFee());
        txt_voucher.setText(mOrderDetail.getSaveStr(ActivityTimeSplitOrderDetail.this));
        txt_balance.setText(mOrderDetail.getAvailableStr());
        txt_total.setText(mOrderDetail.getTotalStr());


        // The caution resource is formatted with 5, and the red span starts at the first '5' in
        // the result and covers three characters; so the formatted text must contain a '5' with at
        // least two characters after it, or setSpan gets a negative or out-of-range index.
        String payCautionStr = String.format(getResources().getString(R.string.status_order_submitted_desc), 5);
        int indexOfnumber = payCautionStr.indexOf("5");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(payCautionStr);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.RED), indexOfnumber, indexOfnumber + 3,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt_pay_caution.setText(stringBuilder);


        // Stage 2's point lines depend on the step number: 2 shows the protocol-check text, 3
        // shows the take-car text, and any other value shows the car-returned text and hides the
        // second and third points.
        switch (mOrderDetail.getStepInt()) {
            case 2:
                txt_point1.setText(R.string.str_step_two_check_protocal_title);
                txt_point2.setText(R.string.str_step_two_check_protocal_content);
                txt_point3.setText(R.string.str_check_break_contract_protocal);
                break;
            case 3:
                txt_point1.setText(R.string.str_step_two_take_car_title);
                txt_point2.setText(R.string.str_step_two_take_car_content);
                txt_point3.setText(R.string.str_check_break_contract_protocal);
                break;
            default:
                txt_point1.setText(R.string.hace_backed_car);
                txt_point2.setVisibility(View.GONE);
                txt_point3.setVisibility(View.GONE);
                break;
        }

        // Index 4 shows the already-commented hint; every other index shows the reminder to
        // comment.
        if (mOrderDetail.getOrderIndex() == 4) {
            txt_msg_hint_comment.setText(R.string.msg_have_commented);
        } else {
            txt_msg_hint_comment.setText(R.string.msg_reminder_tenant_to_comment);

        }

    }

    /**
     * Request code 1 is the pay screen opened from the pre-pay success branch; result code 21
     * reloads both this order's status and the order list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            switch (resultCode) {
                case 21:
                    //刷新列表， 刷新当前订单详情页面
                    initLoadStatus(Status.Loading);
                    mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
                    mOrderListAction.loadRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the tag passed with each request; tags that match no branch are ignored.
     */
    @Override
    public void onSuccess(String type) {
        if ("OrderAction_statusOrder".equals(type)) {
            // Called on every status result, the first load included, so a pull-to-refresh in
            // progress always ends.
            mPtrFrame.refreshComplete();
            mOrderDetail = mOrderAction.getOrder();
            // The fetched bean is given this screen's order number, so cancel and comment requests
            // that read mOrderDetail.order_no use the number the screen was opened with.
            mOrderDetail.order_no = orderNumber; //手动赋值订单号
            initLoadStatus(Status.Success);
            txt_car_name_brand.setText(mOrderDetail.brand + " " + mOrderDetail.model);
            ImageLoader.getInstance().displayImage(mOrderDetail.cover, img_car_cover, mDisplayOptions);
            txt_order_number.setText(mOrderDetail.order_no);
            txt_order_time.setText(mOrderDetail.order_time);
            // Header fields are filled before showDetail, which handles the stage-dependent layout
            // and the remaining fields.
            showDetail(mOrderDetail.getOrderIndex());

        } else if ("OrderAction_cancelOrder".equals(type)) {
            dismissProgress();
            Toast.makeText(ActivityTimeSplitOrderDetail.this, R.string.cancel_order_success, Toast.LENGTH_SHORT).show();
            OrderListAction orderListAction = (OrderListAction) mAppModel.getAction(AppModel.ActionType.OrderListAction);
            orderListAction.onOrderCanceled(orderNumber);
            finish();
        } else if ("OrderAction_onUserPrePay".equals(type)) {
            dismissProgress();
            Intent intent = new Intent(ActivityTimeSplitOrderDetail.this, ActivityOrderPay.class);
            intent.putExtra("balance_available", mOrderAction.getBalanceAvailable());
            startActivityForResult(intent, 1);
        } else if ("CommentAction_commentOwner".equals(type)) {
            dismissProgress();
            Toast.makeText(ActivityTimeSplitOrderDetail.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
            mOrderDetail.total_rate = String.valueOf(ratingbar_total_comment.getRating());
            mOrderDetail.car_rate = String.valueOf(ratingbar_vehicle_comment.getRating());
            mOrderDetail.owner_rate = String.valueOf(ratingbar_server_comment.getRating());
            mOrderDetail.content = edit_comment.getText().toString();
            mOrderDetail.order_step = "5";
            showDetail(mOrderDetail.getOrderIndex());
        }
    }

    /**
     * Every failure shows the server's message first; the tag then decides whether to end the
     * refresh and show the network error state (status) or just dismiss the progress indicator
     * (the other three requests).
     */
    @Override
    public void onFailure(String type, int errCode, String errMsg) {
        Toast.makeText(ActivityTimeSplitOrderDetail.this, errMsg, Toast.LENGTH_SHORT).show();
        if ("OrderAction_statusOrder".equals(type)) {
            mPtrFrame.refreshComplete();
            initLoadStatus(Status.NetworkErr);
        } else if ("OrderAction_cancelOrder".equals(type)) {
            dismissProgress();
        } else if ("OrderAction_onUserPrePay".equals(type)) {
            dismissProgress();
        }else if ("CommentAction_commentOwner".equals(type)) {
            dismissProgress();
        }
    }
}
