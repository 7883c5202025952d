/*
 * Lists the user's coupons in a pull-to-refresh list that loads further pages as the user scrolls.
 * initView builds the list, its footer and the pull handler, and controller attaches to the shared
 * OtherAction and starts the first load. That load is tagged "OtherAction_listCoupons" so
 * onSuccess and onFailure can tell it apart from other operations the action reports. Each success
 * clears the adapter and refills it from every page OtherAction holds, so the first load, a
 * refresh and a further page all end in the same rebuild. The attach in controller is paired with
 * the detach in onDestroy.
 */
package com.bravario.car.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterUserDiscount;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CouponListBean;
import com.bravario.car.ui.BaseActivity;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * Description: 订单优惠券数据<br>
 */
public class ActivityOrderCoupon extends BaseActivity implements ActionListener, View.OnClickListener{

    private RelativeLayout lytBack;
    private TextView txtTitle;

    private AdapterUserDiscount adapterUserDiscount;

    private OtherAction mOtherAction;
    private UserAction mUserAction;

    /**
     * The footer has two states: a loading row shown while a further page is requested, and an
     * all-loaded label shown only when the list has items and no more pages remain.
     */
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;

    private PtrClassicFrameLayout mPtrFrame;
    private View view_empty;
    private ListView lv_coupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_order_coupon_layout);
        initView();
        controller();
    }

    private void initView(){
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.choose_coupon);

        lv_coupon = (ListView) findViewById(R.id.lv_coupon);
        view_empty = findViewById(R.id.view_empty);
        // While the adapter holds no coupons, the list hides itself and shows view_empty instead.
        lv_coupon.setEmptyView(view_empty);
        footView = LayoutInflater.from(this).inflate(R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        lv_coupon.addFooterView(footView);

        adapterUserDiscount = new AdapterUserDiscount(this);
        lv_coupon.setAdapter(adapterUserDiscount);

        lv_coupon.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so the last position is the footer row. Paging
                // starts only once scrolling has stopped with the footer in view, and only if
                // OtherAction reports more pages.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if(mOtherAction.couldLoadMore()){
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                        lytLoadMoreIng.setVisibility(View.VISIBLE);
                        mOtherAction.loadMore();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mOtherAction.loadRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passing lv_coupon as the content means a pull starts a refresh only when the
                // list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv_coupon, header);
            }
        });
    }

    private void controller(){
        mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
        mOtherAction.attach(this);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        // The loading state is shown before the request so that onSuccess or onFailure can replace
        // it.
        initLoadStatus(Status.Loading);
        mOtherAction.listCoupons(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "UNUSED", "OtherAction_listCoupons");
    }

    /**
     * Re-runs the first-page request with the same tag when BaseActivity asks for a refresh.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        initLoadStatus(Status.Loading);
        mOtherAction.listCoupons(mUserAction.getUser().getPhone(),
                mUserAction.getUser().getToken(), "UNUSED", "OtherAction_listCoupons");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyt_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOtherAction.detach(this);
    }

    @Override
    public void onSuccess(String operation) {
        if("OtherAction_listCoupons".equals(operation)){
            initLoadStatus(Status.Success);
            if(adapterUserDiscount != null){
                mPtrFrame.refreshComplete();
                lytLoadMoreIng.setVisibility(View.INVISIBLE);
                adapterUserDiscount.clearItems();
                // Each bean carries its own coupon_list, and they are added in order to give the
                // full list; for example, pages of 10 and 3 give 13 rows.
                for(CouponListBean others : mOtherAction.getCouponList()) {
                    adapterUserDiscount.addItems(others.coupon_list);
                }
                // With 13 coupons and nothing more to load, the all-loaded label shows. With 0
                // coupons, or with more pages pending, it stays hidden.
                if(adapterUserDiscount.isEmpty() || mOtherAction.couldLoadMore()){
                    txtHaveLoadAll.setVisibility(View.INVISIBLE);
                }else{
                    txtHaveLoadAll.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // Ends both the pull header and the footer spinner so neither stays stuck after a failed
        // load, then switches to the network error state and toasts the reason.
        if("OtherAction_listCoupons".equals(operation)){
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            initLoadStatus(Status.NetworkErr);
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
