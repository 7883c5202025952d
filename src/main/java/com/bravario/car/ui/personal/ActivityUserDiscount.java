/*
 * Shows the signed-in user's coupons, filtered by one of four category tabs, in a list with
 * pull-to-refresh and load-more on scroll. onCreate builds the views in initView, then controller
 * fetches the shared actions from mAppModel, attaches this activity as the listener of
 * mOtherAction and selects the first tab, which sends the first request. Each tab change calls
 * listCoupons with the chosen category and the tag "OtherAction_listCoupons". onSuccess and
 * onFailure act only on results carrying that tag. The listener is attached in controller and
 * detached in onDestroy.
 */
package com.bravario.car.ui.personal;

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

public class ActivityUserDiscount extends BaseActivity implements ActionListener, View.OnClickListener {
    private UserAction mUserAction;
    private TextView tv_all;
    private TextView tv_unused;
    private TextView tv_used;
    private TextView tv_expired;
    private ListView lv_coupon_list;
    private AdapterUserDiscount adapterUserDiscount;
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;
    private TextView emptyView;
    /**
     * The filter value sent with every listCoupons request. Only initTextViewSelected sets it.
     */
    private String category;
    /**
     * Assigned in controller. The scroll and refresh handlers created in initView dereference it,
     * so they rely on controller having run first.
     */
    private OtherAction mOtherAction;
    private PtrClassicFrameLayout mPtrFrame;
    private RelativeLayout lytBack;
    private TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_user_discount_layout);
        // initView must run before controller, because controller's initTextViewSelected(0) uses
        // the tab views that initView looks up.
        initView();
        controller();
    }

    private void initView() {
        //头部
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.coupon);

        //内容
        tv_all = (TextView) findViewById(R.id.tv_all);
        tv_unused = (TextView) findViewById(R.id.tv_unused);
        tv_used = (TextView) findViewById(R.id.tv_used);
        tv_expired = (TextView) findViewById(R.id.tv_expired);
        tv_all.setOnClickListener(this);
        tv_unused.setOnClickListener(this);
        tv_used.setOnClickListener(this);
        tv_expired.setOnClickListener(this);

        lv_coupon_list = (ListView) findViewById(R.id.lv_coupon_list);
        emptyView = (TextView) findViewById(R.id.view_empty);
        lv_coupon_list.setEmptyView(emptyView);

        // The footer holds the loading spinner and the "all loaded" text, which loadData,
        // onSuccess and onFailure toggle.
        footView = LayoutInflater.from(this).inflate(R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        // Added before setAdapter, because older Android releases reject footer views added after
        // an adapter is set.
        lv_coupon_list.addFooterView(footView);

        adapterUserDiscount = new AdapterUserDiscount(this);
        lv_coupon_list.setAdapter(adapterUserDiscount);

        lv_coupon_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so this fires when scrolling stops with the footer
                // visible. For example, with 10 coupons the count is 11, and load-more starts when
                // position 10 is the last one shown.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_coupon);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mOtherAction.loadRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the list is scrolled to its top; a pull in
                // mid-list just scrolls the list.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv_coupon_list, header);
            }
        });
    }

    private void controller() {
        // mOtherAction is the only action attached here, so callbacks arrive only for its
        // requests. mUserAction only supplies the user's phone and token.
        mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
        mOtherAction.attach(this);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);

        // Selects the "ALL" tab, which also issues the first coupon request.
        initTextViewSelected(0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                initTextViewSelected(0);
                break;
            case R.id.tv_unused:
                initTextViewSelected(1);
                break;
            case R.id.tv_used:
                initTextViewSelected(2);
                break;
            case R.id.tv_expired:
                initTextViewSelected(3);
                break;
            case R.id.lyt_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with attach in controller, so the action stops calling back into this activity
        // once it is destroyed.
        mOtherAction.detach(this);
    }

    private void loadData() {
        // Does nothing when couldLoadMore is false. Otherwise it swaps the "all loaded" text for
        // the spinner; onSuccess and onFailure hide the spinner again.
        if (mOtherAction.couldLoadMore()) {
            txtHaveLoadAll.setVisibility(View.INVISIBLE);
            lytLoadMoreIng.setVisibility(View.VISIBLE);
            mOtherAction.loadMore();
        }
    }

    /**
     * Index 0 to 3 maps to ALL, UNUSED, USED and EXPIRED, with exactly one tab selected. Any other
     * index changes neither the selection nor the category but still resends the request. Tapping
     * the already selected tab also resends it.
     */
    private void initTextViewSelected(int index) {
        switch (index) {
            case 0:
                tv_all.setSelected(true);
                tv_unused.setSelected(false);
                tv_used.setSelected(false);
                tv_expired.setSelected(false);
                category = "ALL";
                break;
            case 1:
                tv_all.setSelected(false);
                tv_unused.setSelected(true);
                tv_used.setSelected(false);
                tv_expired.setSelected(false);
                category = "UNUSED";
                break;
            case 2:
                tv_all.setSelected(false);
                tv_unused.setSelected(false);
                tv_used.setSelected(true);
                tv_expired.setSelected(false);
                category = "USED";
                break;
            case 3:
                tv_all.setSelected(false);
                tv_unused.setSelected(false);
                tv_used.setSelected(false);
                tv_expired.setSelected(true);
                category = "EXPIRED";
                break;
        }
        // The progress indicator stays up until onSuccess or onFailure sees the same tag passed to
        // listCoupons below.
        showProgress();
        //查询优惠券列表
        mOtherAction.listCoupons(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), category, "OtherAction_listCoupons");
    }

    @Override
    public void onSuccess(String operation) {
        if ("OtherAction_listCoupons".equals(operation)) {
            dismissProgress();
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);

            if (adapterUserDiscount != null) {
                // The adapter is emptied and then refilled from the coupon_list of every
                // CouponListBean the action holds, instead of being appended to.
                adapterUserDiscount.clearItems();

                for (CouponListBean others : mOtherAction.getCouponList()) {
                    adapterUserDiscount.addItems(others.coupon_list);
                }
            }

            // "All loaded" appears only when the list has items and no further page exists. An
            // empty list shows emptyView instead.
            if ((!adapterUserDiscount.isEmpty()) && (!mOtherAction.couldLoadMore())) {
                txtHaveLoadAll.setVisibility(View.VISIBLE);
            } else {
                txtHaveLoadAll.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("OtherAction_listCoupons".equals(operation)) {
            dismissProgress();
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            // Only the error reason is shown; the list keeps whatever it already displayed.
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
