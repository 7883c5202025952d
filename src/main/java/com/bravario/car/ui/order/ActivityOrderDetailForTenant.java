/*
 * Shows one car-rental order from the tenant's side as four stage panels and lets the tenant
 * cancel it, pay for it, rate the owner, or call customer service. The order number comes from the
 * launching intent's "order_no" extra, and every status request uses it. onCreate binds the
 * widgets, then controller wires listeners, attaches this activity to the order and comment
 * actions, and starts the first status request. Each request carries an operation tag, and
 * onSuccess and onFailure branch on that tag. A successful status load stores the order in
 * mOrderDetail and calls showDetail, which restyles every stage header and panel for the order's
 * current stage. The cancel, comment and re-render paths all read that shared order.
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
import com.bravario.car.model.AppModel.ActionType;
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
 * 承租人方订单详情界面
 *
 */
public class ActivityOrderDetailForTenant extends BaseActivity implements ActionListener, View.OnClickListener {

    private RelativeLayout lytBack;
    private TextView txtTitle;
    /**
     * The head layout's right-hand menu slot becomes the cancel-order entry; showDetail hides or
     * shows it depending on stage and cancellation.
     */
    private TextView txtCancelOrder;

    /**
     * Pull-to-refresh container; its handler reloads the order status, and the status callbacks
     * call refreshComplete to end the pull.
     */
    private PtrClassicFrameLayout mPtrFrame;

    private TextView txt_car_name_brand;
    private ImageView img_car_cover;
    private TextView txt_order_number;
    private TextView txt_order_time;

    /**
     * Stage 1 header: the clickable container, its colored strip, and its title, plus lyt_step1 as
     * the collapsible body holding times and the fee breakdown.
     */
    private LinearLayout lyt_title1;
    private View view_title1;
    private TextView txt_title1;
    private LinearLayout lyt_step1;
    private TextView txt_take_car_time;
    private TextView txt_back_car_time;
    private TextView txt_car_use_time;
    private TextView txt_rent_car_fee;
    private TextView txt_insurance_company;
    private TextView txt_insurance_fee;
    private ImageView img_illegal_deposit;
    private TextView txt_illegal_deposit;
    private TextView txt_service_fee;
    private TextView txt_gasoline_fee;

    /**
     * Voucher and platform-payment rows; showDetail hides them in stage 1 and shows them in every
     * later stage.
     */
    private LinearLayout lyt_voucher;
    private TextView txt_voucher;
    private LinearLayout lyt_platform_pay;
    private TextView txt_platform_pay;

    /**
     * Stage 1 footer: total, payment time-limit notice, pay button, and the panel with a
     * find-another-car button shown when the order is canceled.
     */
    private TextView txt_total;
    private TextView txt_pay_caution;
    private Button btn_pay_immediately;
    private LinearLayout lyt_cancel_order_msg;
    private Button btn_find_another_car;

    /**
     * Stage 2 widgets; lyt_content2 holds three instruction lines whose text depends on the
     * order's step, and lyt_content2_cancel replaces it for canceled orders.
     */
    private LinearLayout lyt_title2;
    private View view_title2;
    private TextView txt_title2;
    private LinearLayout lyt_step2;
    private LinearLayout lyt_content2;
    private TextView txt_point1;
    private TextView txt_point2;
    private TextView txt_point3;
    private LinearLayout lyt_content2_cancel;
    private Button btn_find_another_car2;

    /**
     * Stage 3 is the comment stage: an editable form (two rating bars, text box, submit) or a
     * read-only view of a submitted comment with a total bar.
     */
    private LinearLayout lyt_title3;
    private View view_title3;
    private TextView txt_title3;
    private LinearLayout lyt_step3;
    private TextView txt_msg_hint_comment;
    private LinearLayout lyt_total_comment;
    private RatingBar ratingbar_total_comment;
    private RatingBar ratingbar_vehicle_comment;
    private RatingBar ratingbar_server_comment;
    private EditText edit_comment;
    private Button btn_submit_comment;
    private TextView txt_comment;

    /**
     * Stage 4 has only a header, which is highlighted once the order has reached that stage.
     */
    private LinearLayout lyt_title4;
    private View view_title4;
    private TextView txt_title4;

