/*
 * Runs the hourly-rental order screen: it reads the pick-up city, store, time, hourly price and
 * service type from the launching Intent, lets the user pick the pick-up store and time, the
 * return city, store and time and the cars from a grid, and then submits the order. Picker results
 * come back through onActivityResult and onTimeSelected, which update the shared city, store and
 * time fields and their labels; car selection arrives through onCarSelected, which recomputes the
 * fee with getRent. Network work goes through action objects attached as listeners in onCreate and
 * detached in onDestroy, and each request carries an operation string that onSuccess and onFailure
 * match to choose the follow-up step. A return on a different calendar day requires an
 * authenticated member, which is checked by refreshing user info before the order is submitted.
 */
package com.bravario.car.ui.order;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterCarGrid;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.TimeSplitCarAction;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.TimeSplitOrderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.LocationBean;
import com.bravario.car.model.bean.TimeSplitDiscountActivityBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.ui.personal.ActivityMemberAuth;
import com.bravario.car.util.ImageLoaderUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.SharedPreferencesUtil;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.bravario.car.view.MultiItemDialog;
import com.bravario.car.view.TimeDialog;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 时租下单界面
 */
public class ActivityRentTimeSplit extends BaseActivity implements ActionListener, TimeDialog.OnTimePopupWindowListener, AdapterCarGrid.AdapterCarGridObserver, View.OnClickListener, MultiItemDialog.OnItemSelectedListener {
    private static final String TAG = "ActivityRentTimeSplit";
    /**
     * Tag passed into TimeDialog and handed back to onTimeSelected, which switches on it to know
     * that the picked time belongs to pick-up rather than return.
     */
    public static final int TAG_TAKE_CAR_TIME = 1; // 取车时间
    /**
     * Return-time counterpart of TAG_TAKE_CAR_TIME; a tag other than these two falls to the
     * default branch and is ignored.
     */
    public static final int TAG_BACK_CAR_TIME = 2; // 还车时间

    private DisplayImageOptions mDisplayOptions; // 封面图片显示参数

    private ConfigAction mConfigAction; // Config Action
    private TimeSplitCarAction mTimeSplitCarAction; // 时租车辆Action
    private UserAction mUserAction; // 用户Action
    private LocationAction mLocationAction;
    private TimeSplitCityAndStoreAction mTimeSplitCityAndStoreAction;
    private TimeSplitOrderAction mTimeSplitOrderAction;
    private OrderListAction mOrderListAction; // 订单 Action

    private RelativeLayout lytBack;
    private TextView txtTitle;

    private PullToZoomScrollViewEx scrollView; // 下拉放大View控件
    private GridView grd_car_list; // 车辆列表
    private Button btnSubmit; // 提交订单按钮
    private TextView txtRentCarFee; // 租车费
    private TextView txt_fee_per_hour;
    private TextView txtFeePerMile; // 每公里费用
    private LinearLayout lytTakeCarCity;
    private TextView txt_take_car_city;
    private LinearLayout lytTakeCarStore;
    private TextView txt_take_car_store;
    private LinearLayout lytTakeCarTime;
    private TextView txt_take_car_time;
    private LinearLayout lytBackCarCity;
    private TextView txt_back_car_city;
    private LinearLayout lytBackCarStore;
    private TextView txt_back_car_store;
    private LinearLayout lytBackCarTime;
    private TextView txt_back_car_time;
    private TextView txt_selected_car; // 已选车辆
    private ImageView img_area_cover; // 门店封面图
    private LinearLayout lyt_car_select; // 车辆选择视图
    private TextView txt_empty; // 车辆为空时的占位文字
    private RelativeLayout lyt_progress; // 加载视图
    private ImageView img_loading;
    private AnimationDrawable loadingAnimation;

    private LocationBean mLocation;
    private AdapterCarGrid adapterCarGrid;
    private List<String> selectableSeats;
    /**
     * Hourly price from the Intent's price extra, defaulting to 0; getRent multiplies billed hours
     * by it, and the header shows half of it times the service-type discount as the half-hour
     * price.
     */
    private double mPrice;
    /**
     * city_to starts as a copy of city_from, while store_to stays null until a return store is
     * picked, and the submit check treats null as empty.
     */
    private String city_from;
    private String city_to;
    private String store_from;
    private String store_to;
    /**
     * Times are kept as strings in the format produced by Utils.Time.stringFrom and parsed back by
     * calendarFrom; time_to stays unset until the return-time dialog reports a choice.
     */
    private String time_from;
    private String time_to;
    /**
     * Service type from the Intent; it selects the discount, per-km and night fees in the global
     * config and keys the stored not-show version of the discount notice.
     */
    private String mServiceType;
    /**
     * Kept in a field so that a submit deferred until the membership check in onSuccess sends the
     * same count that was validated on the button press.
     */
    private int carNum; // 提交订单时选中的车辆数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These run before initView, whose findViewById lookups need the inflated head and content
        // layouts.
        setHead(R.layout.head_base);
        setContent(R.layout.activity_rent_time_split1);

