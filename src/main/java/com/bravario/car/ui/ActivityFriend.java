/*
 * Lets a user invite friends by sharing a text and a referral link through SMS, WeChat chat or
 * timeline, Weibo, QQ or the system share chooser. onCreate takes the user and global-config items
 * from the application-wide AppModel. setupViews wires each share bar to onClick, which maps the
 * view id to a SHARE_BY_ code for shareBy. shareBy builds the content, link, title and image once
 * and hands them to one channel; the WeChat, Weibo and QQ clients are created on first use and
 * kept in fields. QQ results return through onActivityResult into the IUiListener callbacks, Weibo
 * results through onNewIntent into onResponse, and WeChat reports only its send result.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.util.Utils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ActivityFriend extends Activity implements View.OnClickListener, AppConstants, IWeiboHandler.Response, IUiListener {

	/**
	 * Channel codes passed from onClick to shareBy; any value that matches no case,
	 * SHARE_BY_OTHERS included, takes the system chooser branch.
	 */
	private static final int SHARE_BY_SMS = 1;
	private static final int SHARE_BY_WECHAT = 2;
	private static final int SHARE_BY_PENGYOU = 3;
	private static final int SHARE_BY_WEIBO = 4;
	private static final int SHARE_BY_QQ = 5;
	private static final int SHARE_BY_OTHERS = 6;

	private BravarioApplication mApp;
	private AppModel mModel;

	private Item_User mItem_User;
	private Item_GlobalConfig mItem_GlobalConfig;

	private TextView mTextFriendDesc;
	private TextView mTextInviteCode;

	/**
	 * The SDK clients stay null until the matching shareVia method first runs, and the result
	 * handlers check for null, so before that they do nothing.
	 */
	private IWXAPI wxApi = null;
	private IWeiboShareAPI mWeiboShareAPI = null;
	private Tencent mTencent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();

		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_GlobalConfig = (Item_GlobalConfig) mModel
				.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);

		setupViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the label followed by the invite code; with no user the text view keeps what the
	 * layout gave it.
	 */
	private void updateAccordingToUser() {
		if (mItem_User.getUser() != null) {
			String invite_code = mItem_User.getUser().invite_code;
			mTextInviteCode.setText(getString(R.string.friend_invite_code)
					+ invite_code);
		}
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friend);

		findViewById(R.id.title_back).setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.bar_friend_title);

		findViewById(R.id.bar_sms).setOnClickListener(this);
		findViewById(R.id.bar_wechat).setOnClickListener(this);
		findViewById(R.id.bar_pengyou).setOnClickListener(this);
		findViewById(R.id.bar_weibo).setOnClickListener(this);
		findViewById(R.id.bar_qq).setOnClickListener(this);
		findViewById(R.id.bar_others).setOnClickListener(this);

		mTextFriendDesc = (TextView) findViewById(R.id.text_friend_desc);
		mTextInviteCode = (TextView) findViewById(R.id.text_friend_invite_code);

		// The three numbers fill the format placeholders of friend_desc in order.
		String desc = String.format(getString(R.string.friend_desc),
				20, 50, 50);
		mTextFriendDesc.setText(desc);

		updateAccordingToUser();
	}

	/**
	 * Builds one message for the chosen channel. With an invite code of ABC the link gets
	 * refer=ABC; a missing user, a null code or an empty code all give the page link without a
	 * query string.
	 */
	private void shareBy(int which) {
		String invite_code = "";
		if (mItem_User.getUser() != null) {
			invite_code = mItem_User.getUser().invite_code;
		}
		String content = String.format(getString(R.string.share_content),
				invite_code);
		String url = "http://www.carshare.example/sharing.html?refer=%s";
		if (invite_code != null && invite_code.length() > 0) {
			url = String.format(url, invite_code);
		} else {
			url = "http://www.carshare.example/sharing.html";
		}

		// Global config may override the shared content, title and picture.
		Gson_GlobalConfig gson = mItem_GlobalConfig.mGson_GlobalConfig;
		if (gson.share_content != null && gson.share_content.length() > 0) {
			content = gson.share_content;
		}
		String title = "快乐出行";
		if (gson.share_title != null && gson.share_title.length() > 0) {
			title = gson.share_title;
		}
		// Stays null without a configured picture; shareViaQQ then leaves out imageUrl, and the
		// WeChat and Weibo paths never read it.
		String image_url = null;
		if (gson.share_pic != null && gson.share_pic.length() > 0) {
			image_url = gson.share_pic;
		}

		switch (which) {
		case SHARE_BY_SMS: {
			// SMS has no separate link field, so the link is appended to the body; the sms: view
			// intent opens the messaging app with the sms_body text prefilled.
			content = content + " " + url;
			Intent sendIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("sms:"));
			sendIntent.putExtra("sms_body", content);
			startActivity(sendIntent);
		}
			break;
		case SHARE_BY_WECHAT: {
			shareViaWechat(url, title, content, image_url, 0);
		}
			break;
		case SHARE_BY_PENGYOU: {
			shareViaWechat(url, title, content, image_url, 1);
		}
			break;
		case SHARE_BY_WEIBO: {
			shareViaWeibo(url, title, content, image_url);
		}
			break;
		case SHARE_BY_QQ: {
			shareViaQQ(url, title, content, image_url);
		}
			break;
		// The chooser gets the content text without the link, under the share_subject title.
		default: {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_subject)));
		}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back: {
			finish();
		}
			break;
		case R.id.bar_sms: {
			shareBy(SHARE_BY_SMS);
		}
			break;
		case R.id.bar_wechat: {
			shareBy(SHARE_BY_WECHAT);
		}
			break;
		case R.id.bar_pengyou: {
			shareBy(SHARE_BY_PENGYOU);
		}
			break;
		case R.id.bar_weibo: {
			shareBy(SHARE_BY_WEIBO);
		}
			break;
		case R.id.bar_qq: {
			shareBy(SHARE_BY_QQ);
		}
			break;
		case R.id.bar_others: {
			shareBy(SHARE_BY_OTHERS);
		}
			break;
		}
	}

	/**
	 * Hands results to the QQ SDK so it can call onComplete, onCancel or onError here; before the
	 * first QQ share mTencent is null and results are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mTencent != null)
			mTencent.onActivityResult(requestCode, resultCode, data);
	} 

	/**
	 * Callbacks for the QQ share started in shareViaQQ, which passes this activity as the
	 * listener.
	 */
	@Override
	public void onCancel() {
		Utils.Log.d("ActivityFriend QQ share onCancel");
		Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onComplete(Object arg0) {
		Utils.Log.d("ActivityFriend QQ share onComplete");
		Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(UiError arg0) {
		Utils.Log.d("ActivityFriend QQ share onError code:"
				+ arg0.errorCode + ", msg:" + arg0.errorMessage 
				+ ", detail:" + arg0.errorDetail);
		Toast.makeText(this, "分享出错，请确宝您已安装QQ客户端！", Toast.LENGTH_LONG).show();
	}

	/**
	 * Creates the Tencent client on the first call and reuses it afterwards. The bundle carries
	 * the link, title, summary and app name, plus imageUrl only when a config picture exists.
	 */
	private void shareViaQQ(String url, String title, String desc, String image_url) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		Bundle bundle = new Bundle();
		bundle.putString("targetUrl", url);
		if (image_url != null) {
			bundle.putString("imageUrl",
					image_url);
		}
		bundle.putString("title",
				title);
		bundle.putString("summary",
				desc);
		bundle.putString("appName", "快乐出行");
		bundle.putInt("req_type",
				1);
		mTencent.shareToQQ(this, bundle, this);
	}

	/**
	 * A flag of 0 sends to a WeChat chat session and any other value to the timeline;
	 * SHARE_BY_PENGYOU passes 1. The API is created and registered once, and the thumbnail is
	 * always the app icon.
	 */
	private void shareViaWechat(String url, String title, String desc, String image_url, int flag) {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this,
					"YOUR_WECHAT_APP_ID");
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_app);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Tags each request with the send time in milliseconds.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = 
			(flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		// A false return is the only failure this method shows to the user.
		boolean result =  wxApi.sendReq(req);
		Utils.Log.d("ActivityFriend shareViaWechat send result:" + result);
		if (result == false) {
			Toast.makeText(this, "请确宝您已安装微信客户端！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Weibo returns its share result as a new intent; handleWeiboResponse reads it and calls
	 * onResponse, but only after shareViaWeibo has created the API.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mWeiboShareAPI != null) {
			mWeiboShareAPI.handleWeiboResponse(intent, this);
		}
	}    

	@Override
	public void onResponse(BaseResponse baseResp) {
		Utils.Log.d("ActivityFriend onResponse weibo errCode:"
				+ baseResp.errCode + ", msg:" + baseResp.errMsg);
		// Code 0 shows a success toast and code 2 a failure toast; every other code is only
		// logged.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "发送成功", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates and registers the Weibo API once, and only logs the registration result. The post
	 * carries the title alone as its text; url, desc and image_url are not sent.
	 */
	private void shareViaWeibo(String url, String title, String desc, String image_url) {
		if (mWeiboShareAPI == null) {
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
			boolean result = mWeiboShareAPI.registerApp();
			Utils.Log.d("ActivityFriend shareViaWeibo regApp result:" + result);
		}
		 
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		TextObject textObject = new TextObject();
		textObject.text = title;
		weiboMessage.textObject = textObject;
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		
		boolean result = mWeiboShareAPI.sendRequest(this, request);
		Utils.Log.d("ActivityFriend shareViaWeibo sendRequest result:" + result);
		if (result == false) {
			Toast.makeText(this, "请确宝您已安装新浪微博客户端！", Toast.LENGTH_LONG).show();
		}
	}

}
