/*
 * Lets the user edit the filter for a car list: pickup city and store, pickup and return times, a
 * price range and a list of extra criteria such as brand, level, gearbox, volume, seats, options
 * and distance. onCreate takes a condition from CarListAction and fills the views from it. The
 * click handlers, the option dialogs, the time dialog callback and the results from the city,
 * store and brand pickers all write back into that one condition object. Submit hands it to
 * CarListAction.setCondition and returns result 11. The "from" extra set by the static launchers
 * makes the first onResume open one picker straight away.
 */
package com.bravario.car.ui.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterMoreConditions;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.CarListConditionBean;
import com.bravario.car.model.bean.LocationBean;
import com.bravario.car.model.bean.MoreConditionsBean;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivityCarBrand;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.util.Utils;
import com.bravario.car.view.RangeSeekBar;
import com.bravario.car.view.TimeDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * @ 城市/门店/还车门店/取车时间/还车时间
 */


public class ActivityMoreConditions extends BaseActivity implements AdapterMoreConditions.OnMoreConditionsItemClickListener ,
        TimeDialog.OnTimePopupWindowListener,View.OnClickListener {

    /**
     * Values of the "from" extra; onResume compares against them to pick which selector to open on
     * entry.
     */
    private static final String CITY = "city";
    private static final String STORE = "store";
    private static final String TAKE_CAR_TIME = "take_car_time";
    private static final String BACK_CAR_TIME = "back_car_time";
    /**
     * Passed to TimeDialog and returned in onTimeSelected, so the one callback can tell a pickup
     * choice from a return choice.
     */
    private static final int TAG_TAKE_CAR_TIME = 1;
    private static final int TAG_BACK_CAR_TIME = 2;
    private RelativeLayout lytBack;
    private TextView txtTitle, txtReset;
    private TextView mTv_take_car_city; //取车点城市
    private TextView mTv_take_car_store; //取车点门店
    private TextView mTv_take_car_time;  //取车时间
    private TextView mTv_back_car_city; //还车点城市
    private TextView mTv_back_car_store; //还车点门店
    private TextView mTv_back_car_time;  //还车时间


    private Button btn_submit;
    private ListView lv_more_conditions;
    private ScrollView scrollview;
    private AdapterMoreConditions adapterMoreConditions;
    /**
     * One row per criterion title, with its current value in content. Rows are updated by index
     * from the dialog callbacks, and the adapter is told to refresh.
     */
    private List<MoreConditionsBean> mlist = new ArrayList<MoreConditionsBean>();
    private List<String> titleList;
    /**
     * Read once in controller. It only has an effect on the first onResume, because isOncreated is
     * cleared after that call.
     */
    private String from;
    private CarListConditionBean condition;
    private CarListAction mCarListAction;
    private String mServiceType;
    private ConfigAction configAction;
    private String mAreaType;
    /**
     * Set true in controller and cleared at the end of onResume. The auto-open picker therefore
     * runs only on the resume that follows onCreate, not when returning from that picker.
     */
    private boolean isOncreated;
    private UserAction mUserAction;
    private LocationBean mLocation;
    private LocationAction mLocationAction;
    private RangeSeekBar seekbar;
    private TextView min_indicator;
    private TextView max_indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The head must be set before the content and initView, since initView looks up head views
        // such as lyt_back and txt_right_menu.
        setHead(R.layout.head_base_with_right);
        setContent(R.layout.activity_more_conditions);
        initView();
        controller();
    }

    private void initView() {
        lytBack = (RelativeLayout)findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView)findViewById(R.id.txt_title);
        txtTitle.setText(R.string.filter);
        txtReset = (TextView)findViewById(R.id.txt_right_menu);
        txtReset.setText(R.string.reset);
        txtReset.setOnClickListener(this);
        mTv_take_car_city = (TextView) findViewById(R.id.tv_take_car_city);
        mTv_take_car_store = (TextView) findViewById(R.id.tv_take_car_store);
        mTv_take_car_time = (TextView) findViewById(R.id.tv_take_car_time);
        mTv_back_car_city = (TextView) findViewById(R.id.tv_back_car_city);
        // The return city and store labels only mirror the pickup values and get no click
        // listener; they are drawn in the tv_bg2 colour.
        mTv_back_car_city.setTextColor(getResources().getColor(R.color.tv_bg2));
        mTv_back_car_store = (TextView) findViewById(R.id.tv_back_car_store);
        mTv_back_car_store.setTextColor(getResources().getColor(R.color.tv_bg2));
        mTv_back_car_time = (TextView) findViewById(R.id.tv_back_car_time);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        lv_more_conditions = (ListView) findViewById(R.id.lv_more_conditions);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        seekbar = (RangeSeekBar) findViewById(R.id.seekbar);
        min_indicator = (TextView) findViewById(R.id.min_indicator);
        max_indicator = (TextView) findViewById(R.id.max_indicator);
        mTv_take_car_city.setOnClickListener(this);
        mTv_take_car_store.setOnClickListener(this);
        mTv_take_car_time.setOnClickListener(this);
        mTv_back_car_time.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    /**
     * Must run after initView, because every view field it touches is assigned there.
     */
    private void controller() {
        isOncreated = true;
        from = getIntent().getStringExtra("from");
        mServiceType = getIntent().getStringExtra("service_type");
        mAreaType = getIntent().getStringExtra("area_type");
        mCarListAction = (CarListAction) mAppModel.getAction(AppModel.ActionType.CarListAction);
        condition = mCarListAction.getConditionCopied();
        configAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mLocationAction = (LocationAction) mAppModel.getAction(AppModel.ActionType.LocationAction);
        mLocation = mLocationAction.getLocation();
        adapterMoreConditions = new AdapterMoreConditions(this);
        lv_more_conditions.setAdapter(adapterMoreConditions);
        // Area type "1" and "2" each choose a title array. Any other value leaves mlist empty, so
        // the list shows no rows. Each row's content is the condition's current text for that
        // title.
        if ("1".equals(mAreaType)) {
            String[] arr_more_con = getResources().getStringArray(R.array.arr_more_conditions_by_delegate_drive);
            titleList = Arrays.asList(arr_more_con);
            for (String str : titleList) {
                MoreConditionsBean bean = new MoreConditionsBean();
                bean.title = str;
                bean.content = condition.getCondition(str, this);
                mlist.add(bean);
            }
        } else if ("2".equals(mAreaType)) {
            String[] arr_more_con = getResources().getStringArray(R.array.arr_more_conditions_by_self_drive);
            titleList = Arrays.asList(arr_more_con);
            for (String str : titleList) {
                MoreConditionsBean bean = new MoreConditionsBean();
                bean.title = str;
                bean.content = condition.getCondition(str, this);
                mlist.add(bean);
            }
        }

        adapterMoreConditions.addItems(mlist);

        // Sizes the ListView to the full height of its rows so it can sit inside the ScrollView.
        // smoothScrollTo(0, 0) then keeps the screen at its top.
        Utils.setListViewHeightBasedOnChildren(lv_more_conditions);
        scrollview.smoothScrollTo(0, 0);
        adapterMoreConditions.setOnMoreConditionsItemClickListener(this);

        // Each cursor move parses the mark's text into the condition. An unparsable left mark
        // gives 0 and an unparsable right one gives 5000, and the indicator shows the same text
        // with "元" appended.
        seekbar.setOnCursorChangeListener(new RangeSeekBar.OnCursorChangeListener() {
            @Override
            public void onLeftCursorChanged(int location, String textMark, int left) {
                condition.price_from = Utils.stringToInt(textMark, 0);
                min_indicator.setText(textMark + "元");
            }

            @Override
            public void onRightCursorChanged(int location, String textMark, int right) {
                condition.price_to = Utils.stringToInt(textMark, 5000);
                max_indicator.setText(textMark + "元");
            }
        });
        // The marks are built from a 0 to 5000 range. The cursor selections are restored by the
        // delayed task below, not here.
        seekbar.setTextMarks(Utils.getMaxMinPrice(5000, 0));

        Handler handler = new Handler();

        // Runs 200 ms later on the main thread and moves both cursors to the positions that
        // Utils.getPriceSelection gives for the stored price_from and price_to.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekbar.setLeftSelection(Utils.getPriceSelection(condition.price_from));
                seekbar.setRightSelection(Utils.getPriceSelection(condition.price_to));
            }
        }, 200);


        // When no city has been chosen, the located city is shown and also written into the
        // condition. Store pickers launched later then receive a non-empty city.
        if (!TextUtils.isEmpty(condition.city)) {
            mTv_take_car_city.setText(condition.city);
            mTv_back_car_city.setText(condition.city);
        } else {
            mTv_take_car_city.setText(mLocation.city);
            mTv_back_car_city.setText(mLocation.city);
            condition.city = mLocation.city;
        }

        // With no store stored, the layout's own text stays. The pickup-time click guard compares
        // that text with str_take_car_store.
        if (!TextUtils.isEmpty(condition.store)) {
            mTv_take_car_store.setText(condition.store);
            mTv_back_car_store.setText(condition.store);
        }

        if (!TextUtils.isEmpty(condition.get_time)) {
            mTv_take_car_time.setText(Utils.Time.TimeFormat(condition.get_time));
        }

        if (!TextUtils.isEmpty(condition.back_time)) {
            mTv_back_car_time.setText(Utils.Time.TimeFormat(condition.back_time));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the selector named by "from" as if the user had tapped it. Both picker activities
        // use request code 1, so their results reach the case 10 and case 29 branches of
        // onActivityResult.
        if(isOncreated){
            if (CITY.equals(from)) { //根据from，判断启动后直接显示城市列表，等待选择
                ActivitySelectCity.launchMeForAllCity(this, 1);
            } else if (STORE.equals(from)) {
                if("1".equals(mServiceType)){
                    // Service type "1" limits the choice to airport stores; any other value lists
                    // all stores in the chosen city.
                    ActivitySelectStore.launchMeForAirportStore(this, 1, condition.city);
                }else {
                    ActivitySelectStore.launchMeForAllStore(this, 1, condition.city);
                }
            } else if (TAKE_CAR_TIME.equals(from)) {
                // The pickup window runs from now to two months ahead, with daily bounds from the
                // open and close hours of the selected store.
                Calendar timeNow = Calendar.getInstance();
                Calendar timeStop = Calendar.getInstance();
                timeStop.add(Calendar.MONTH, 2);
                StoreBean store = configAction.getmGlobalConfig().getStore(condition.store);
                TimeDialog timeDialog = new TimeDialog(this, getString(R.string.order_gettime_title), timeNow,
                        store.getStoreOpenHour(), store.getStoreOpenMinute(), store.getStoreCloseHour(), store.getStoreCloseMinute(),
                        timeNow, timeStop, this, TAG_TAKE_CAR_TIME, true);
                timeDialog.show();
            } else if (BACK_CAR_TIME.equals(from)) {
                Calendar timeNow = Calendar.getInstance();
                // The earliest return is four hours after the stored pickup time, and the latest
                // is two months after that. For example, pickup 09:00 gives an earliest return of
                // 13:00 the same day.
                Calendar timeStart = Utils.Time.calendarFrom(condition.get_time);
                timeStart.add(Calendar.HOUR_OF_DAY, 4); //最小的间隔时间
                Calendar timeStop = Calendar.getInstance();
                timeStop.setTime(timeStart.getTime());
                timeStop.add(Calendar.MONTH, 2);
                StoreBean store = configAction.getmGlobalConfig().getStore(condition.store);
                TimeDialog timeDialog = new TimeDialog(this, getString(R.string.order_backtime_title), timeNow,
                        store.getStoreOpenHour(), store.getStoreOpenMinute(), store.getStoreCloseHour(), store.getStoreCloseMinute(),
                        timeStart, timeStop, this, TAG_BACK_CAR_TIME, true);
                timeDialog.show();
            }
        }
        isOncreated = false;
    }

    @Override
    public void onClick(View view) {
        new Intent();
        switch (view.getId()) {
            /**提交*/
            case R.id.btn_submit:
                // The edited condition reaches CarListAction only here. Back and other exits leave
                // without calling setCondition.
                mCarListAction.setCondition(condition);
                setResult(11);
                finish();
                break;
            case R.id.tv_take_car_city:
                //进入选择取还车点城市
                ActivitySelectCity.launchMeForAllCity(this, 1);
                break;
            case R.id.tv_take_car_store:
                //进入选择取还车点门店
                if ("1".equals(mServiceType)) {
                    ActivitySelectStore.launchMeForAirportStore(this, 1, condition.city);
                } else {
                    ActivitySelectStore.launchMeForAllStore(this, 1, condition.city);
                }
                break;
            case R.id.tv_take_car_time:
                // The pickup label still showing the store placeholder means no store is selected.
                // The getStore lookup below needs condition.store, so the dialog is refused in
                // that case.
                if (getString(R.string.str_take_car_store).equals(mTv_take_car_store.getText().toString())) {
                    Toast.makeText(this, R.string.please_select_take_car_store_first, Toast.LENGTH_SHORT).show();
                } else {
                    //选择取车时间
                    Calendar timeNow = Calendar.getInstance();
                    Calendar timeStop = Calendar.getInstance();
                    timeStop.add(Calendar.MONTH, 2);
                    StoreBean store = configAction.getmGlobalConfig().getStore(condition.store);
                    TimeDialog timeDialog = new TimeDialog(this, getString(R.string.order_gettime_title), timeNow,
                            store.getStoreOpenHour(), store.getStoreOpenMinute(), store.getStoreCloseHour(), store.getStoreCloseMinute(),
                            timeNow, timeStop, this, TAG_TAKE_CAR_TIME, true);
                    timeDialog.show();
                }
                break;
            case R.id.tv_back_car_time:
                // The pickup-time label still showing its placeholder means get_time is unset.
                // calendarFrom below would then have no pickup time to start from.
                if (getString(R.string.str_please_take_car_time).equals(mTv_take_car_time.getText().toString())) {
                    Toast.makeText(this, R.string.please_select_take_car_time_first, Toast.LENGTH_SHORT).show();
                } else {
                    //选择还车时间
                    Calendar timeNow = Calendar.getInstance();
                    Calendar timeStart = Utils.Time.calendarFrom(condition.get_time);
                    timeStart.add(Calendar.HOUR_OF_DAY, 4); //最小的间隔时间
                    Calendar timeStop = Calendar.getInstance();
                    timeStop.setTime(timeStart.getTime());
                    timeStop.add(Calendar.MONTH, 2);
                    StoreBean store = configAction.getmGlobalConfig().getStore(condition.store);
                    TimeDialog timeDialog = new TimeDialog(this, getString(R.string.order_backtime_title), timeNow,
                            store.getStoreOpenHour(), store.getStoreOpenMinute(), store.getStoreCloseHour(), store.getStoreCloseMinute(),
                            timeStart, timeStop, this, TAG_BACK_CAR_TIME, true);
                    timeDialog.show();
                }
                break;
            case R.id.lyt_back:
                finish();
                break;
            case R.id.txt_right_menu:
                reSet();
                break;
            default:
                break;

        }
    }

    /**
     * clearAll resets the condition, and each row is recomputed from it by title. The labels are
     * set back to the same placeholder strings the click guards test for. The price indicators are
     * set to the fixed 0 and 5000 texts.
     */
    private void reSet() {
        condition.clearAll();
        for (MoreConditionsBean bean : mlist) {
            bean.content = condition.getCondition(bean.title, this);
        }
        adapterMoreConditions.notifyDataSetChanged();
        mTv_take_car_store.setText(getString(R.string.str_take_car_store));
        mTv_back_car_store.setText(getString(R.string.str_back_car_store));
        mTv_take_car_time.setText(getString(R.string.str_please_take_car_time));
        mTv_back_car_time.setText(getString(R.string.str_please_back_car_time));
        seekbar.setLeftSelection(Utils.getPriceSelection(condition.price_from));
        seekbar.setRightSelection(Utils.getPriceSelection(condition.price_to));
        min_indicator.setText("0元");
        max_indicator.setText("5000元");
    }

    /**
     * Row index of the brand item, saved before ActivityCarBrand opens. The brand result in
     * onActivityResult carries no position, so it updates this row.
     */
    private int tempPosition;

    @Override
    public void onMoreConditionsItemClick(final int position, String itemValue) {
        // The title checks are separate ifs, so a title matching none of them does nothing. Each
        // matching branch writes its result to the same row position that was clicked.
        if (getString(R.string.search_carbrand_title).equals(itemValue)) {
            tempPosition = position;
            ActivityCarBrand.launchMeForBrand(this, condition.brand);
        }
        if (getString(R.string.search_carlevel_title).equals(itemValue)) {
            final String[] items = getResources().getStringArray(R.array.items_carlevel);
            // Bit i of car_level_value marks item i as ticked. For example, value 5 (binary 101)
            // pre-ticks items 0 and 2.
            final boolean[] selected = new boolean[items.length];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = (condition.car_level_value & 1 << i) > 0;
            }
            final int[] mask = {condition.car_level_value};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.search_carlevel_title)
                    .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            selected[which] = isChecked; //设置复选框当前状态
                            if (isChecked) {
                                // The local mask changes on every tick and is written to condition
                                // only on OK, so Cancel leaves condition as it was. For example,
                                // unticking item 2 of 5 gives 5 & ~4 = 1.
                                mask[0] = mask[0] | (1 << which);
                            } else {
                                mask[0] = mask[0] & ~(1 << which);
                            }
                        }
                    })
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            condition.car_level_value = mask[0];
                            mlist.get(position).content = condition.getStringCarLevel(ActivityMoreConditions.this);
                            adapterMoreConditions.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
        if (getString(R.string.car_gearbox).equals(itemValue)) {
            final String[] items = getResources().getStringArray(R.array.items_car_gearbox_condition);
            // Single-choice dialogs open with the stored index already checked. Picking a row
            // closes the dialog at once and stores both the index and the label text; there is no
            // OK step.
            final int active = condition.gear_box_index;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.car_gearbox)
                    .setSingleChoiceItems(items, active, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            condition.gear_box_index = which;
                            condition.gear_box = items[which];
                            mlist.get(position).content = items[which];
                            adapterMoreConditions.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
        if (getString(R.string.car_volume).equals(itemValue)) {
            final String[] items = getResources().getStringArray(R.array.items_car_volume_condition);
            final int active = condition.volume_index;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.car_volume)
                    .setSingleChoiceItems(items, active, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            condition.volume_index = which;
                            condition.volume = items[which];
                            mlist.get(position).content = items[which];
                            adapterMoreConditions.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
        if (getString(R.string.car_carriable).equals(itemValue)) {
            final String[] items = getResources().getStringArray(R.array.items_car_carriable_condition);
            final int active = condition.carriable_index;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.car_carriable)
                    .setSingleChoiceItems(items, active, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            condition.carriable_index = which;
                            condition.carriable = items[which];
                            mlist.get(position).content = items[which];
                            adapterMoreConditions.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
        if (getString(R.string.car_config).equals(itemValue)) {
            final String[] items = getResources().getStringArray(R.array.items_car_config);
            // Same bitmask scheme as car level, applied to optional_value and the items_car_config
            // array.
            final boolean[] selected = new boolean[items.length];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = (condition.optional_value & 1 << i) > 0;
            }
            final int[] mask = {condition.optional_value};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.car_config)
                    .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            selected[which] = isChecked; //设置复选框当前状态
                            if (isChecked) {
                                // As with car level, ticks change only the local mask, which is
                                // written to condition on OK.
                                mask[0] = mask[0] | (1 << which);
                            } else {
                                mask[0] = mask[0] & ~(1 << which);
                            }
                        }
                    })
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            condition.optional_value = mask[0];
                            mlist.get(position).content = condition.getStringOptional(ActivityMoreConditions.this);
                            adapterMoreConditions.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
        if (getString(R.string.filter_more_distance).equals(itemValue)) {
            final String[] items = getResources().getStringArray(R.array.items_filter_location);
            // Unlike the other single-choice rows, only the index is stored. The row text comes
            // straight from the chosen item.
            final int active = condition.location_by_level;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.filter_more_distance)
                    .setSingleChoiceItems(items, active, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            condition.location_by_level = which;
                            mlist.get(position).content = items[which];
                            adapterMoreConditions.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 carries the brand in the extras bundle and updates the row remembered in
        // tempPosition. A null data, as when the picker returns nothing, leaves everything
        // unchanged.
        if (101 == requestCode && data != null) {
            String brand = data.getExtras().getString("brand");
            condition.brand = brand;
            mlist.get(tempPosition).content = brand;
            adapterMoreConditions.notifyDataSetChanged();
        }
        // Result 10 is a city and result 29 is a store, both under request code 1.
        if (1 == requestCode && data != null) {
            switch (resultCode) {
                case 10: {
                    String tempCity = data.getStringExtra("city");
                    // Only a new, non-empty city is applied. A changed city also clears the store
                    // and resets both store labels, so no store from the old city stays selected.
                    // Choosing the same city keeps the store.
                    if (!TextUtils.isEmpty(tempCity) && !tempCity.equals(condition.city)) {
                        condition.city = tempCity;
                        mTv_take_car_city.setText(condition.city);
                        mTv_back_car_city.setText(condition.city);
                        condition.store = null;
                        mTv_take_car_store.setText(getString(R.string.str_take_car_store));
                        mTv_back_car_store.setText(getString(R.string.str_back_car_store));
                    }
                }
                break;
                case 29: {
                    String tempStore=data.getStringExtra("store");
                    condition.store = tempStore;
                    mTv_take_car_store.setText(condition.store);
                    mTv_back_car_store.setText(condition.store);
                }
                break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTimeSelected(Calendar cal, int tag) {
        switch (tag) {
            case TAG_TAKE_CAR_TIME:
                String temp = Utils.Time.stringFrom(cal);
                if (condition.back_time == null || condition.back_time.isEmpty()) {
                    condition.get_time = temp;
                    mTv_take_car_time.setText(Utils.Time.TimeFormat(temp));
                } else {
                    //检查筛选后取车时间与还车时间的间隔
                    if (Utils.Time.minuteDifference(temp, condition.back_time) >= 60) {
                        condition.get_time = temp;
                        mTv_take_car_time.setText(Utils.Time.TimeFormat(temp));
                    } else {
                        Toast.makeText(this, R.string.filter_time_should_not_less_than_one_hour, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case TAG_BACK_CAR_TIME:
                String temp2 = Utils.Time.stringFrom(cal);
                if (condition.get_time == null || condition.get_time.isEmpty()) {
                    condition.back_time = temp2;
                    mTv_back_car_time.setText(Utils.Time.TimeFormat(temp2));
                } else {
                    //检查取车时间与还车时间的间隔
                    if (Utils.Time.minuteDifference(condition.get_time, temp2) >= 60) {
                        condition.back_time = temp2;
                        mTv_back_car_time.setText(Utils.Time.TimeFormat(temp2));
                    } else {
                        Toast.makeText(this, R.string.filter_time_should_not_less_than_one_hour, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The four launchers differ only in the "from" value. All use request code 1, and the caller
     * sees result 11 after submit.
     */
    public static void launchActivityForCity(Activity activity, String serviceType, String areaType) {
        Intent intent = new Intent(activity, ActivityMoreConditions.class);
        intent.putExtra("from", CITY);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("area_type", areaType);
        activity.startActivityForResult(intent, 1);
    }

    public static void launchActivityForStore(Activity activity, String serviceType, String areaType) {
        Intent intent = new Intent(activity, ActivityMoreConditions.class);
        intent.putExtra("from", STORE);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("area_type", areaType);
        activity.startActivityForResult(intent, 1);
    }

    public static void launchActivityForTakeCarTime(Activity activity, String serviceType, String areaType) {
        Intent intent = new Intent(activity, ActivityMoreConditions.class);
        intent.putExtra("from", TAKE_CAR_TIME);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("area_type", areaType);
        activity.startActivityForResult(intent, 1);
    }

    public static void launchActivityForBackCarTime(Activity activity, String serviceType, String areaType) {
        Intent intent = new Intent(activity, ActivityMoreConditions.class);
        intent.putExtra("from", BACK_CAR_TIME);
        intent.putExtra("service_type", serviceType);
        intent.putExtra("area_type", areaType);
        activity.startActivityForResult(intent, 1);
    }
}