        // init action
        mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
        // Every action that reports back to this screen is attached as a listener here and
        // detached in onDestroy; ConfigAction, LocationAction and OrderListAction are only read or
        // called.
        mTimeSplitCarAction = (TimeSplitCarAction) mAppModel.getAction(AppModel.ActionType.TimeSplitCarAction);
        mTimeSplitCarAction.attach(this);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);
        mLocationAction = (LocationAction) mAppModel.getAction(AppModel.ActionType.LocationAction);
        mLocation = mLocationAction.getLocation();
        mTimeSplitCityAndStoreAction = (TimeSplitCityAndStoreAction) mAppModel.getAction(AppModel.ActionType.TimeSplitCityAndStoreAction);
        mTimeSplitCityAndStoreAction.attach(this);
        mTimeSplitOrderAction = (TimeSplitOrderAction) mAppModel.getAction(AppModel.ActionType.TimeSplitOrderAction);
        mTimeSplitOrderAction.attach(this);
        mOrderListAction = (OrderListAction) mAppModel.getAction(AppModel.ActionType.OrderListAction);
        // initView runs after all actions are fetched because it reads config fees and cached
        // store data from them.
        initView();
    }

    private void initView(){
        getIntent().getStringExtra("title");
        // Besides the price, only photo_url, city, store, time and service_type are used; an empty
        // store or time leaves that label at its layout text.
        mPrice = getIntent().getDoubleExtra("price", 0);
        String img_url = getIntent().getStringExtra("photo_url");

        city_from = getIntent().getStringExtra("city");
        store_from = getIntent().getStringExtra("store");

        time_from = getIntent().getStringExtra("time");
        mServiceType = getIntent().getStringExtra("service_type");

        // Icon font loaded from assets and applied to the exclamation glyph beside the
        // fee-protocol row.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // 可选座位数
        selectableSeats = new ArrayList<String>();
        selectableSeats.add("1人");
        selectableSeats.add("2人");
        selectableSeats.add("3人");
        selectableSeats.add("4人");
        // image loader display options
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.drawable_image_loader_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200))
                .build();

        // The back row goes through onClick to finishSelf, the same path the hardware back key
        // takes.
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.submit_order);

        // The pull-to-zoom view hosts three separately inflated layouts: the header with the fee
        // labels, the zoom view with the store cover and the scroll content with the order form.
        // Later lookups must search the matching part.
        scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
        View headView = LayoutInflater.from(this).inflate(R.layout.activity_rent_time_split_headview, null, false);
        View zoomView = LayoutInflater.from(this).inflate(R.layout.activity_rent_time_split_zoomview, null, false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_rent_time_split_contentview, null, false);
        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);

        // 调整PullToZoomScrollViewEx的高宽比
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int mScreenWidth = localDisplayMetrics.widthPixels;
        // The header height is three quarters of the screen width, e.g. a 1080-pixel-wide screen
        // gives a 1080 x 810 header; mScreenWidth is reused below to size the discount dialog.
        LinearLayout.LayoutParams localObject = new LinearLayout.LayoutParams(mScreenWidth, (int) (3.0F * (mScreenWidth / 4.0F)));
        scrollView.setHeaderLayoutParams(localObject);

        txtRentCarFee = (TextView) findViewById(R.id.txt_rent_car_fee);
        // The fee starts at 0.00 and stays there until cars and both times are chosen; it is
        // formatted with two decimals, e.g. 170 shows as ¥170.00.
        txtRentCarFee.setText(String.format("¥%.2f", 0.00));
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        // 显示每半小时单价
        txt_fee_per_hour = (TextView) scrollView.getHeaderView().findViewById(R.id.txt_fee_per_hour);
        // The half-hour price is half the hourly price times the service-type discount, e.g. price
        // 30 with discount 0.8 passes 12.0 into the per_half_hour_fee format.
        txt_fee_per_hour.setText(String.format(getString(R.string.per_half_hour_fee), mPrice/2*mConfigAction.getmGlobalConfig().getTimeSplitDiscount(mServiceType)));

        // 以元/km方式显示里程费
        txtFeePerMile = (TextView) scrollView.getHeaderView().findViewById(R.id.txt_fee_per_mile);
        // The per-km fee is shown for information only; getRent leaves it out of the total.
        txtFeePerMile.setText(String.format(getString(R.string.per_mile_fee), mConfigAction.getmGlobalConfig().getTimeSplitPermileFee(mServiceType)));

        img_area_cover = (ImageView) scrollView.getZoomView().findViewById(R.id.img_area_cover);
        // The cover comes from the photo_url extra and uses the cached fade-in options built
        // above, so an empty URL shows the default drawable.
        ImageLoaderUtil.getInstance().displayImage(img_url, img_area_cover, mDisplayOptions);

        // The pick-up city row gets no click listener, so the pick-up city only ever comes from
        // the Intent.
        lytTakeCarCity = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_take_car_city); // 取车城市
        txt_take_car_city = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_take_car_city);
        txt_take_car_city.setTextColor(getResources().getColor(R.color.text_color));
        txt_take_car_city.setText(city_from);

        lytTakeCarStore = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_take_car_store); // 取车门店
        lytTakeCarStore.setOnClickListener(this);
        txt_take_car_store = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_take_car_store);
        if(!store_from.isEmpty()){
            txt_take_car_store.setText(store_from);
        }
        lytTakeCarTime = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_take_car_time); // 取车时间
        lytTakeCarTime.setOnClickListener(this);
        txt_take_car_time = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_take_car_time);
        // The label shows the TimeFormat rendering, while time_from keeps the raw string that
        // requests and fee calculations use.
        if(!time_from.isEmpty()){
            txt_take_car_time.setText(Utils.Time.TimeFormat(time_from));
        }

        lytBackCarCity = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_back_car_city); // 还车城市
        lytBackCarCity.setOnClickListener(this);
        txt_back_car_city = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_back_car_city);
        // The return-store row refuses to open without a return city, so copying the pick-up city
        // lets the user choose a return store straight away.
        city_to = city_from;
        txt_back_car_city.setText(city_to); // 还车城市默认与取车城市相同

        lytBackCarStore = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_back_car_store); // 还车门店
        lytBackCarStore.setOnClickListener(this);
        txt_back_car_store = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_back_car_store);
        lytBackCarTime = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_back_car_time); // 还车时间
        lytBackCarTime.setOnClickListener(this);
        txt_back_car_time = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_back_car_time);
        txt_selected_car = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_selected_car);
        // The selected-car counter starts at 0 and is set back to 0 whenever the car list is
        // reloaded for a new store or time.
        txt_selected_car.setText("0");

        // The fee-protocol row opens its web page from onClick; this lookup casts the pull root
        // view to ScrollView, unlike the others.
        View lytFeeProtocol = ((ScrollView) scrollView.getPullRootView()).findViewById(R.id.lyt_fee_protocol);
        lytFeeProtocol.setOnClickListener(this);

        // 获取字体图标控件并设置字体
        TextView txtExclamation = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_exclamation);
        txtExclamation.setTypeface(iconFont);

        lyt_car_select = (LinearLayout) scrollView.getPullRootView().findViewById(R.id.lyt_car_select);
        grd_car_list = (GridView) scrollView.getPullRootView().findViewById(R.id.grd_car_list);
        txt_empty = (TextView) scrollView.getPullRootView().findViewById(R.id.txt_empty);
        // With the empty view set, the grid shows txt_empty whenever the adapter holds no cars.
        grd_car_list.setEmptyView(txt_empty);
        adapterCarGrid = new AdapterCarGrid(this);
        // The adapter reports selection changes to onCarSelected through this observer, which
        // keeps the fee label current.
        adapterCarGrid.setObserver(this);
        grd_car_list.setAdapter(adapterCarGrid);

        lyt_progress = (RelativeLayout) scrollView.getPullRootView().findViewById(R.id.lyt_progress);
        img_loading = (ImageView) scrollView.getPullRootView().findViewById(R.id.img_loading);
        // The loading image's drawable must be an AnimationDrawable; showCarLoading starts it and
        // showCarLoadSuccess stops it.
        loadingAnimation = (AnimationDrawable) img_loading.getDrawable();

        // When the caller already chose a store, its car counts come from store data cached in the
        // city-and-store action, so the grid fills without a request.
        if (!TextUtils.isEmpty(store_from)) {
            showCarLoadSuccess();
            adapterCarGrid.update(mTimeSplitCityAndStoreAction.getStore(store_from).getCar_nums());
        }

        // The discount notice shows only when the cached data has spec_info and its version is
        // higher than the one last dismissed for this service type, e.g. stored 3 with current 4
        // shows it, while current 3 does not.
        TimeSplitDiscountActivityBean timeSplitDiscountActivity = mTimeSplitCityAndStoreAction.getTimeSplitCityStore().spec_info;
        if (timeSplitDiscountActivity != null && timeSplitDiscountActivity.getVersion() > SharedPreferencesUtil.TimeSplitDiscountActivity.getNotShowVersion(this, mServiceType)) {
            String content = "";
            // Content lines are joined with one blank line between them and none after the last,
            // e.g. the lines a and b become a, blank line, b.
            int size = timeSplitDiscountActivity.getContent().size();
            for (int i = 0; i < size; i++) {
                content += timeSplitDiscountActivity.getContent().get(i);
                if (i != size - 1)
                    content += "\n\n";
            }
            final Dialog dialog = new Dialog(this, R.style.caution_dialog);
            dialog.setContentView(R.layout.dialog_discount_activity);
            LinearLayout dialogRoot = (LinearLayout) dialog.findViewById(R.id.lyt_root);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.txt_title);
            dialogTitle.setText(timeSplitDiscountActivity.getTitle());

            TextView cautionText = (TextView) dialog.findViewById(R.id.txt_caution);
            cautionText.setText(content);

            Button dialogNegativeBtn = (Button) dialog.findViewById(R.id.negative);
            dialogNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving the current version makes the check above fail until spec_info
                    // carries a higher version.
                    SharedPreferencesUtil.TimeSplitDiscountActivity.setNotShowVersion(ActivityRentTimeSplit.this, mServiceType, timeSplitDiscountActivity.getVersion());
                    dialog.dismiss();
                }
            });

            Button dialogPositiveBtn = (Button) dialog.findViewById(R.id.positive);
            dialogPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The positive button only closes the dialog, so the same notice appears again
                    // on the next visit.
                    dialog.dismiss();
                }
            });
            dialog.show();

            // The width is set after show to three quarters of the screen width, e.g. 810 pixels
            // on a 1080-pixel screen; the cast requires the root's layout params to be FrameLayout
            // ones.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogRoot.getLayoutParams();
            layoutParams.width = mScreenWidth * 3 / 4;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches exactly the four actions attached in onCreate, so none of them keeps this
        // activity as a listener.
        mTimeSplitCarAction.detach(this);
        mTimeSplitCityAndStoreAction.detach(this);
        mTimeSplitOrderAction.detach(this);
        mUserAction.detach(this);
    }

    @Override
    public void onClick(View v) {

        Calendar calendar;

        // One handler serves every clickable row and button; an id without a case does nothing.
        switch (v.getId()){
            case R.id.lyt_back:
                finishSelf();
                break;

            case R.id.btn_submit: // 提交时租订单

                // Checks run in form order: pick-up store, return store, pick-up time, return
                // time, then car count. The toast names the first missing item, and nothing is
                // sent.
                if (TextUtils.isEmpty(store_from)) {
                    Toast.makeText(this, R.string.please_select_take_car_store_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(store_to)) {
                    Toast.makeText(this, R.string.please_select_back_car_store_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(time_from)) {
                    Toast.makeText(this, R.string.please_select_take_car_time_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(time_to)) {
                    Toast.makeText(this, R.string.please_select_back_car_time_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The count is stored in carNum so that a submit deferred by the membership check
                // sends the same number.
                carNum = adapterCarGrid.getSelectedCount();
                if (carNum == 0) {
                    Toast.makeText(this, R.string.please_select_one_car_at_least, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Progress is shown before the branch, and every path that ends the request
                // dismisses it, either in onSuccess or in onFailure.
                showProgress();
                // When the return falls on another calendar day and the cached user is not an
                // authenticated member, user info is refreshed first. onSuccess with the
                // submit_order tag then rechecks the fresh flag and either submits or shows the
                // authentication prompt.
                if (!Utils.Time.isSameDay(time_from, time_to) && !mUserAction.getUser().isAuthMember()) {  // 非同一日还车 检查是否为正式会员
                    mUserAction.updateUserInfo("UserAction_updateUserInfo_submit_order");
                    return;
                }
                // Same-day returns and authenticated members submit at once; the operation tag
                // routes the result to the submit branches of onSuccess and onFailure.
                mTimeSplitOrderAction.TimeSplitOrderSubmit(store_from, store_to, time_from, time_to, mServiceType, carNum, mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "TimeSplitOrderAction_TimeSplitOrderSubmit");

                break;

            case R.id.lyt_take_car_store: // 取车门店
                // Request code 71 marks the pick-up store picker, limited to city_from; its result
                // arrives in onActivityResult.
                ActivitySelectStore.launchMeForTimeSplitStore(this, 71, city_from); // 选择时租取车门店界面
                break;

            case R.id.lyt_take_car_time: // 取车时间

                // The pick-up window runs from now to now plus booking_advanced hours, with the
                // store's opening and closing time of day passed in; the choice comes back to
                // onTimeSelected tagged TAG_TAKE_CAR_TIME.
                calendar = Calendar.getInstance();
                Calendar timeStop = Calendar.getInstance();
                timeStop.add(Calendar.HOUR_OF_DAY, mConfigAction.getmGlobalConfig().booking_advanced); // 最晚可预订时间：当前时间+“提前预定”时长
                TimeDialog timeDialog = new TimeDialog(this, getString(R.string.order_gettime_title), calendar, mConfigAction.getStoreOpenHour(), mConfigAction.getStoreOpenMinute(),
                        mConfigAction.getStoreCloseHour(), mConfigAction.getStoreCloseMinute(), calendar, timeStop, this, TAG_TAKE_CAR_TIME, true);
                timeDialog.show();

                break;

            case R.id.lyt_back_car_city: // 还车城市
                // Request code 72 is shared by the return city and return store pickers;
                // onActivityResult tells them apart by result code, reading a city extra for 10
                // and a store extra for 29.
                ActivitySelectCity.launchMeForTimeSplitCity(this, 72); // 选择时租还车城市界面
                break;

            case R.id.lyt_back_car_store: // 还车门店
                // A return store can only be chosen inside a selected return city.
                if (city_to == null || city_to.isEmpty()) {
                    Toast.makeText(this, R.string.please_select_back_car_city_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivitySelectStore.launchMeForTimeSplitStore(this, 72, city_to); // 选择时租还车门店界面
                break;

            case R.id.lyt_back_car_time: // 还车时间
                // The return time is bounded by the pick-up time, so the pick-up time must be
                // chosen first.
                if (time_from == null || time_from.isEmpty()) {
                    Toast.makeText(this, R.string.please_select_take_car_time_first, Toast.LENGTH_SHORT).show();
                    return;
                }

                calendar = Calendar.getInstance();

                // The window runs from 30 minutes after pick-up to the store closing time 30 days
                // later, e.g. a 10:00 pick-up with closing at 20:00 allows 10:30 that day up to
                // 20:00 thirty days on.
                Calendar startTime = Utils.Time.calendarFrom(time_from);
                startTime.add(Calendar.MINUTE, 30); // 从取车时间开始算起，至少30分钟

                Calendar endTime = Calendar.getInstance();
                // endTime copies startTime's instant instead of sharing the object, so adding days
                // does not move startTime.
                endTime.setTime(startTime.getTime());
                endTime.add(Calendar.DAY_OF_MONTH, 30); // 以起始时间为准，可选30天内
                endTime.set(Calendar.HOUR_OF_DAY, mConfigAction.getStoreCloseHour()); // 设置为最晚还车时刻
                endTime.set(Calendar.MINUTE, mConfigAction.getStoreCloseMinute());

                timeDialog = new TimeDialog(this, getString(R.string.order_backtime_title), calendar, mConfigAction.getStoreOpenHour(), mConfigAction.getStoreOpenMinute(),
                        mConfigAction.getStoreCloseHour(), mConfigAction.getStoreCloseMinute(), startTime, endTime, this, TAG_BACK_CAR_TIME, true);
                timeDialog.show();

                break;

            case R.id.lyt_fee_protocol:
                ActivityWebView.launchActivityFeeProtocol(this); // 运营保障费相关
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through finishSelf, so the caller gets the same
        // result as from the back row.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
            finishSelf();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void finishSelf() {
        // Result code 2 carries the current pick-up time back under time, including a time changed
        // on this screen.
        Intent intent = new Intent();
        intent.putExtra("time", time_from);
        setResult(2, intent);
        finish();
    }

    @Override
    public void onTimeSelected(Calendar cal, int tag) {
        // The picked calendar is turned into the same string format as time_from and time_to, so
        // an unchanged pick fails the equality checks below and does nothing.
        String temp = Utils.Time.stringFrom(cal);
        switch (tag) {
            case TAG_TAKE_CAR_TIME:
                if(!temp.equals(time_from)){
                    // Without a return time there is no gap to check, so the new pick-up time is
                    // taken and the car list is reloaded for it.
                    if (TextUtils.isEmpty(time_to)) {
                        time_from = temp;
                        txt_take_car_time.setText(Utils.Time.TimeFormat(time_from));
                        //取车日期变化，需要刷新可租车辆
                        showCarLoading();
                        // Reloads store data for the pick-up city at the new time; onSuccess then
                        // resets the counter and fee and refills the grid from store_from's car
                        // counts.
                        mTimeSplitCityAndStoreAction.getStoreInfo(city_from, time_from, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
                    }else {
                        // The change is refused, leaving the old time and list in place, when
                        // Utils.Time.minuteDifference from the new pick-up to the return is under
                        // 30, e.g. 15 is refused and 30 is accepted.
                        if (Utils.Time.minuteDifference(temp, time_to) < 30) {
                            Toast.makeText(this, R.string.rent_car_should_not_less_than_half_hour, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        time_from = temp;
                        txt_take_car_time.setText(Utils.Time.TimeFormat(time_from));
                        //取车日期变化，需要刷新可租车辆
                        showCarLoading();
                        mTimeSplitCityAndStoreAction.getStoreInfo(city_from, time_from, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");

                        Utils.Time.TimeDiff timeDiff = Utils.Time.calculateTimeDiff(time_from, time_to);
                        double duration = timeDiff.hour;
                        if (timeDiff.minutes > 0) {
                            if (timeDiff.minutes > 30) {
                                duration ++;
                            } else {
                                duration += 0.5;
                            }
                        }
                        // For a cross-day rental by a user who is not yet a member, user info is
                        // refreshed under the check_member tag; onSuccess only warns, and the new
                        // time stands.
                        if (!Utils.Time.isSameDay(time_from, time_to) && !mUserAction.getUser().isAuthMember()) {  // 非同一日还车 检查是否为正式会员
                            mUserAction.updateUserInfo("UserAction_updateUserInfo_check_member");
                            return;
                        }
                    }
                }
                break;

            case TAG_BACK_CAR_TIME:
                if (!temp.equals(time_to)) {
                    time_to = temp;
                    txt_back_car_time.setText(Utils.Time.TimeFormat(time_to));
                    // 还车时间变化需要重新计算租车费，已选车辆数不为0时才有必要
                    int selectedNum = adapterCarGrid.getSelectedCount();
                    if (selectedNum > 0)
                        txtRentCarFee.setText(String.format("¥%.2f", getRent(mPrice, selectedNum, time_from, time_to)));

                    Utils.Time.TimeDiff timeDiff = Utils.Time.calculateTimeDiff(time_from, time_to);
                    double duration = timeDiff.hour;
                    if (timeDiff.minutes > 0) {
                        if (timeDiff.minutes > 30) {
                            duration ++;
                        } else {
                            duration += 0.5;
                        }
                    }
                    // This is the same cross-day membership check as for a pick-up change; it only
                    // warns and does not undo the return time.
                    if (!Utils.Time.isSameDay(time_from, time_to) && !mUserAction.getUser().isAuthMember()) {  // 非同一日还车 检查是否为正式会员
                        mUserAction.updateUserInfo("UserAction_updateUserInfo_check_member");
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 71 is the pick-up store picker; only result code 29, which carries a store
        // extra, is handled.
        if (requestCode == 71) {
            if (resultCode == 29) { // 返回门店
                String store = data.getStringExtra("store");
                // The grid is made visible even when the same store comes back; the counter, fee
                // and car counts are reset only for a different store.
                showCarLoadSuccess();
                if (!store.equals(store_from)) {
                    store_from = store;
                    txt_take_car_store.setText(store_from);
                    txt_selected_car.setText("0");
                    txtRentCarFee.setText(String.format("¥%.2f", 0.00));
                    adapterCarGrid.update(mTimeSplitCityAndStoreAction.getStore(store_from).getCar_nums());
                }
            }
        } else if (requestCode == 72) {
            if (resultCode == 10) { // 返回城市
                String city = data.getStringExtra("city");
                // A new return city clears store_to, so submit asks for a return store again, and
                // the store picker then opens in the new city.
                if(!city.equals(city_to)){// 选择了新城市
                    city_to = city;
                    txt_back_car_city.setText(city_to);
                    store_to = "";
                    txt_back_car_store.setText(R.string.whippletree);
                }
            } else if (resultCode == 29){ // 返回门店
                String store = data.getStringExtra("store");
                if(!store.equals(store_to)){// 选择了新门店
                    store_to = store;
                    txt_back_car_store.setText(store_to);
                }
            }
        }
    }

    /**
     * 计算租车费
     *
     * @param price     每小时费用
     * @param num       车辆数
     * @param time_from 起始时间
     * @param time_to   终止时间
     * @return 租车费
     */
    private double getRent(double price, int num, String time_from, String time_to) {
        LogUtil.d(TAG, "getRent price:" + price + " num:" + num + " time_from:" + time_from + " time_to:" + time_to);
        double hour = 0;
        int night = 0;
        int weekend = 0;
        // Rent is billed one store day at a time: each span up to the store's closing time adds
        // its hours plus one night, and the last span runs to the return time.
        Calendar timeFrom = Utils.Time.calendarFrom(time_from);
        Calendar timeTo = Utils.Time.calendarFrom(time_to);
        // Milliseconds are dropped so that comparisons with the zeroed tempTime and timeStoreClose
        // work at second precision.
        timeTo.set(Calendar.MILLISECOND, 0);

        Calendar tempTime = Calendar.getInstance();
        // tempTime starts at the pick-up minute with seconds 0. Its milliseconds are cleared next
        // because Calendar.getInstance starts at the current instant and set leaves them, which
        // would skew the after checks.
        tempTime.set(timeFrom.get(Calendar.YEAR), timeFrom.get(Calendar.MONTH), timeFrom.get(Calendar.DAY_OF_MONTH),
                timeFrom.get(Calendar.HOUR_OF_DAY), timeFrom.get(Calendar.MINUTE), 0);
        tempTime.set(Calendar.MILLISECOND, 0);
        LogUtil.d(TAG, "getRent tempTime:" + Utils.Time.stringFrom(tempTime));

        Calendar timeStoreClose = Calendar.getInstance();
        // The first closing time falls on the pick-up day at the configured close hour and minute,
        // and it moves one day forward for each night counted.
        timeStoreClose.set(timeFrom.get(Calendar.YEAR), timeFrom.get(Calendar.MONTH), timeFrom.get(Calendar.DAY_OF_MONTH),
                mConfigAction.getStoreCloseHour(), mConfigAction.getStoreCloseMinute(), 0);
        timeStoreClose.set(Calendar.MILLISECOND, 0);
        LogUtil.d(TAG, "getRent timeStoreClose:" + Utils.Time.stringFrom(timeStoreClose));

        // For example, with store hours 8:00 to 20:00, a pick-up at 18:00 and a return at 10:00
        // the next day, the first pass counts 18:00 to 20:00 as 2 hours and 1 night. The second
        // pass adds 8:00 to 10:00 as 2 hours and stops, giving hour 4 and night 1.
        while (!tempTime.after(timeTo)) {
            if (timeTo.after(timeStoreClose)) { // 终还车时刻已过当日营业结束时刻
                double temp = getHour(tempTime, timeStoreClose);
                hour += temp;
                night++;

                // 更新临时时刻、门店营业结束时刻至下一天
                tempTime.add(Calendar.DAY_OF_MONTH, 1);
                // The next day's span starts at store opening, so the closed hours overnight are
                // covered by the night fee and are not billed hourly.
                tempTime.set(Calendar.HOUR_OF_DAY, mConfigAction.getStoreOpenHour());
                tempTime.set(Calendar.MINUTE, mConfigAction.getStoreOpenMinute());
                timeStoreClose.add(Calendar.DAY_OF_MONTH, 1);
                LogUtil.d(TAG, "getRent tempTime:" + Utils.Time.stringFrom(tempTime));
                LogUtil.d(TAG, "getRent timeStoreClose:" + Utils.Time.stringFrom(timeStoreClose));
            } else {
                // The return falls before this day's closing time, so only the span up to the
                // return is added and the loop ends.
                hour += getHour(tempTime, timeTo);
                break;
            }
        }
        LogUtil.d(TAG, "getRent hour:" + hour + " night:" + night + " weekend:" + weekend);

        // For example, 4 hours at price 30 with discount 1 plus one night at a night fee of 50
        // gives 120 + 50 = 170.
        double total = hour * price * mConfigAction.getmGlobalConfig().getTimeSplitDiscount(mServiceType)
                + night * mConfigAction.getmGlobalConfig().getTimeSplitNightFee(mServiceType)
                + weekend * mConfigAction.getmGlobalConfig().getTimeSplitWeekendFee(mServiceType);// 总额=租车费+过夜费+周末费(不计算里程费)
        LogUtil.d(TAG, "getRent total:" + total);

        // Every selected car is billed the same total, e.g. 170 for one car becomes 340 for two.
        return num * total;
    }

    /**
     * Rounds a span up to the next half hour using the hour and minute fields of
     * Utils.Time.calculateTimeDiff, e.g. 2 h 0 min gives 2, 2 h 10 min gives 2.5 and 2 h 40 min
     * gives 3.
     */
    private double getHour(Calendar timeFrom, Calendar timeTo) {
        Utils.Time.TimeDiff timeDiff = Utils.Time.calculateTimeDiff(timeFrom, timeTo);
        double duration = timeDiff.hour;
        if (timeDiff.minutes > 0) {
            if (timeDiff.minutes > 30)
                duration++;
            else
                duration += 0.5;
        }
        LogUtil.d(TAG, "getHour duration:" + duration);
        return duration;
    }

    /**
     * Hides the car grid and shows the animated progress while store info reloads;
     * showCarLoadSuccess reverses this.
     */
    private void showCarLoading() {
        lyt_car_select.setVisibility(View.GONE);
        lyt_progress.setVisibility(View.VISIBLE);
        loadingAnimation.start();
    }

    /**
     * Stops the animation and brings back the car grid; it is called on store-info success or
     * failure and whenever a pick-up store comes back.
     */
    private void showCarLoadSuccess() {
        loadingAnimation.stop();
        lyt_progress.setVisibility(View.GONE);
        lyt_car_select.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCarSelected(int selectedNum) {
        // The counter always follows the adapter, but the fee is recalculated only when both times
        // are set, using the count passed in.
        txt_selected_car.setText(String.valueOf(selectedNum));
        if (!TextUtils.isEmpty(time_from) && !TextUtils.isEmpty(time_to))
            txtRentCarFee.setText(String.format("¥%.2f", getRent(mPrice, selectedNum, time_from, time_to)));
    }

    @Override
    public void onItemSelected(int index) {
    }

    @Override
    public void onSuccess(String operation) {
        // Results are routed by the operation tag given when each request was started, and an
        // unknown tag is ignored. After a successful order, the going order list is requested, the
        // order detail opens with the new order number, and this screen finishes without setting a
        // result.
        if ("TimeSplitOrderAction_TimeSplitOrderSubmit".equals(operation)) {
            dismissProgress();
            // 跳转到订单详情页
            mOrderListAction.listOrders(mUserAction.getPhone(), mUserAction.getUser().getToken(), "GOING", "OrderListAction_listOrders_going");
            Intent intent = new Intent(this, ActivityTimeSplitOrderDetail.class);
            intent.putExtra("order_no", mTimeSplitOrderAction.getTimeSplitOrder().order_no);
            startActivity(intent);

            finish();
        } else if ("UserAction_updateUserInfo_check_member".equals(operation)) { // 检查是否为正式会员
            // Reads the refreshed member flag; if the user is still not a member, a dialog offers
            // to open member authentication or to ignore it, and the chosen times stay.
            if (!mUserAction.getUser().isAuthMember()) {
                CautionDialog dialog = new CautionDialog(this, getString(R.string.member_auth),
                        getString(R.string.you_have_not_auth_your_member_identity),
                        getString(R.string.ignore), getString(R.string.auth_immediately), new CautionDialog.DialogTwoButtonOnClickListener() {
                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onPositiveClick() {
                        ActivityRentTimeSplit.this.startActivity(new Intent(ActivityRentTimeSplit.this, ActivityMemberAuth.class));
                    }
                }, true);
                dialog.show();
            }
        } else if ("UserAction_updateUserInfo_submit_order".equals(operation)) { // 提交时租订单
            // This is the deferred submit: it sends the values validated on the button press,
            // including carNum, and progress stays until the submit result arrives.
            if (mUserAction.getUser().isAuthMember()) {
                mTimeSplitOrderAction.TimeSplitOrderSubmit(store_from, store_to, time_from, time_to, mServiceType, carNum, mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "TimeSplitOrderAction_TimeSplitOrderSubmit");
            } else {
                dismissProgress();
                CautionDialog dialog = new CautionDialog(this, getString(R.string.member_auth),
                        getString(R.string.you_have_not_auth_your_member_identity),
                        getString(R.string.ignore), getString(R.string.auth_immediately), new CautionDialog.DialogTwoButtonOnClickListener() {
                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onPositiveClick() {
                        ActivityRentTimeSplit.this.startActivity(new Intent(ActivityRentTimeSplit.this, ActivityMemberAuth.class));
                    }
                }, true);
                dialog.show();
            }
        } else if ("TimeSplitCityAndStoreAction_getStoreInfo".equals(operation)) {    // 获取修改取车时间之后返回的车门店信息
            // Store info reloaded after a pick-up time change refills the grid only when a pick-up
            // store is set; the counter and fee return to zero because the car counts are
            // replaced.
            if (!TextUtils.isEmpty(store_from)) {
                showCarLoadSuccess();
                txt_selected_car.setText("0");
                txtRentCarFee.setText(String.format("¥%.2f", 0.00));
                adapterCarGrid.update(mTimeSplitCityAndStoreAction.getStore(store_from).getCar_nums());
            }
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // Each failure shows the reason as a toast. Progress is dismissed only for the two tags
        // started after showProgress, and a store-info failure hides the loader but keeps the
        // previous car grid.
        if ("TimeSplitOrderAction_TimeSplitOrderSubmit".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        } else if ("UserAction_updateUserInfo_check_member".equals(operation)) {  //检查是否为正式会员
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        } else if ("UserAction_updateUserInfo_submit_order".equals(operation)) {  //检查是否为正式会员失败，阻断提交订单流程
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        } else if ("TimeSplitCityAndStoreAction_getStoreInfo".equals(operation)) {    // 获取修改取车时间之后返回的车门店信息
            showCarLoadSuccess();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
