/*
 * Shows the user's orders in three tabs (going, done, cancelled), or an init page with a rent-now
 * entry when the user is logged out or their verify status is IDLE or REJECTED. Setup happens in
 * two stages: onActivityCreated builds the views and attaches to the app model, and the user and
 * order-list actions are fetched only in onInitialized, so the click, scroll and pull-to-refresh
 * handlers depend on that callback having run. Each load is a listOrders request tagged with an
 * operation string. onSuccess and onFailure match those strings, rebuild the adapter from the
 * current category's pages and reset the progress dialog, refresh header and footer. Login, logout
 * and changes to the verify status re-run updateAccordingToUser.
 */
package com.bravario.car.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.adapter.AdapterUserOrder;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderListBean;
import com.bravario.car.ui.BaseFragment;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.ui.personal.ActivityTenantAuth;
import com.bravario.car.util.LogUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * 用户订单主界面
 */
public class FragmentOrder extends BaseFragment implements View.OnClickListener, AppConstants, ActionListener, AppModel.ModelObserver {

    private final static String TAG = "FragmentOrder";

    private ViewGroup mFrameInitPage;
    private ViewGroup mFrameOrderList;
    private TextView tv_order_going;        // 进行中的订单按钮
    private TextView tv_order_done;         // 已完成订单的按钮
    private TextView tv_order_cancel;       // 已取消订单的按钮
    private ListView lv_order_list;         // 订单列表
    private AdapterUserOrder adapterUserOrder;
    private OrderListAction mOrderListAction;
    private PtrClassicFrameLayout scrollView;
    /**
     * Index of the active tab: 0 going, 1 done, 2 cancelled. It drives both initTextViewSelected
     * and the reload switch in updateAccordingToUser.
     */
    private int selectedItem;
    /**
     * Key passed to couldLoadMore and getOrders; only initTextViewSelected assigns it, so it stays
     * null until a tab has been chosen.
     */
    private String category;

    private UserAction mUserAction;

    private TextView emptyView;
    /**
     * Last verify status seen, so that user-info updates reload the list only when the status
     * actually changed.
     */
    private String tenantStatus;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;
    /**
     * Footer row holding the load-more spinner and the all-loaded text.
     */
    private View footView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContent(R.layout.fragment_use_car);

