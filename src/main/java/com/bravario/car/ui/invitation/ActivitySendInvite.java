/*
 * Sends an invitation through WeChat or SMS. Either option first calls ContactsAction.sendInvite
 * with "SEND" and the user's phone; onSuccess then reads the returned SendInviteBean and hands it
 * to ShareUtils. The WeChat option is hidden when Utils.isWeixinSupport reports no support. If the
 * share does not go through (the WeChat share returns false, or the SMS screen comes back
 * RESULT_CANCELED), a second sendInvite with "ACK" and the bean's invite_code is sent.
 */
package com.bravario.car.ui.invitation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ContactsAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.SendInviteBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.ShareUtils;
import com.bravario.car.util.Utils;

public class ActivitySendInvite extends BaseActivity implements
		ActionListener, View.OnClickListener {

	private RelativeLayout ll_weixin, lyt_SMS;
	private ImageView img_dismiss;

	private ContactsAction mContactsAction;
	private UserAction mUserAction;
	/**
	 * Set in onSuccess just before sharing; onActivityResult reads its invite_code, so that read
	 * depends on the SMS success branch having run first.
	 */
	private SendInviteBean mSendInvite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_send_invite_wx);

		initView();
		controller();
	}

	private void initView() {
		ll_weixin = (RelativeLayout) findViewById(R.id.lyt_weixin);
		lyt_SMS = (RelativeLayout) findViewById(R.id.lyt_SMS);

		img_dismiss = (ImageView) findViewById(R.id.img_dismiss);

		ll_weixin.setOnClickListener(this);
		lyt_SMS.setOnClickListener(this);
		img_dismiss.setOnClickListener(this);
	}

	private void controller() {
		mContactsAction = (ContactsAction) mAppModel
				.getAction(AppModel.ActionType.ContactsAction);
		mContactsAction.attach(this);

		mUserAction = (UserAction) mAppModel
				.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);

		if (!Utils.isWeixinSupport(this)) {
			ll_weixin.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContactsAction.detach(this);
		mUserAction.detach(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lyt_weixin:
			showProgress();
			// The invite code is empty here because it is only known once the bean is read in
			// onSuccess; the ACK calls pass it in this same argument.
			mContactsAction.sendInvite("SEND", mUserAction.getUser().getPhone(), "","wx",
				"ContactsAction_sendInvite_wechat");

			break;

		case R.id.lyt_SMS:
			showProgress();

			mContactsAction.sendInvite("SEND", mUserAction.getUser().getPhone(), "","sms",
					"ContactsAction_sendInvite_SMS");

			break;

		case R.id.img_dismiss:
			finish();
			break;

		}
	}

	/**
	 * Request code passed to ShareUtils.shareViaSMS and matched in onActivityResult to recognise
	 * the SMS result.
	 */
	private static final int SHARE_SMS_OK = 30;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a cancelled SMS share sends the ACK; any other result code for this request does
		// nothing.
		if (requestCode == SHARE_SMS_OK && resultCode == Activity.RESULT_CANCELED) {
			LogUtil.d("ActivitySendInvite", "invite friends sms failed");
			mContactsAction.sendInvite("ACK", mUserAction.getUser().getPhone(),
					mSendInvite.invite_code, "sms", "ContactsAction_sendInvite_ACK");
		}
	}

	@Override
	public void onSuccess(String operation) {
		if ("ContactsAction_sendInvite_wechat".equals(operation)) {
			dismissProgress();

			mSendInvite = mContactsAction.getSendInvite();
			boolean shareResult = ShareUtils.shareViaWechat(this,
					mSendInvite.title, mSendInvite.content,
					mSendInvite.photo_url, mSendInvite.share_url, 0);

			// The ACK operation has no branch in onSuccess, so its success is silent; a failure
			// falls into onFailure and shows a toast.
			if (!shareResult) {
				// 分享失败时通知服务器
				mContactsAction.sendInvite("ACK", mUserAction
						.getUser().getPhone(), mSendInvite.invite_code, "wx",
						"ContactsAction_sendInvite_ACK");
			}
		} else if ("ContactsAction_sendInvite_SMS".equals(operation)) {
			dismissProgress();
			mSendInvite = mContactsAction.getSendInvite();

			ShareUtils.shareViaSMS(this, mSendInvite, SHARE_SMS_OK);
		}

	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		// Handles every failed operation alike, including the ACK, by closing the progress dialog
		// and showing the reason.
		dismissProgress();
		Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
	}
}
