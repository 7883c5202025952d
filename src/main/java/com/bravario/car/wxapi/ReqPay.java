/*
 * UtilWxPay.genPayReq copies each field, unchanged, into the matching field of the SDK's PayReq.
 */
package com.bravario.car.wxapi;

/**
 * The WeChat payment request that the server prepares for an order (Order/pay, category WEIXIN).
 */
public class ReqPay {
	public String appid;
	public String partnerid;
	public String prepayid;
	public String packageValue;
	public String noncestr;
	public String timestamp;
	public String sign;
}
