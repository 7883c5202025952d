/*
 * init must run before sendPayReq, which uses the sApi it sets. genPayReq copies a ReqPay into the
 * SDK's PayReq. sendPayReq registers the request's own appid before sending, since the API is
 * created with no app id.
 */
package com.bravario.car.wxapi;

import android.app.Activity;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Hands the payment request that the server prepared to WeChat.
 */
public class UtilWxPay {

	private static IWXAPI sApi;

	public static void init(Activity activity) {
		sApi = WXAPIFactory.createWXAPI(activity, null);
	}

	public static PayReq genPayReq(ReqPay reqPay) {
		PayReq req = new PayReq();
		req.appId = reqPay.appid;
		req.partnerId = reqPay.partnerid;
		req.prepayId = reqPay.prepayid;
		req.packageValue = reqPay.packageValue;
		req.nonceStr = reqPay.noncestr;
		req.timeStamp = reqPay.timestamp;
		req.sign = reqPay.sign;
		return req;
	}

	public static void sendPayReq(PayReq req) {
		sApi.registerApp(req.appId);
		sApi.sendReq(req);
	}
}
