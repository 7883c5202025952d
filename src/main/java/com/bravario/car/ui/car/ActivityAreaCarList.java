/*
 * Shows a pull-to-refresh, paged list of rental cars for the service type and area type passed in
 * the starting Intent, filtered by a condition object held by the shared car-list action. onCreate
 * builds the views, then controller wires the listeners and either starts a location lookup or
 * lists cars at once, depending on whether the condition already has a city. Both the car-list and
 * location actions report back through onSuccess and onFailure, keyed by operation strings, so the
 * tag passed when calling must match the one tested in the callbacks. Choices made in the
 * condition or map screens return through onActivityResult, which copies the condition into the
 * labels and lists again.
 */
package com.bravario.car.ui.car;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterCarList;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.bean.CarListConditionBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivitySelectStoreByMap;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.util.Utils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as listener on both actions in controller and removed in onDestroy; one click handler
 * serves the header buttons and the filter labels.
 */
public class ActivityAreaCarList extends BaseActivity implements ActionListener, View.OnClickListener {
    /**
     * 取车城市
     */
    private TextView mTv_take_car_city;
    /**
     * 取车门店
     */
    private TextView mTv_take_car_store;
    /**
     * 取车时间
     */
    private TextView mTv_take_car_time;
    /**
     * 还车城市
     */
    private TextView mTv_back_car_city;
    /**
     * 还车门店
     */
    private TextView mTv_back_car_store;
    /**
     * 还车时间
     */
    private TextView mTv_back_car_time;
    private TextView tv_more_conditions;
    private ListView lv_car_list;

