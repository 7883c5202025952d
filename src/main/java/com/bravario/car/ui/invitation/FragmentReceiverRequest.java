/*
 * Shows a paged, pull-to-refresh list of requests fetched through InviteAction, and lets the user
 * accept or ignore one request, or ignore all of them after confirming in a popup.
 * onActivityCreated sets the layout, then initView finds the views and builds the list, and
 * controller attaches this fragment as a listener and starts the first load. Every network call is
 * tagged with an operation string, and its result comes back through onSuccess or onFailure, which
 * branch on that tag. The adapter is always rebuilt from InviteAction's accumulated list rather
 * than appended to. Accepting or ignoring clears the adapter and triggers a refresh.
 */
package com.bravario.car.ui.invitation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterReceiveInvitedFirends;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.RequestInviteBean;
import com.bravario.car.ui.BaseFragment;
import com.bravario.car.view.NormalPopupwindow;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * Listens to three sources: InviteAction results (ActionListener), the per-row accept and ignore
 * buttons from the adapter, and clicks on the ignore-all text.
 */
public class FragmentReceiverRequest extends BaseFragment implements ActionListener,
        AdapterReceiveInvitedFirends.OnAgreeOrUnagreeClickListener, View.OnClickListener {
    private ListView lv_receive_invite;
    private AdapterReceiveInvitedFirends adapterReceiveInvitedFirends;
    private InviteAction mInviteAction;
    private UserAction mUserAction;
    private TextView txt_ignore_all;

    private PtrClassicFrameLayout mPtrFrame;//下拉刷新
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;

    private TextView empty_view;
    private LinearLayout lyt_ignore_all;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContent(R.layout.fragment_received_invite);
        initView();
    }

    private void initView() {
        mPtrFrame = (PtrClassicFrameLayout) mRootView.findViewById(R.id.ptr_layout);
        lyt_ignore_all = (LinearLayout) mRootView.findViewById(R.id.lyt_ignore_all);
        txt_ignore_all = (TextView) mRootView.findViewById(R.id.tv_ignore_all);
        txt_ignore_all.setOnClickListener(this);
        lv_receive_invite = (ListView) mRootView.findViewById(R.id.lv_receive_invite);
        // The footer holds both the loading indicator and the "all loaded" text, which the scroll
        // listener and onSuccess toggle; it is added as the list's last row.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        lv_receive_invite.addFooterView(footView);
        adapterReceiveInvitedFirends = new AdapterReceiveInvitedFirends(getActivity());
        lv_receive_invite.setAdapter(adapterReceiveInvitedFirends);
        empty_view = (TextView) mRootView.findViewById(R.id.empty_view);
        empty_view.setText(R.string.no_received_request);
        lv_receive_invite.setEmptyView(empty_view);
        // Runs last because it starts the first load and installs callbacks that touch the views
        // and adapter built above.
        controller();
    }


    private void controller() {

        mInviteAction = (InviteAction) mAppModel.getAction(AppModel.ActionType.InviteAction);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        // Attached before listInvites so the result is delivered to onSuccess or onFailure; paired
        // with detach in onDestroy.
        mInviteAction.attach(this);
        // The operation string is the tag that onSuccess and onFailure compare against, so it must
        // stay identical in all three places.
        mInviteAction.listInvites(mUserAction.getUser().getPhone(), 2,
                "InviteAction_listInvites_request_received");

        lv_receive_invite.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The footer is the last row, so this matches only when the footer is on
                    // screen; for example, 10 items plus the footer give a count of 11, and this
                    // triggers when position 10 is visible. The check runs only once scrolling
                    // settles (IDLE), not during a fling.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        if (mInviteAction.couldFriendLoadMore()) {
                            txtHaveLoadAll.setVisibility(View.INVISIBLE);
                            lytLoadMoreIng.setVisibility(View.VISIBLE);
                            // The indicator shown here is hidden again only in the onSuccess and
                            // onFailure branches for the listInvites tag.
                            mInviteAction.loadMore(2);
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
                // The pull-to-refresh header stays out until refreshComplete is called in the
                // listInvites result branches.
                mInviteAction.loadRefresh(2);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh starts only when the list is scrolled to its top; otherwise a
                // downward swipe scrolls the list.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv_receive_invite,
                        header);
            }
        });

        adapterReceiveInvitedFirends.setOnAgreeOrUnagreeClickListener(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mInviteAction.detach(this);
    }

    @Override
    public void onAgreeClick(int position) {
        // item.inviter identifies the requester, and is sent together with the current user's
        // phone and the "ACCEPT" decision.
        RequestInviteBean.Invite item = (RequestInviteBean.Invite) adapterReceiveInvitedFirends.getItem(position);
        // The progress indicator stays up until either result branch for
        // "InviteAction_processRequest" dismisses it.
        showProgress();
        mInviteAction.processRequest("ACCEPT",
                mUserAction.getUser().getPhone(),
                item.inviter,
                "InviteAction_processRequest");
    }


    @Override
    public void onUnagrerClick(int position) {
        RequestInviteBean.Invite item = (RequestInviteBean.Invite) adapterReceiveInvitedFirends.getItem(position);
        showProgress();
        mInviteAction.processRequest("IGNORE",
                mUserAction.getUser().getPhone(),
                item.inviter,
                "InviteAction_processRequest");
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.tv_ignore_all:
                // When getAllIgnoreRequester returns null or an empty string, the click does
                // nothing and no popup is shown.
                if (!TextUtils.isEmpty(mInviteAction.getAllIgnoreRequester())) {
                    final NormalPopupwindow normalPopupwindow = new NormalPopupwindow(
                            getActivity(), getString(R.string.str_ignore_all), "");
                    normalPopupwindow.show();
                    normalPopupwindow.setOnOkOrCancelClickListener(new NormalPopupwindow.OnOkOrCancelClickListener() {

                        @Override
                        public void onOkClick() {
                            showProgress();
                            // The requester list is read again when OK is pressed, not captured at
                            // click time, so it reflects any list change made while the popup was
                            // open.
                            mInviteAction.processRequest("IGNORE",
                                    mUserAction.getUser().getPhone(),
                                    mInviteAction.getAllIgnoreRequester(),
                                    "InviteAction_processRequest");
                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {

        if ("InviteAction_listInvites_request_received".equals(operation)) {
            // Handles both the first load and later refreshes or load-mores reported under this
            // tag; it clears the adapter and re-adds every page's friend_rqst_list, so the list
            // mirrors InviteAction's whole accumulated data.
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            if (adapterReceiveInvitedFirends != null) {
                adapterReceiveInvitedFirends.clearItems();
                for (RequestInviteBean mitem : mInviteAction.getAllFriendInviteList()) {
                    adapterReceiveInvitedFirends.addItems(mitem.friend_rqst_list);
                }

                // When the list is empty, the "all loaded" text is hidden and the ignore-all bar
                // is removed. When it has items, the bar shows, and the text appears only when no
                // more pages can be loaded.
                if (adapterReceiveInvitedFirends.isEmpty()) {
                    txtHaveLoadAll.setVisibility(View.INVISIBLE);
                    lyt_ignore_all.setVisibility(View.GONE);
                } else {
                    lyt_ignore_all.setVisibility(View.VISIBLE);
                    if (!mInviteAction.couldFriendLoadMore()) {
                        txtHaveLoadAll.setVisibility(View.VISIBLE);
                    } else {
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if ("InviteAction_processRequest".equals(operation)) {
            dismissProgress();
            // The list is emptied at once and filled again by the next successful list result.
            adapterReceiveInvitedFirends.clearItems();
            mInviteAction.loadRefresh(2);
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("InviteAction_listInvites_request_received".equals(operation)) {
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            // On failure the adapter keeps its previous items; only the refresh header and the
            // loading indicator are reset.
            Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();

        } else if ("InviteAction_processRequest".equals(operation)) {
            // A failed accept or ignore starts no refresh, so the row stays in the list.
            dismissProgress();
            Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
        }
    }

}
