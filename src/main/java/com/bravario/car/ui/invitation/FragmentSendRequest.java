/*
 * Shows the user's sent-request list with paging and pull-to-refresh, or, for an authenticated
 * member, a verified message that hides the list, the hint, the invite button and the agreement
 * link. onActivityCreated sets the layout, then initView wires the views, and controller attaches
 * this fragment to both UserAction and InviteAction. When the user is logged on but not a member,
 * controller loads the list and refreshes the user info; both results return through onSuccess or
 * onFailure, keyed by operation tag. showByAuthStatus is the single switch between the two states.
 * It is applied again on pull-to-refresh, on each list result and on each user-info update,
 * because the member status can change once fresh user data arrives. The button opens
 * ActivitySendRequest, and the link opens the agreement page.
 */
package com.bravario.car.ui.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdaoterMyInvited;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.RequestInviteBean;
import com.bravario.car.ui.BaseFragment;
import com.bravario.car.ui.other.ActivityWebView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class FragmentSendRequest extends BaseFragment implements View.OnClickListener, ActionListener {

    private ListView list_invited_friends;
    private AdaoterMyInvited adapterHasInvitedFirends;
    private Button btn_invite;
    private InviteAction mInviteAction;
    private UserAction mUserAction;

    private TextView tv_check_protocal;
    private TextView msg_have_verify;

    private LinearLayout one_ll_can_invite;
    private TextView tv_can_invite_num;
    private TextView two_send_invite_hint;

    private PtrClassicFrameLayout mPtrFrame;//下拉刷新
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;

    private TextView empty_view;
    private RelativeLayout lyt_data;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContent(R.layout.fragment_my_invite);
        initView();
    }

    private void initView() {
        mPtrFrame = (PtrClassicFrameLayout) this.mRootView.findViewById(R.id.ptr_layout);
        one_ll_can_invite = (LinearLayout) this.mRootView.findViewById(R.id.one_ll_can_invite);
        // Hidden at start; no other code in this class changes its visibility.
        one_ll_can_invite.setVisibility(View.GONE);

        lyt_data = (RelativeLayout) mRootView.findViewById(R.id.lyt_data);
        tv_can_invite_num = (TextView) this.mRootView.findViewById(R.id.tv_can_invite_num);
        two_send_invite_hint = (TextView) this.mRootView.findViewById(R.id.two_send_invite_hint);

        msg_have_verify = (TextView) this.mRootView.findViewById(R.id.msg_have_verify);
        tv_check_protocal = (TextView) this.mRootView.findViewById(R.id.tv_check_protocal);
        btn_invite = (Button) this.mRootView.findViewById(R.id.btn_invite);
        btn_invite.setText(getString(R.string.send_request));
        list_invited_friends = (ListView) this.mRootView.findViewById(R.id.list_invited_friends);

        empty_view = (TextView) this.mRootView.findViewById(R.id.empty_view);

        // Same footer scheme as the list of received requests: a loading indicator plus an "all
        // loaded" text, attached as the list's last row.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        list_invited_friends.addFooterView(footView);

        adapterHasInvitedFirends = new AdaoterMyInvited(getActivity());
        list_invited_friends.setAdapter(adapterHasInvitedFirends);

        empty_view.setText(R.string.no_send_request);
        list_invited_friends.setEmptyView(empty_view);
        btn_invite.setOnClickListener(this);
        tv_check_protocal.setOnClickListener(this);

        controller();
    }

    private void controller() {
        mInviteAction = (InviteAction) mAppModel.getAction(AppModel.ActionType.InviteAction);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        // Both actions are attached because results arrive from each: the list from InviteAction
        // and the user info from UserAction. Both are detached in onDestroy.
        mUserAction.attach(this);
        mInviteAction.attach(this);

        list_invited_friends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // This matches only when the footer row is visible and the scroll has settled.
                    // Paging here uses couldRequestLoadMore and the argument 1.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        if (mInviteAction.couldRequestLoadMore()) {
                            txtHaveLoadAll.setVisibility(View.INVISIBLE);
                            lytLoadMoreIng.setVisibility(View.VISIBLE);
                            mInviteAction.loadMore(1);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });


        // 设置下拉刷新
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Members get no network reload, so refreshComplete is called here directly. No
                // result callback would retract the header for them.
                if (mUserAction.getUser().isAuthMember()) {
                    showByAuthStatus(true);
                    mPtrFrame.refreshComplete();
                } else {
                    showByAuthStatus(false);
                    // For non-members, the header is retracted later, by refreshComplete in the
                    // listInvites result branches.
                    mInviteAction.loadRefresh(1);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, list_invited_friends,
                        header);
            }
        });

        // When the user is not logged on, nothing is fetched and every view keeps its
        // layout-default visibility.
        if (mUserAction.isLoggedOn()) {

            if (mUserAction.getUser().isAuthMember()) {
                showByAuthStatus(true);
            } else {
                showByAuthStatus(false);
                mInviteAction.listInvites(mUserAction.getUser().getPhone(), 1,
                        "InviteAction_listInvites_request_sent");
                // Requested only for non-members, so that onSuccess can re-check isAuthMember once
                // fresh user data arrives and switch to the verified view.
                mUserAction.updateUserInfo("UserAction_updateUserInfo");
            }
        }
    }

    /**
     * 对应是否认证之后状态判断，如果是认证，只会显示认证成功界面 否则就显示未发送状态
     */
    private void showByAuthStatus(boolean isAuth) {
        // Members see only the verified message; everything used to send or list requests,
        // including lyt_data, is hidden.
        if (isAuth) {
            msg_have_verify.setVisibility(View.VISIBLE);
            two_send_invite_hint.setVisibility(View.GONE);
            btn_invite.setVisibility(View.GONE);
            tv_check_protocal.setVisibility(View.GONE);

            lyt_data.setVisibility(View.GONE);
        } else {
            // The exact inverse of the member branch, so calling this again with either value
            // fully resets the five views.
            msg_have_verify.setVisibility(View.GONE);
            two_send_invite_hint.setVisibility(View.VISIBLE);
            btn_invite.setVisibility(View.VISIBLE);
            tv_check_protocal.setVisibility(View.VISIBLE);

            lyt_data.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        int vid = v.getId();
        switch (vid) {
            case R.id.btn_invite:
                Intent intent = new Intent(getActivity(), ActivitySendRequest.class);
                startActivity(intent);
                break;
            case R.id.tv_check_protocal:
                ActivityWebView.launchActivityAgreement(getActivity());
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUserAction.detach(this);
        mInviteAction.detach(this);
    }

    @Override
    public void onSuccess(String operation) {
        if ("InviteAction_listInvites_request_sent".equals(operation)) {
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);

            // Member status is checked again on every list result, because updateUserInfo may
            // finish first and change it. For a member, the fetched list is never put into the
            // adapter.
            if (mUserAction.getUser().isAuthMember()) {
                showByAuthStatus(true);
            } else {
                showByAuthStatus(false);
                if (adapterHasInvitedFirends != null) {
                    // Clears the adapter, then re-adds every page's my_rqst_list, so the adapter
                    // matches InviteAction's full accumulated list after each load.
                    adapterHasInvitedFirends.clearItems();
                    for (RequestInviteBean mitem : mInviteAction.getAllRequestInviteList()) {
                        adapterHasInvitedFirends.addItems(mitem.my_rqst_list);
                    }
                    // When the list is empty, the "all loaded" text is hidden; otherwise it shows
                    // only when couldRequestLoadMore reports no further pages.
                    if (adapterHasInvitedFirends.isEmpty()) {
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                    } else {
                        if (!mInviteAction.couldRequestLoadMore()) {
                            txtHaveLoadAll.setVisibility(View.VISIBLE);
                        } else {
                            txtHaveLoadAll.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        } else if ("UserAction_updateUserInfo".equals(operation)) {
            // This branch only switches views; it neither loads nor clears the list.
            if (mUserAction.getUser().isAuthMember()) { // 判断当前是否是认证用户
                showByAuthStatus(true);
            } else {
                showByAuthStatus(false);
            }
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // Only list failures are handled. A failed updateUserInfo has no branch here, so the view
        // chosen from the cached user stays as it is.
        if ("InviteAction_listInvites_request_sent".equals(operation)) {
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
        }
    }

}