    /**
     * Footer views: lytLoadMoreIng is shown while a next page is requested and hidden by each list
     * callback; txtHaveLoadAll is shown only once no page is left.
     */
    private AdapterCarList adapterCarList;
    private CarListAction mCarListAction;
    private LocationAction mLocationAction;
    private UserAction mUserAction;
    private PtrClassicFrameLayout mPtrFrame;
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;
    /*跳转传入的服务类型*/
    private String mServiceType;
    /*跳转传入的地区类型*/
    private String mAreaType;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base_with_right_image);
        setContent(R.layout.activity_each_area);
        initView();
        controller();
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Both extras are forwarded by onClick to every picker screen, and mServiceType also goes
        // into each listCars request.
        String title = getIntent().getStringExtra("title");
        mServiceType = getIntent().getStringExtra("service_type");
        mAreaType = getIntent().getStringExtra("area_type");
        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_title)).setText(title + this.getString(R.string.special_region));
        findViewById(R.id.img_right_menu).setOnClickListener(this);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        mTv_take_car_city = (TextView) findViewById(R.id.tv_take_car_city);
        mTv_take_car_store = (TextView) findViewById(R.id.tv_take_car_store);
        mTv_take_car_time = (TextView) findViewById(R.id.tv_take_car_time);
        mTv_back_car_city = (TextView) findViewById(R.id.tv_back_car_city);
        // The return city and store labels get no click listener; every place that sets the pickup
        // city or store writes the same value into them.
        mTv_back_car_city.setTextColor(getResources().getColor(R.color.tv_bg2));
        mTv_back_car_store = (TextView) findViewById(R.id.tv_back_car_store);
        mTv_back_car_store.setTextColor(getResources().getColor(R.color.tv_bg2));
        mTv_back_car_time = (TextView) findViewById(R.id.tv_back_car_time);
        tv_more_conditions = (TextView) findViewById(R.id.tv_more_conditions);
        lv_car_list = (ListView) findViewById(R.id.lv_car_list);
        emptyView = this.findViewById(R.id.view_empty);
    }

    /**
     * 控制
     */
    private void controller() {
        mTv_take_car_city.setOnClickListener(this);
        mTv_take_car_store.setOnClickListener(this);
        mTv_take_car_time.setOnClickListener(this);
        mTv_back_car_time.setOnClickListener(this);
        tv_more_conditions.setOnClickListener(this);

        // When the adapter has no rows the list shows this view instead.
        lv_car_list.setEmptyView(emptyView);

        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        footView = LayoutInflater.from(this).inflate(R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        lv_car_list.addFooterView(footView);

        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mCarListAction = (CarListAction) mAppModel.getAction(AppModel.ActionType.CarListAction);
        mCarListAction.attach(this);
        // A new condition replaces whatever the shared action held, so filters set earlier
        // elsewhere are dropped; the city is then prefilled from the last known location, which
        // may be empty.
        mCarListAction.setCondition(new CarListConditionBean());
        /*定位*/
        mLocationAction = (LocationAction) mAppModel.getAction(AppModel.ActionType.LocationAction);
        mLocationAction.attach(this);
        mCarListAction.getCondition().city = mLocationAction.getLocation().city;

        // The adapter gets the coordinates held at this moment; a later location result only
        // updates the condition city, not these.
        adapterCarList = new AdapterCarList(this,
                mLocationAction.getLocation().longitude,
                mLocationAction.getLocation().latitude);
        lv_car_list.setAdapter(adapterCarList);
        lv_car_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer row, so with 10 cars the count is 11 and loading
                // starts when position 10 is visible at a scroll state change; couldLoadMore stops
                // further requests once every page is in.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (mCarListAction.couldLoadMore()) {
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                        lytLoadMoreIng.setVisibility(View.VISIBLE);
                        mCarListAction.loadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        lv_car_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at position getCount() of the adapter, so with 10 cars a click
                // at position 10 is ignored and positions 0 to 9 open a car.
                if (position < adapterCarList.getCount()) {
                    // A logged-out user is sent to the login screen, and the tapped car is not
                    // kept for after login.
                    if (mUserAction.isLoggedOn()) {
                        Intent intent = new Intent(ActivityAreaCarList.this, ActivityCarDetail.class);
                        intent.putExtra("car_no", ((CarListBean.CarListItem) adapterCarList.getItem(position)).car_no);
                        startActivity(intent);
                        return;
                    }

                    startActivity(new Intent(ActivityAreaCarList.this, ActivityLogin.class));
                }
            }
        });
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The pull header is closed by refreshComplete, which only the listCars callbacks
                // call.
                mCarListAction.loadRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only while the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The progress dialog is dismissed by the list-cars success or failure callback, or by a
        // failed location.
        showProgress();
        // With no city, the list request waits for the location callback, which goes through
        // getCarList; otherwise both city labels are filled and cars are listed now.
        if (TextUtils.isEmpty(mCarListAction.getCondition().city)) {
            mLocationAction.startLocation("LocationAction_location");
        } else {
            mTv_take_car_city.setText(mCarListAction.getCondition().city);
            mTv_back_car_city.setText(mCarListAction.getCondition().city);
            mCarListAction.listCars(mServiceType, "CarListAction_listCars");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops car-list and location callbacks from reaching this finished activity.
        mCarListAction.detach(this);
        mLocationAction.detach(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_take_car_city:
                ActivityMoreConditions.launchActivityForCity(this, mServiceType, mAreaType);
                break;
            case R.id.tv_take_car_store:
                ActivityMoreConditions.launchActivityForStore(ActivityAreaCarList.this, mServiceType, mAreaType);
                break;
            case R.id.tv_take_car_time:
                // A store counts as chosen when the label no longer shows the placeholder text;
                // onActivityResult writes exactly that placeholder back when the condition store
                // is empty.
                if (getString(R.string.str_take_car_store).equals(mTv_take_car_store.getText().toString())) {
                    Toast.makeText(this, R.string.please_select_take_car_store_first, Toast.LENGTH_SHORT).show();
                } else {
                    ActivityMoreConditions.launchActivityForTakeCarTime(ActivityAreaCarList.this, mServiceType, mAreaType);
                }
                break;
            case R.id.tv_back_car_time:
                // The return time may only be picked after a pickup time, tested the same way
                // against the pickup time placeholder.
                if (getString(R.string.str_please_take_car_time).equals(mTv_take_car_time.getText().toString())) {
                    Toast.makeText(this, R.string.please_select_take_car_time_first, Toast.LENGTH_SHORT).show();
                } else {
                    ActivityMoreConditions.launchActivityForBackCarTime(ActivityAreaCarList.this, mServiceType, mAreaType);
                }
                break;
            case R.id.tv_more_conditions:
                Intent moreConditions = new Intent(this, ActivityMoreConditions.class);
                moreConditions.putExtra("service_type", mServiceType);
                moreConditions.putExtra("area_type", mAreaType);
                // Request code 1 is also what the map screen is launched with; onActivityResult
                // tells them apart by result code.
                startActivityForResult(moreConditions, 1);
                break;
            case R.id.lyt_back:
                finish();
                break;
            case R.id.img_right_menu:
                // Service type "1" opens the airport store map, any other value the map of all
                // stores; both start at the current condition city.
                if ("1".equals(mServiceType)) {
                    ActivitySelectStoreByMap.launchActivityForAirportStore(ActivityAreaCarList.this,
                            1,
                            mCarListAction.getCondition().city);
                } else {
                    ActivitySelectStoreByMap.launchActivityForAllStore(ActivityAreaCarList.this,
                            1,
                            mCarListAction.getCondition().city);
                }
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {
        // The whole list is rebuilt from every page the action holds rather than appended, so
        // refresh and load-more both end with the full set: pages of 10 and 5 items give 15 rows.
        if ("CarListAction_listCars".equals(operation)) {
            dismissProgress();
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            if (adapterCarList != null) {
                List<CarListBean.CarListItem> carListItems = new ArrayList<CarListBean.CarListItem>();
                for (CarListBean carList : mCarListAction.getmCarLists()) {
                    carListItems.addAll(carList.car_list);
                }
                adapterCarList.setItems(carListItems);
                // The "all loaded" text stays hidden for an empty list, leaving only the empty
                // view, and while another page can still be fetched.
                if (adapterCarList.isEmpty() || mCarListAction.couldLoadMore()) {
                    txtHaveLoadAll.setVisibility(View.INVISIBLE);
                } else {
                    txtHaveLoadAll.setVisibility(View.VISIBLE);
                }
            }
        } else if ("LocationAction_location".equals(operation)) {
            // The progress dialog from controller stays up through this step and is dismissed by
            // the listCars callback.
            getCarList();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // Rows already shown are left as they were; only the spinners and the dialog are closed.
        if ("CarListAction_listCars".equals(operation)) {
            dismissProgress();
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        } else if ("LocationAction_location".equals(operation)) {
            // No list request follows a failed lookup, so the list stays on its empty view until
            // the user picks a city.
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            switch (resultCode) {
                // Labels are rebuilt from the condition object held by the action, not from the
                // returned data, so the condition screen must have written its choices there; each
                // empty field falls back to its placeholder, which onClick later checks.
                case 11:
                    mTv_take_car_city.setText(mCarListAction.getCondition().getCityValue(this));
                    mTv_back_car_city.setText(mCarListAction.getCondition().getCityValue(this));
                    if (!TextUtils.isEmpty(mCarListAction.getCondition().store)) {
                        mTv_take_car_store.setText(mCarListAction.getCondition().store);
                        mTv_back_car_store.setText(mCarListAction.getCondition().store);
                    } else {
                        mTv_take_car_store.setText(this.getString(R.string.str_take_car_store));
                        mTv_back_car_store.setText(this.getString(R.string.str_back_car_store));
                    }
                    if (!TextUtils.isEmpty(mCarListAction.getCondition().get_time)) {
                        // Pickup and return times are stored raw in the condition and formatted
                        // only for display.
                        mTv_take_car_time.setText(Utils.Time.TimeFormat(mCarListAction.getCondition().get_time));
                    } else {
                        mTv_take_car_time.setText(this.getString(R.string.str_please_take_car_time));
                    }
                    if (!TextUtils.isEmpty(mCarListAction.getCondition().back_time)) {
                        mTv_back_car_time.setText(Utils.Time.TimeFormat(mCarListAction.getCondition().back_time));
                    } else {
                        mTv_back_car_time.setText(this.getString(R.string.str_please_back_car_time));
                    }
                    showProgress();
                    mCarListAction.listCars(mServiceType, "CarListAction_listCars");
                    break;
                // A store picked on the map replaces only the store.
                case 29:
                    // Only the store changes here; city and times keep their current values before
                    // the list is requested again.
                    if (data.getExtras() != null) {
                        mCarListAction.getCondition().store = data.getStringExtra("store");
                        if (!TextUtils.isEmpty(mCarListAction.getCondition().store)) {
                            mTv_take_car_store.setText(mCarListAction.getCondition().store);
                            mTv_back_car_store.setText(mCarListAction.getCondition().store);
                        } else {
                            mTv_take_car_store.setText(this.getString(R.string.str_take_car_store));
                            mTv_back_car_store.setText(this.getString(R.string.str_back_car_store));
                        }
                    }
                    showProgress();
                    mCarListAction.listCars(mServiceType, "CarListAction_listCars");
                    break;
            }
        }
    }

    /**
     * 获取车辆列表
     */
    private void getCarList() {
        // The located city overwrites the condition city, appears on both city labels, and is then
        // used for the list request.
        mCarListAction.getCondition().city = mLocationAction.getLocation().city;
        mTv_take_car_city.setText(mCarListAction.getCondition().city);
        mTv_back_car_city.setText(mCarListAction.getCondition().city);
        mCarListAction.listCars(mServiceType, "CarListAction_listCars");
    }
}