    private Button btn_contact_customer_service;

    /**
     * Shared action objects obtained from mAppModel; only the order and comment actions are
     * attached, so only they report results back to onSuccess and onFailure.
     */
    private ConfigAction mConfigAction;
    private UserAction mUserAction;
    private OrderAction mOrderAction;
    private OrderListAction mOrderListAction;
    private CommentAction mCommentAction;

    /**
     * Order loaded by the last successful status request; it stays null until then, and the
     * comment-success path updates its rating fields in place.
     */
    private OrderBean mOrderDetail;

    /**
     * Order number from the intent; it is also written into mOrderDetail.order_no after each load,
     * so cancel and comment send this value.
     */
    private String orderNumber;

    /**
     * Customer-service dialog, built on first use and reused afterwards.
     */
    private AlertDialog mDialogCustomService;

    /**
     * Image options for the car cover, built once in controller and used for every status load.
     */
    private DisplayImageOptions mDisplayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base_with_right);
        setContent(R.layout.activity_order_detail_for_tenant);
        // Fetched here so onActivityResult can refresh the order list after a payment.
        mOrderListAction = (OrderListAction) mAppModel.getAction(ActionType.OrderListAction);
        // Widgets must be bound before controller, because controller registers listeners on them.
        initView();
        controller();
    }

    /**
     * Binds each widget from the two layouts set in onCreate; only the back button and the cancel
     * menu get click listeners here.
     */
    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.order_detail);
        txtCancelOrder = (TextView) findViewById(R.id.txt_right_menu);
        txtCancelOrder.setText(R.string.order_cancel);
        txtCancelOrder.setOnClickListener(this);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);

        txt_car_name_brand = (TextView) findViewById(R.id.tv_car_name_brand);
        img_car_cover = (ImageView) findViewById(R.id.img_car);
        txt_order_number = (TextView) findViewById(R.id.tv_order_num);
        txt_order_time = (TextView) findViewById(R.id.tv_order_create_time);

        lyt_title1 = (LinearLayout) findViewById(R.id.lyt_title1);
        view_title1 = (View) findViewById(R.id.view_title1);
        txt_title1 = (TextView) findViewById(R.id.txt_title1);
        lyt_step1 = (LinearLayout) findViewById(R.id.lyt_step1);
        txt_take_car_time = (TextView) findViewById(R.id.txt_take_car_time);
        txt_back_car_time = (TextView) findViewById(R.id.txt_back_car_time);
        txt_car_use_time = (TextView) findViewById(R.id.txt_car_use_time);
        txt_rent_car_fee = (TextView) findViewById(R.id.txt_rent_car_fee);
        txt_insurance_company = (TextView) findViewById(R.id.txt_insurance_company);
        txt_insurance_fee = (TextView) findViewById(R.id.txt_insurance_fee);
        img_illegal_deposit = (ImageView) findViewById(R.id.img_illegal_deposit);
        txt_illegal_deposit = (TextView) findViewById(R.id.txt_illegal_deposit);
        txt_service_fee = (TextView) findViewById(R.id.txt_service_fee);
        txt_gasoline_fee = (TextView) findViewById(R.id.txt_gasoline_fee);

        lyt_voucher = (LinearLayout) findViewById(R.id.lyt_voucher);
        txt_voucher = (TextView) findViewById(R.id.txt_voucher);
        lyt_platform_pay = (LinearLayout) findViewById(R.id.lyt_platform_pay);
        txt_platform_pay = (TextView) findViewById(R.id.txt_platform_pay);

        txt_total = (TextView) findViewById(R.id.txt_total);
        txt_pay_caution = (TextView) findViewById(R.id.txt_pay_caution);
        btn_pay_immediately = (Button) findViewById(R.id.btn_pay_immediately);
        lyt_cancel_order_msg = (LinearLayout) findViewById(R.id.lyt_cancel_order_msg);
       btn_find_another_car = (Button) findViewById(R.id.btn_find_another_car);

        lyt_title2 = (LinearLayout) findViewById(R.id.lyt_title2);
        view_title2 = (View) findViewById(R.id.view_title2);
        txt_title2 = (TextView) findViewById(R.id.txt_title2);
        lyt_step2 = (LinearLayout) findViewById(R.id.lyt_step2);
        lyt_content2 = (LinearLayout) findViewById(R.id.lyt_content2);
        txt_point1 = (TextView) findViewById(R.id.txt_point1);
        txt_point2 = (TextView) findViewById(R.id.txt_point2);
        txt_point3 = (TextView) findViewById(R.id.txt_point3);
        lyt_content2_cancel = (LinearLayout) findViewById(R.id.lyt_content2_cancel);
        btn_find_another_car2 = (Button) findViewById(R.id.btn_find_another_car2);

        lyt_title3 = (LinearLayout) findViewById(R.id.lyt_title3);
        view_title3 = (View) findViewById(R.id.view_title3);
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

        lyt_title4 = (LinearLayout) findViewById(R.id.lyt_title4);
        view_title4 = (View) findViewById(R.id.view_title4);
        txt_title4 = (TextView) findViewById(R.id.txt_title4);

        btn_contact_customer_service = (Button) findViewById(R.id.btn_contact_customer_service);
    }

    /**
     * Sets up image options, refresh handling, listeners and actions, then sends the first status
     * request and shows the loading state until a callback arrives.
     */
    private void controller() {
        // Uses the default drawable when the cover URI is empty and caches in memory and on disk.
        // Power-of-two down-sampling and RGB_565 (2 bytes per pixel instead of 4) keep bitmaps
        // small, and images fade in over 300 ms.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.drawable_image_loader_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Null if the launching intent carries no "order_no" extra.
        orderNumber = getIntent().getStringExtra("order_no");

        // Ties the pull header's last-update-time label to this activity.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull sends the same status request as the initial load; mOrderAction is
                // assigned later in controller, but a pull can only happen after controller has
                // finished.
                mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // These listeners are only a starting point; showDetail re-sets or clears the stage header
        // listeners to match the current stage.
        lyt_title1.setOnClickListener(this);
        img_illegal_deposit.setOnClickListener(this);
        btn_pay_immediately.setOnClickListener(this);
        btn_find_another_car.setOnClickListener(this);
        lyt_title2.setOnClickListener(this);
        txt_point3.setOnClickListener(this);
        btn_find_another_car2.setOnClickListener(this);
        lyt_title3.setOnClickListener(this);
        btn_submit_comment.setOnClickListener(this);

        mConfigAction = (ConfigAction) mAppModel.getAction(ActionType.ConfigAction);
        mUserAction = (UserAction) mAppModel.getAction(ActionType.UserAction);
        mOrderAction = (OrderAction) mAppModel.getAction(ActionType.OrderAction);
        // Attaching before the first statusOrder call lets this request's result reach onSuccess
        // or onFailure.
        mOrderAction.attach(this);
        // The tag "OrderAction_statusOrder" is the string the callbacks match to recognise this
        // request; refresh, retry and post-payment reloads reuse it.
        mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
        mCommentAction = (CommentAction) mAppModel.getAction(ActionType.CommentAction);
        mCommentAction.attach(this);

        btn_contact_customer_service.setOnClickListener(this);
        // The customer-service number from global config is appended to the button label as
        // "label-number"; popupCustomService reads the same field.
        String phone = mConfigAction.getmGlobalConfig().custom_service;
        btn_contact_customer_service.setText(getString(R.string.contact_customer_service) + "-" + phone);

        // Keeps the loading view up until the status callback switches it to Success or
        // NetworkErr.
        initLoadStatus(Status.Loading);
    }
    
    /**
     * Base-activity refresh hook: goes back to the loading state and requests the order status
     * again.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        initLoadStatus(Status.Loading);
        mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
    }

    /**
     * Reverses the two attach calls made in controller; the order list action was never attached
     * here, so it is not detached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOrderAction.detach(this);
        mCommentAction.detach(this);
    }

    /**
     * Handles every click by view id; one activity-wide listener serves all registered views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_title1:
                // isShown is false when this view or any ancestor is hidden, so the click expands
                // the body whenever it is not currently on screen.
                if (lyt_step1.isShown()) {
                    lyt_step1.setVisibility(View.GONE);
                } else {
                    lyt_step1.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_illegal_deposit:
                ActivityWebView.launchActivityIllegalDepositDesc(this);
                break;
            case R.id.txt_right_menu:
                // Blocks cancelling before the first status load has filled mOrderDetail.
                if (this.mOrderDetail == null) {
                    Toast.makeText(this, R.string.get_order_detail_fail, Toast.LENGTH_SHORT).show();
                    break;
                }
                String msg;
                // Order index 1 (the first stage) gets one confirmation text; any other index gets
                // the warning text.
                if (mOrderDetail.getOrderIndex() == 1) {
                    msg = getResources().getString(R.string.btn_cancel_order);
                } else {
                    msg  = getResources().getString(R.string.msg_cancel_order_warning);
                }
                CautionDialog cautionDialog = new CautionDialog(this, getString(R.string.order_cancel),
                        msg, null, null,
                        new CautionDialog.DialogTwoButtonOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                showProgress();
                                // Progress is shown before the request and dismissed in either
                                // callback; on success the activity finishes.
                                mOrderAction.cancelOrder(mOrderDetail.order_no, mUserAction.getUser().getToken(), "OrderAction_cancelOrder");
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, true);
                cautionDialog.show();
                break;
            case R.id.btn_pay_immediately:
                showProgress();
                // Pre-pay is requested with the user's phone and token; on success onSuccess opens
                // the payment screen for result code 1.
                mOrderAction.onUserPrePay(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "OrderAction_onUserPrePay");
                break;
            case R.id.btn_find_another_car:
                // Both find-another-car buttons go back to main tab 1.
                backToMain(1);
                break;
            case R.id.lyt_title2:
                if (lyt_step2.isShown()) {
                    lyt_step2.setVisibility(View.GONE);
                } else {
                    lyt_step2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.txt_point3:
                ActivityWebView.launchActivityViolationRule(this);
                break;
            case R.id.btn_find_another_car2:
                backToMain(1);
                break;
            case R.id.lyt_title3:
                if (lyt_step3.isShown()) {
                    lyt_step3.setVisibility(View.GONE);
                } else {
                    lyt_step3.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_submit_comment:
                String str = edit_comment.getText().toString();
                str = str.trim();
                // The comment is trimmed first: "  nice  " becomes "nice", length 4, which is
                // under 6, so a toast is shown and nothing is sent.
                if (str.length() < 6) {
                    Toast.makeText(this, R.string.comment_could_not_less_than_six, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Array order is [total, vehicle, server]. The total is the mean of the other two,
                // so 4 and 5 stars give 4.5.
                float[] rating = new float[3];
                rating[1] = ratingbar_vehicle_comment.getRating();
                rating[2] = ratingbar_server_comment.getRating();
                rating[0] = (rating[1] + rating[2]) / 2;
                // The total is written into the total bar even while that bar is hidden; onSuccess
                // reads it back from the bar into mOrderDetail.total_rate.
                ratingbar_total_comment.setRating(rating[0]);
                // Utils.Rating.formatOwnerRating turns the three ratings into the single int sent
                // as the comment's total_rate.
                int total_rate = Utils.Rating.formatOwnerRating(rating);
                mCommentAction.commentOwner(mOrderDetail.order_no, str, total_rate, mUserAction.getUser().getToken(), "CommentAction_commentOwner");
                // Progress is shown after the request is sent; either comment callback dismisses
                // it.
                showProgress();
                break;
            case R.id.btn_contact_customer_service:
                popupCustomService();
                break;
            case R.id.lyt_back:
                // The header back button and the hardware back key both go to main tab 2 instead
                // of simply finishing.
                backToMain(2);
                break;
            case R.id.button_refresh:
                // Retry from the error state: sends the status request again and returns to the
                // loading view.
                mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
                initLoadStatus(Status.Loading);
                break;
        }
    }

    /**
     * Consumes the back key by returning true, so the default finish does not run; any other key
     * is handled by the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMain(2);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Builds the dialog once and caches it, so the number is taken from config at the first call
     * only. OK places an ACTION_CALL to that number, which Android allows only with the call-phone
     * permission; Cancel has no listener and just closes the dialog.
     */
    public void popupCustomService() {
        if (this.mDialogCustomService == null) {
            String phone = mConfigAction.getmGlobalConfig().custom_service;
            // The anonymous OK listener captures this final copy of the number.
            final String servicePhone = phone;
            String msg = getString(R.string.msg_custom_service) + "\n" + servicePhone;
            this.mDialogCustomService = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.title_custom_service))
                            .setMessage(msg)
                            .setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_CALL,
                                                    Uri.parse("tel:" + servicePhone));
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.button_cancel, null)
                            .create();
        }
        this.mDialogCustomService.show();
    }
    
    /**
     * CLEAR_TOP brings an existing ActivityMain to the front and removes activities above it, this
     * one included. The static setCurrentItem call then chooses the tab; callers pass 1 for
     * find-another-car and 2 for back.
     */
    private void backToMain(int fragment) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // startActivity only queues the launch, so this tab selection runs before ActivityMain
        // resumes.
        ActivityMain.setCurrentItem(fragment);
    }

    /**
     * step is the order index. The current stage's header gets the blue drawable and white title
     * text; earlier stages get a white background, a dimgrey strip and theme-colored title; later
     * stages get darkgray strip and text and a null listener, so they cannot be expanded. After
     * that switch, fees, the payment notice, stage 2 text and the comment hint are filled in for
     * every step.
     */
    private void showDetail(int step) {
        switch (step) {
        case 1:
            lyt_title1.setBackgroundResource(R.drawable.lyt_bg_blue);
            lyt_title1.setOnClickListener(this);
            view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title1.setTextColor(getResources().getColor(R.color.white));
            lyt_step1.setVisibility(View.VISIBLE);
            lyt_voucher.setVisibility(View.GONE);
            lyt_platform_pay.setVisibility(View.GONE);
            // In stage 1 a canceled order shows the cancel message panel instead of the pay
            // button, payment notice and cancel menu.
            if (mOrderDetail.isOrderCanceled()) {
                txtCancelOrder.setVisibility(View.GONE);
                btn_pay_immediately.setVisibility(View.GONE);
                txt_pay_caution.setVisibility(View.GONE);
                lyt_cancel_order_msg.setVisibility(View.VISIBLE);
            } else {
                txtCancelOrder.setVisibility(View.VISIBLE);
                btn_pay_immediately.setVisibility(View.VISIBLE);
                txt_pay_caution.setVisibility(View.VISIBLE);
                lyt_cancel_order_msg.setVisibility(View.GONE);
            }

            lyt_title2.setBackgroundColor(getResources().getColor(R.color.white));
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
            
        case 2:
            lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
            lyt_title1.setOnClickListener(this);
            view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
            lyt_step1.setVisibility(View.GONE);
            lyt_voucher.setVisibility(View.VISIBLE);
            lyt_platform_pay.setVisibility(View.VISIBLE);
            txt_pay_caution.setVisibility(View.GONE);
            btn_pay_immediately.setVisibility(View.GONE);
            lyt_cancel_order_msg.setVisibility(View.GONE);

            lyt_title2.setBackgroundResource(R.drawable.lyt_bg_blue);
            lyt_title2.setOnClickListener(this);
            view_title2.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title2.setTextColor(getResources().getColor(R.color.white));
            lyt_step2.setVisibility(View.VISIBLE);
            // 已取消
            if (mOrderDetail.isOrderCanceled()) {
                txtCancelOrder.setVisibility(View.GONE);
                lyt_content2.setVisibility(View.GONE);
                lyt_content2_cancel.setVisibility(View.VISIBLE);
            } else {
                // Cancelling from stage 2 is offered only when the step value is also 2; step 3
                // hides the menu.
                if (mOrderDetail.getStepInt() == 2) {
                    txtCancelOrder.setVisibility(View.VISIBLE);
                } else {
                    txtCancelOrder.setVisibility(View.GONE);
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
            
        case 3:
            // Stage 3 opens an editable comment form: the total bar is hidden, both input bars
            // start at 5 stars and are enabled, and the submit button is shown.
            txtCancelOrder.setVisibility(View.GONE);
            lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
            lyt_title1.setOnClickListener(this);
            view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
            lyt_step1.setVisibility(View.GONE);
            lyt_voucher.setVisibility(View.VISIBLE);
            lyt_platform_pay.setVisibility(View.VISIBLE);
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
            edit_comment.setVisibility(View.VISIBLE);
            edit_comment.setEnabled(true);
            btn_submit_comment.setVisibility(View.VISIBLE);
            txt_comment.setVisibility(View.GONE);
            lyt_title4.setBackgroundColor(getResources().getColor(R.color.white));
            view_title4.setBackgroundColor(getResources().getColor(R.color.darkgray));
            txt_title4.setTextColor(getResources().getColor(R.color.darkgray));
            break;
            
        case 4:
            // Stage 4 shows the submitted comment read-only: all three bars are disabled and
            // filled from the order's rate strings, and the text moves to txt_comment in place of
            // the edit box.
            txtCancelOrder.setVisibility(View.GONE);
            lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
            lyt_title1.setOnClickListener(this);
            view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
            lyt_step1.setVisibility(View.GONE);
            lyt_voucher.setVisibility(View.VISIBLE);
            lyt_platform_pay.setVisibility(View.VISIBLE);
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
            // Utils.stringToFloat converts the order's stored rating strings for the bars.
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
            
        default:
            // Any other index is shown read-only as well, but here the comment text is placed into
            // the disabled edit box rather than txt_comment.
            txtCancelOrder.setVisibility(View.GONE);
            lyt_title1.setBackgroundColor(getResources().getColor(R.color.white));
            lyt_title1.setOnClickListener(this);
            view_title1.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title1.setTextColor(getResources().getColor(R.color.theme_tv_color));
            lyt_step1.setVisibility(View.GONE);
            lyt_voucher.setVisibility(View.VISIBLE);
            lyt_platform_pay.setVisibility(View.VISIBLE);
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
            edit_comment.setEnabled(false);
            edit_comment.setText(mOrderDetail.content);
            btn_submit_comment.setVisibility(View.GONE);

            lyt_title4.setBackgroundResource(R.drawable.lyt_bg_blue);
            view_title4.setBackgroundColor(getResources().getColor(R.color.dimgrey));
            txt_title4.setTextColor(getResources().getColor(R.color.white));
            break;
        }

        // Times and fees are filled on every render, whatever the stage, from the order's own
        // formatting getters.
        txt_take_car_time.setText(mOrderDetail.time_from);
        txt_back_car_time.setText(mOrderDetail.time_to);
        txt_car_use_time.setText(mOrderDetail.getCarUseTime());
        txt_rent_car_fee.setText(mOrderDetail.getRentFee());
        txt_insurance_company.setText(mOrderDetail.getInsurerCompany(this));
        txt_insurance_fee.setText(mOrderDetail.getInsurancePay());
        txt_illegal_deposit.setText(mOrderDetail.getViolationDeposite());
        txt_service_fee.setText(mOrderDetail.getServiceFee());
        txt_gasoline_fee.setText(mOrderDetail.getGasTypeString(this));
        txt_voucher.setText(mOrderDetail.getSaveStr(this));
        txt_platform_pay.setText(mOrderDetail.getAvailableStr());
        txt_total.setText(mOrderDetail.getTotalStr());

        // Highlight the payment time limit in red
        String payCautionStr = String.format(getResources().getString(R.string.status_order_submitted_desc), Integer.valueOf(15));
        // The notice is formatted with 15. The red span starts at the first "15" and runs four
        // characters, covering "15" and the two characters after it. The formatted string must
        // contain "15" followed by at least two more characters, or setSpan throws.
        int start = payCautionStr.indexOf("15");
        SpannableStringBuilder stylesBuilder = new SpannableStringBuilder(payCautionStr);
        // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the span's end take the color too.
        stylesBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, start + 4,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt_pay_caution.setText(stylesBuilder);

        // The stage 2 lines follow the step value, not the order index. Step 2 shows the
        // agreement-check texts and step 3 the pick-up texts, both with the violation-rules link
        // in txt_point3. Any other step shows one returned-car line and hides the other two.
        switch (mOrderDetail.getStepInt()) {
        case 2:
            txt_point1.setText(R.string.str_step_two_check_protocal_title);
            txt_point2.setText(R.string.str_step_two_check_protocal_content);
            txt_point3.setText(R.string.str_check_break_contract_protocal);
            txt_point2.setVisibility(View.VISIBLE);
            txt_point3.setVisibility(View.VISIBLE);
            break;
        case 3:
            txt_point1.setText(R.string.str_step_two_take_car_title);
            txt_point2.setText(R.string.str_step_two_take_car_content);
            txt_point3.setText(R.string.str_check_break_contract_protocal);
            txt_point2.setVisibility(View.VISIBLE);
            txt_point3.setVisibility(View.VISIBLE);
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
     * Request code 1 is the payment screen started from onSuccess. Result code 21 reloads this
     * order and the order list; any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
            switch (resultCode) {
            case 21:
                initLoadStatus(Status.Loading);
                // Goes back to the loading state so the payment outcome is shown only after a
                // fresh status load.
                mOrderAction.statusOrder(orderNumber, mUserAction.getUser().getToken(), "OrderAction_statusOrder");
                mOrderListAction.loadRefresh();
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Branches on the operation tag given when each request was sent; an unknown tag does nothing.
     */
    @Override
    public void onSuccess(String operation) {
        if ("OrderAction_statusOrder".equals(operation)) {
            mPtrFrame.refreshComplete();
            // Takes the order the action just loaded and replaces its order_no with the intent
            // value used for the request.
            mOrderDetail = mOrderAction.getOrder();
            mOrderDetail.order_no = this.orderNumber;
            initLoadStatus(Status.Success);
            txt_car_name_brand.setText(mOrderDetail.brand + " " + mOrderDetail.model);
            // An empty cover URI shows the default drawable set in mDisplayOptions.
            ImageLoader.getInstance().displayImage(mOrderDetail.cover, img_car_cover, mDisplayOptions);
            txt_order_number.setText(mOrderDetail.order_no);
            txt_order_time.setText(mOrderDetail.order_time);
            // Rendering goes by the order index; showDetail also reads the step value separately.
            showDetail(mOrderDetail.getOrderIndex());
        } else if ("OrderAction_cancelOrder".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, R.string.cancel_order_success, Toast.LENGTH_SHORT).show();
            // The order list is told about the cancellation before this screen closes.
            OrderListAction orderListAction = (OrderListAction) mAppModel.getAction(ActionType.OrderListAction);
            orderListAction.onOrderCanceled(orderNumber);
            finish();
        } else if ("OrderAction_onUserPrePay".equals(operation)) {
            dismissProgress();
            Intent intent = new Intent(this, ActivityOrderPay.class);
            // The available balance from the pre-pay response is passed to the payment screen; its
            // result returns through onActivityResult with request code 1.
            intent.putExtra("balance_available", mOrderAction.getBalanceAvailable());
            startActivityForResult(intent, 1);
        } else if ("CommentAction_commentOwner".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, R.string.comment_success, Toast.LENGTH_SHORT).show();
            // The values just sent are copied from the widgets into the local order instead of
            // reloading it; the total comes from the bar set at submit time.
            mOrderDetail.total_rate = String.valueOf(ratingbar_total_comment.getRating());
            mOrderDetail.car_rate = String.valueOf(ratingbar_vehicle_comment.getRating());
            mOrderDetail.owner_rate = String.valueOf(ratingbar_server_comment.getRating());
            mOrderDetail.content = edit_comment.getText().toString();
            // The order step is set to "5", then the screen is re-rendered with the index the
            // updated order now reports.
            mOrderDetail.order_step = "5";
            showDetail(mOrderDetail.getOrderIndex());
        }
    }

    /**
     * Every failure shows the server's reason as a toast; then only the failed operation's UI
     * state is cleaned up.
     */
    @Override
    public void onFailure(String operation, int errCode, String reason) {
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        if ("OrderAction_statusOrder".equals(operation)) {
            mPtrFrame.refreshComplete();
            // A failed status load ends any pull and switches to the network-error view, from
            // which a retry sends the request again.
            initLoadStatus(Status.NetworkErr);
        } else if ("OrderAction_cancelOrder".equals(operation)) {
            // Cancel, pre-pay and comment failures only close the progress indicator, so the
            // tenant can try again.
            dismissProgress();
        } else if ("OrderAction_onUserPrePay".equals(operation)) {
            dismissProgress();
        } else if ("CommentAction_commentOwner".equals(operation)) {
            dismissProgress();
        }
    }
}
