/*
 * Sends verification requests to VIP contacts the user picks. controller fills the name field from
 * the current user, sets the loading state and uploads contacts; when the upload succeeds,
 * ContactsAction's VIP contact list fills the adapter. Tapping send requires a non-empty name and
 * at least one selected contact, then calls sendVerifyRequest. When that succeeds, the activity
 * refreshes the sent-request list through InviteAction, returns the selected contacts to its
 * caller and finishes. Both callbacks branch on the operation string, so each request tag has its
 * own success and failure handling.
 */
package com.bravario.car.ui.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterVipFirends;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ContactsAction;
import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.ContactsBean;
import com.bravario.car.ui.BaseActivity;

import java.util.ArrayList;

public class ActivitySendRequest extends BaseActivity implements
		ActionListener, View.OnClickListener {
	private TextView emptyView;
	private EditText et_name;
	private ListView lv_vip_friends;
	private RelativeLayout lytBack;
	private TextView txtTitle;
	private TextView tv_send;

	private AdapterVipFirends adapterVipFirends;

	/**
	 * Rebuilt on every send attempt from the current selection, then returned to the caller in the
	 * result intent on success.
	 */
	private ArrayList<ContactsBean> mVipContactsSelected;
	private ContactsAction mContactsAction;
	private UserAction mUserAction;
	private InviteAction mInviteAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_send_request);

		initView();
		controller();
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.send_request);

		lv_vip_friends = (ListView) findViewById(R.id.lv_vip_friends);

		emptyView = (TextView) findViewById(R.id.txt_empty);
		// The list shows this text whenever the adapter has no items, including while the upload
		// is still running.
		lv_vip_friends.setEmptyView(emptyView);

		et_name = (EditText) findViewById(R.id.et_name);
		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);
	}

	private void controller() {
		mContactsAction = (ContactsAction) mAppModel
				.getAction(AppModel.ActionType.ContactsAction);
		mContactsAction.attach(this);

		mUserAction = (UserAction) mAppModel
				.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);

		// InviteAction is fetched but never attached here; it is used only to start listInvites
		// after a successful send.
		mInviteAction = (InviteAction) mAppModel
				.getAction(AppModel.ActionType.InviteAction);

		adapterVipFirends = new AdapterVipFirends(this);
		lv_vip_friends.setAdapter(adapterVipFirends);

		et_name.setText(mUserAction.getUser().getReal_name());

		// This Loading state is replaced by Success or NetworkErr in the upload callbacks.
		initLoadStatus(Status.Loading);
		mContactsAction.uploadContacts(mUserAction.getPhone(),
				"ContactsAction_uploadContacts");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContactsAction.detach(this);
		mUserAction.detach(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_send:
			sendEvent();

			break;
		case R.id.lyt_back:
			finish();
			break;
		}
	}

	@Override
	protected void onRefresh() {
		// Pull-to-refresh repeats the same upload that controller does, with the same operation
		// tag, so the same callbacks handle it.
		super.onRefresh();
		initLoadStatus(Status.Loading);

		mContactsAction.uploadContacts(mUserAction.getPhone(),
				"ContactsAction_uploadContacts");
	}

	private void sendEvent() {
		// 指令动作
		String name = et_name.getText().toString();
		// The name check runs before the selection scan, so an empty name shows its toast even
		// when no contact is selected.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.str_input_true_name,
					Toast.LENGTH_SHORT).show();
		} else {
			mVipContactsSelected = new ArrayList<ContactsBean>();
			// Selection flags are read from ContactsAction's VIP list, the same list that
			// onSuccess passes to the adapter.
			for (ContactsBean c : mContactsAction.getVipContactses()) {
				if (c.isSelected()) {
					mVipContactsSelected.add(c);
				}
			}

			if (mVipContactsSelected.size() > 0) {
				showProgress();
				mContactsAction.sendVerifyRequest(mUserAction.getPhone(), name,
						mVipContactsSelected, "ContactsAction_sendVerifyRequest");
			} else {
				Toast.makeText(this, R.string.at_least_one_friend_request,
						Toast.LENGTH_SHORT).show();
			}
		} 
	}

	@Override
	public void onSuccess(String operation) {

		if ("ContactsAction_sendVerifyRequest".equals(operation)) {
			dismissProgress();

			Toast.makeText(this, R.string.send_success, Toast.LENGTH_SHORT)
					.show();

			mInviteAction.listInvites(mUserAction.getUser().getPhone(), 1,
					"InviteAction_listInvites_request_sent");

			Intent i = new Intent();
			i.putParcelableArrayListExtra("vip_contacts_selected",
					mVipContactsSelected);
			// The caller gets result code 33 with the selected contacts under
			// "vip_contacts_selected".
			setResult(33, i);
			finish();
		} else if ("ContactsAction_uploadContacts".equals(operation)) {
			initLoadStatus(Status.Success);

			adapterVipFirends.setItems(mContactsAction.getVipContactses());
		}

	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {

		if ("ContactsAction_sendVerifyRequest".equals(operation)) {

			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("ContactsAction_uploadContacts".equals(operation)) {
			// Any upload failure shows the network-error state, whatever the errCode.
			initLoadStatus(Status.NetworkErr);
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}

	}
}
