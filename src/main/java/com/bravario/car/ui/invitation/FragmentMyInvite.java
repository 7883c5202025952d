/*
 * Shows the invitations the user has sent, with the remaining invite count, pull-to-refresh and
 * load-more on scroll. onActivityCreated builds the views, then controller attaches to
 * InviteAction, sets up the scroll and pull handlers, and requests the list under
 * "InviteAction_listInvites_myInvite". Refresh and load-more both go through InviteAction
 * (loadRefresh(0), loadMore(0)). onSuccess handles only that tag and rebuilds the whole adapter
 * from every page InviteAction holds. A footer view shows either a "loading more" indicator or an
 * "all loaded" notice.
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

public class FragmentMyInvite extends BaseFragment implements
		View.OnClickListener, ActionListener {

	private ListView list_invited_friends;
	private TextView txtHaveLoadAll, tv_can_invite_num,msg_have_verify;
	private TextView two_send_invite_hint,empty_view,tv_check_protocal;
	private LinearLayout one_ll_can_invite,lytLoadMoreIng;
	/**
	 * List footer holding the load-more progress layout and the "all loaded" text.
	 */
	private View footView;
	private Button btn_invite;

	private UserAction mUserAction;
	private InviteAction mInviteAction;

	// 自己邀请的好友列表
	private AdaoterMyInvited adapterMyInvited;

	private PtrClassicFrameLayout mPtrFrame;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The content must be set before initView, because every view is looked up from mRootView.
		setContent(R.layout.fragment_my_invite);

		initView();
	}

	private void initView() {
		mPtrFrame = (PtrClassicFrameLayout) mRootView.findViewById(R.id.ptr_layout);
		one_ll_can_invite = (LinearLayout) mRootView
				.findViewById(R.id.one_ll_can_invite);
		tv_can_invite_num = (TextView) mRootView
				.findViewById(R.id.tv_can_invite_num);

		two_send_invite_hint = (TextView) mRootView
				.findViewById(R.id.two_send_invite_hint);
		two_send_invite_hint.setVisibility(View.GONE);
		msg_have_verify = (TextView) mRootView
				.findViewById(R.id.msg_have_verify);
		msg_have_verify.setVisibility(View.GONE);
		tv_check_protocal = (TextView)mRootView.findViewById(R.id.tv_check_protocal);
		btn_invite = (Button) mRootView.findViewById(R.id.btn_invite);

		list_invited_friends = (ListView) mRootView
				.findViewById(R.id.list_invited_friends);
		
		footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_root, null);
		lytLoadMoreIng = (LinearLayout)footView.findViewById(R.id.lyt_load_more_ing);
		txtHaveLoadAll = (TextView)footView.findViewById(R.id.txt_load_all);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		list_invited_friends.addFooterView(footView);
		
		empty_view = (TextView) mRootView.findViewById(R.id.empty_view);
		empty_view.setText(R.string.no_send_invitation);

		list_invited_friends.setEmptyView(empty_view);

		adapterMyInvited = new AdaoterMyInvited(getActivity());
		list_invited_friends.setAdapter(adapterMyInvited);

		btn_invite.setOnClickListener(this);
		tv_check_protocal.setOnClickListener(this);
		
		controller();
	}

	private void controller() {
		mInviteAction = (InviteAction) mAppModel
				.getAction(AppModel.ActionType.InviteAction);
		mInviteAction.attach(this);

		mUserAction = (UserAction) mAppModel
				.getAction(AppModel.ActionType.UserAction);

		// First shows the invite count cached on the user; onSuccess replaces it with
		// InviteAction.getMyCanInviteNum.
		tv_can_invite_num.setText(mUserAction.getUser().getInviteNum()
				+ getString(R.string.unit_wei));
		
		list_invited_friends.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More is loaded only when scrolling stops and InviteAction reports further pages;
				// the "all loaded" text is hidden and the spinner shown until a callback hides it.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if(mInviteAction.couldInviteLoadMore()) {
						txtHaveLoadAll.setVisibility(View.INVISIBLE);
						lytLoadMoreIng.setVisibility(View.VISIBLE);
						mInviteAction.loadMore(0);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mInviteAction.loadRefresh(0);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Pull-to-refresh starts only when the invited list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						list_invited_friends, header);
			}
		});
		
		mInviteAction.listInvites(
				mUserAction.getUser().getPhone(), 0, "InviteAction_listInvites_myInvite");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_invite:
			Intent intent = new Intent(getActivity(), ActivitySendInvite.class);
			startActivity(intent);
			break;
		case R.id.tv_check_protocal:
			ActivityWebView.launchActivityMemberAuth(getActivity());
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mInviteAction.detach(this);
	}

	@Override
	public void onSuccess(String operation) {

		if ("InviteAction_listInvites_myInvite".equals(operation)) {
			
			// Both the pull-to-refresh header and the load-more spinner are stopped here,
			// whichever of them started the request.
			mPtrFrame.refreshComplete();
			lytLoadMoreIng.setVisibility(View.INVISIBLE);
			
			tv_can_invite_num.setText(mInviteAction.getMyCanInviteNum()
					+ getString(R.string.unit_wei));

			if (adapterMyInvited != null) {
				// Clearing first and re-adding from every stored page keeps the adapter equal to
				// InviteAction's accumulated list; adding without clearing would duplicate earlier
				// pages.
				adapterMyInvited.clearItems();
				
				for(RequestInviteBean mitem : mInviteAction.getAllInvietList()) {
					adapterMyInvited.addItems(mitem.invite_list);
				}

				
				// With items and no further pages the "all loaded" text shows; with an empty list
				// it stays hidden and empty_view appears instead.
				if(!adapterMyInvited.isEmpty() && !mInviteAction.couldInviteLoadMore()){
					txtHaveLoadAll.setVisibility(View.VISIBLE);
				}else{
					txtHaveLoadAll.setVisibility(View.INVISIBLE);
				}
			}

		}

	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {

		if("InviteAction_listInvites_myInvite".equals(operation)){
			// Failure also stops both indicators, so neither keeps spinning after an error.
			mPtrFrame.refreshComplete();
			lytLoadMoreIng.setVisibility(View.INVISIBLE);
			
			Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
		}
	}

}
