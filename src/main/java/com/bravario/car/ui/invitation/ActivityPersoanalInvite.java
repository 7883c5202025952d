/*
 * Hosts two invitation tabs in one content container: index 0 is FragmentMyInvite (the user's own
 * invitations) and index 1 is FragmentReceiverRequest (received requests). onCreate builds the
 * views, then controller attaches to the shared InviteAction and opens tab 0. Taps on the two
 * header layouts switch tabs through showFragment, which also updates which header is selected. A
 * received-requests count reported by InviteAction under
 * "InviteAction_listInvites_request_received" fills a badge, and the showCount flag keeps that
 * badge hidden once the received tab has been opened.
 */
package com.bravario.car.ui.invitation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityPersoanalInvite extends BaseActivity implements
		ActionListener, View.OnClickListener {

	private InviteAction mInviteAction;

	private static final String TAG = "ActivityPersoanalInvite";

	private RelativeLayout lytBack;
	private TextView txtTitle;

	private RelativeLayout lyt_my_invite;
	private RelativeLayout lyt_received_invite;

	private TextView txt_received_invite_count;

	/**
	 * Starts true in controller and becomes false on the first tap of the received tab; after that
	 * onSuccess still updates the badge text but never makes it visible again.
	 */
	private boolean showCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_personal_invite);

		initView();
		controller();
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);

		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(getString(R.string.invite));

		lyt_my_invite = (RelativeLayout) findViewById(R.id.lyt_my_invite);
		lyt_received_invite = (RelativeLayout) findViewById(R.id.lyt_received_invite);

		txt_received_invite_count = (TextView) findViewById(R.id.txt_received_invite_count);
	}

	private void controller() {
		mInviteAction = (InviteAction) mAppModel
				.getAction(AppModel.ActionType.InviteAction);
		// Registers this activity for InviteAction's onSuccess/onFailure callbacks; the matching
		// detach happens in onDestroy.
		mInviteAction.attach(this);

		lyt_my_invite.setOnClickListener(this);
		lyt_received_invite.setOnClickListener(this);

		showCount = true;

		// Must be assigned before showFragment, which begins its transaction on this manager.
		fragmentManager = getSupportFragmentManager();
		showFragment(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInviteAction.detach(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lyt_my_invite:
			showFragment(0);

			break;
		case R.id.lyt_received_invite:
			// Clearing showCount as well as hiding the badge stops a later count result from
			// showing it again.
			txt_received_invite_count.setVisibility(View.GONE);
			showCount = false;

			showFragment(1);
			break;

		case R.id.lyt_back:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		// Back finishes the activity directly, so the entries that showFragment pushes onto the
		// back stack are never popped one tab at a time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	private FragmentManager fragmentManager;
	private List<Fragment> fragments;

	public void showFragment(int index) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Both fragments are created once, on the first call, and added to the same container;
		// later calls only show or hide them, so each keeps its state. Their order in the list
		// fixes the tab index.
		if (null == fragments) {
			fragments = new ArrayList<Fragment>();

			FragmentMyInvite myFriendFragment = new FragmentMyInvite();
			fragments.add(myFriendFragment);
			ft.add(R.id.lyt_content, myFriendFragment);

			FragmentReceiverRequest receiverRequestFragment = new FragmentReceiverRequest();
			fragments.add(receiverRequestFragment);
			ft.add(R.id.lyt_content, receiverRequestFragment);
		}

		// For index 1, fragments[1] is shown and fragments[0] hidden; an index outside 0..1 hides
		// both.
		for (int i = 0; i < fragments.size(); i++) {
			if (index == i) {
				ft.show(fragments.get(i));
			} else {
				ft.hide(fragments.get(i));
			}
		}

		ft.addToBackStack(null);
		// Allowing state loss lets a tab switch commit even after the activity state is saved, but
		// such a transaction may be lost if the activity is restored.
		ft.commitAllowingStateLoss();

		setCurrentTab(index);
	}

	private void setCurrentTab(int index) {

		// Only indices 0 and 1 change the selection; any other value leaves both headers as they
		// were.
		switch (index) {
		case 0:
			lyt_my_invite.setSelected(true);
			lyt_received_invite.setSelected(false);
			break;
		case 1:
			lyt_my_invite.setSelected(false);
			lyt_received_invite.setSelected(true);
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		if("InviteAction_listInvites_request_received".equals(operation)) {
			
			int count = mInviteAction.getFriendInviteNum();
			
			// A count of zero or less leaves the badge text and visibility unchanged.
			if (count > 0) {

				txt_received_invite_count.setText(String.valueOf(count));
				if (showCount) {
					txt_received_invite_count.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		
	}
}