        // Registers for onInitialized, where the actions this fragment uses are obtained.
        mAppModel.attach(this);
        // Starts empty so the equals call in onSuccess has a non-null receiver even if no user
        // existed at init.
        tenantStatus = "";
        initView();

    }

    private void initView() {
        selectedItem = 0;
        mFrameInitPage = (ViewGroup) mRootView.findViewById(R.id.frame_renter_init_page);
        mFrameOrderList = (ViewGroup) mRootView.findViewById(R.id.frame_renter_order_list);

        mRootView.findViewById(R.id.view_rent_car_now).setOnClickListener(this);
        tv_order_going = (TextView) mRootView.findViewById(R.id.tv_order_going);
        tv_order_done = (TextView) mRootView.findViewById(R.id.tv_order_done);
        tv_order_cancel = (TextView) mRootView.findViewById(R.id.tv_order_cancel);

        tv_order_going.setOnClickListener(this);
        tv_order_done.setOnClickListener(this);
        tv_order_cancel.setOnClickListener(this);

        lv_order_list = (ListView) mRootView.findViewById(R.id.lv_order_list);
        emptyView = (TextView) mRootView.findViewById(R.id.view_empty);

        lv_order_list.setEmptyView(emptyView);
        emptyView.setOnClickListener(this);

        footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_root,null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        // The footer is added before setAdapter, which older platform versions require.
        lv_order_list.addFooterView(footView);

        adapterUserOrder = new AdapterUserOrder(getActivity());
        lv_order_list.setAdapter(adapterUserOrder);
        lv_order_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading more starts only once scrolling settles with the last row visible.
                // Because the count includes the footer, with 10 orders getCount is 11 and the
                // trigger fires when position 10, the footer, is on screen.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        scrollView = (PtrClassicFrameLayout) mRootView.findViewById(R.id.scrollview);
        scrollView.setLastUpdateTimeRelateObject(this);
        scrollView.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The header is closed by refreshComplete in onSuccess or onFailure for the
                // listOrders operations.
                mOrderListAction.loadRefresh();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // Pulling down is allowed only when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv_order_list,
                        header);
            }
        });

    }

    @Override
    public void onClick(View view) {

        // Each tab first updates selectedItem and category, then sends a request with its own
        // operation tag, because onSuccess reads the orders of the current category.
        switch (view.getId()) {
            case R.id.view_empty:
                ((ActivityMain)getActivity()).setCurrentItem(0);
                break;

            case R.id.tv_order_going: // “进行中”订单按钮
                selectedItem = 0;
                initTextViewSelected(selectedItem);
                showProgress();
                mOrderListAction.listOrders(mUserAction.getUser().getPhone(),mUserAction.getUser().getToken(),"GOING","OrderListAction_listOrders_going");
                break;

            case R.id.tv_order_done: // “已完成”订单按钮
                selectedItem = 1;
                initTextViewSelected(selectedItem);
                showProgress();
                mOrderListAction.listOrders(mUserAction.getUser().getPhone(),mUserAction.getUser().getToken(),"DONE","OrderListAction_listOrders_done");
                break;

            case R.id.tv_order_cancel: // “已取消”订单按钮
                selectedItem = 2;
                initTextViewSelected(selectedItem);
                showProgress();
                mOrderListAction.listOrders(mUserAction.getUser().getPhone(),mUserAction.getUser().getToken(),"CANCELLED","OrderListAction_listOrders_cancelled");
                break;

            case R.id.view_rent_car_now:
                // A logged-in user goes to tenant verification; anyone else is sent to login
                // first.
                if (mUserAction.isLoggedOn()){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),ActivityTenantAuth.class);
                    getActivity().startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),ActivityLogin.class);
                    getActivity().startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs only when couldLoadMore reports more pages for the current category. The spinner it
     * shows is hidden again by onSuccess or onFailure.
     */
    private void loadData(){
        //加载更多
        if (mOrderListAction.couldLoadMore(category)){
            txtHaveLoadAll.setVisibility(View.INVISIBLE);
            lytLoadMoreIng.setVisibility(View.VISIBLE);
            mOrderListAction.loadMore();
        }
    }


    /**
     * Marks exactly one tab as selected, sets the matching category and sets the empty-view text
     * for that tab. An index outside 0 to 2 changes nothing.
     */
    private void initTextViewSelected(int index) {
        switch (index) {
            case 0:
                emptyView.setClickable(true);
                tv_order_going.setSelected(true);
                tv_order_done.setSelected(false);
                tv_order_cancel.setSelected(false);
                category = "GOING";
                emptyView.setText("\u6682\u65e0\u8fdb\u884c\u4e2d\u7684\u8ba2\u5355,\u5feb\u53bb\u4e0b\u5355\u5427");
                break;

            case 1:
                emptyView.setClickable(false);
                tv_order_going.setSelected(false);
                tv_order_done.setSelected(true);
                tv_order_cancel.setSelected(false);
                category = "DONE";
                emptyView.setText("\u6682\u65e0\u5df2\u5b8c\u6210\u7684\u8ba2\u5355");
                break;
            case 2:
                emptyView.setClickable(false);
                tv_order_going.setSelected(false);
                tv_order_done.setSelected(false);
                tv_order_cancel.setSelected(true);
                category = "CANCELLED";
                emptyView.setText("\u6682\u65e0\u53d6\u6d88\u7684\u8ba2\u5355");
                break;
            default:
                break;
        }
    }

    /**
     * The init page shows for a logged-out user, or for verify status IDLE or REJECTED. Any other
     * status shows the list and reloads the current tab, without a progress dialog.
     */
    private void updateAccordingToUser(){
        boolean showInitPage = true;
        if (mUserAction.isLoggedOn()) {
            String status= mUserAction.getUser().getVerify_status();

            if (status.equals("IDLE") ||
                    status.equals("REJECTED")) {
                showInitPage = true;
            } else {
                showInitPage = false;
            }
        }

        if (showInitPage) {
            mFrameInitPage.setVisibility(View.VISIBLE);
            mFrameOrderList.setVisibility(View.GONE);
        } else {
            mFrameInitPage.setVisibility(View.GONE);
            mFrameOrderList.setVisibility(View.VISIBLE);
            initTextViewSelected(selectedItem);
            switch (selectedItem) {
                case 0:
                    mOrderListAction.listOrders(mUserAction.getUser().getPhone(),mUserAction.getUser().getToken(),"GOING","OrderListAction_listOrders_going");
                    break;

                case 1:
                    mOrderListAction.listOrders(mUserAction.getUser().getPhone(),mUserAction.getUser().getToken(),"DONE","OrderListAction_listOrders_done");
                    break;

                case 2:
                    mOrderListAction.listOrders(mUserAction.getUser().getPhone(),mUserAction.getUser().getToken(),"CANCELLED","OrderListAction_listOrders_cancelled");
                    break;
            }
        }
    }


    /**
     * Detaches from all three observables this fragment registered with.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        mOrderListAction.detach(this);
        mUserAction.detach(this);
        mAppModel.detach(this);
    }

    /**
     * Actions become available only here, so all work that needs them starts from this point.
     */
    @Override
    public void onInitialized() {
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);
        // Records the starting status so a later update with the same status does not trigger a
        // reload.
        if (mUserAction.getUser()!=null) tenantStatus = mUserAction.getUser().getVerify_status();

        mOrderListAction = (OrderListAction)mAppModel.getAction(AppModel.ActionType.OrderListAction);
        mOrderListAction.attach(this);

        updateAccordingToUser();
    }

    @Override
    public void onInitializing() {

    }

    @Override
    public void onSuccess(String operation) {
        LogUtil.d(TAG,"onSuccess operation:"+operation);
        // All three listOrders operations are handled alike, and the list shown is always the one
        // for the current category, whichever tab's request finished.
        if ("OrderListAction_listOrders_going".equals(operation) ||
                "OrderListAction_listOrders_done".equals(operation) ||
                "OrderListAction_listOrders_cancelled".equals(operation)) {
            dismissProgress();
            scrollView.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            if (null != adapterUserOrder) {
                // Clears the adapter and re-adds every cached page in order, so loading more
                // appends a page without duplicating earlier ones.
                adapterUserOrder.clearItems();
                for (OrderListBean others : mOrderListAction.getOrders(category)) {
                    adapterUserOrder.addItems(others.order_list);
                }
            }
            // The all-loaded text appears only when there are orders and no further page. An empty
            // list shows the empty view instead, and a list with more pages keeps the text hidden.
            if (!adapterUserOrder.isEmpty()&&!mOrderListAction.couldLoadMore(category)) {
                txtHaveLoadAll.setVisibility(View.VISIBLE);
            }else{
                txtHaveLoadAll.setVisibility(View.INVISIBLE);
            }
        }else if ("UserAction_login".equals(operation) ||
                "UserAction_logout".equals(operation)) {
            // Login or logout can switch between the init page and the list.
            updateAccordingToUser();
        }else if ("UserAction_updateUserInfo".equals(operation) ||
                "UserAction_updateUser".equals(operation) ||
                "UserAction_updateUserInfo_submit_order".equals(operation) ||
                "UserAction_updateUserInfo_check_tenant".equals(operation) ||
                "UserAction_updateUserInfo_check_member".equals(operation)) {
            // Reloads only when the verify status differs from the last one seen; tenantStatus is
            // updated first so repeated updates do not reload again.
            if (mUserAction.getUser() != null && !tenantStatus.equals(mUserAction.getUser().getVerify_status())) {
                tenantStatus = mUserAction.getUser().getVerify_status();
                updateAccordingToUser();
            }
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        LogUtil.d(TAG,"onFailure operation:"+operation);
        if ("OrderListAction_listOrders_going".equals(operation) || "OrderListAction_listOrders_done".equals(operation) ||
                "OrderListAction_listOrders_cancelled".equals(operation)) {
            // Resets the same loading indicators as a success, keeps the current items and shows
            // the failure reason as a toast.
            dismissProgress();
            scrollView.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
        }
    }

}
