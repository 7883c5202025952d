/*
 * controller reads the current order from OrderAction, shows its total and asks OtherAction for
 * the coupon count; both actions report back through onSuccess and onFailure, where the operation
 * tag picks the branch. Choosing a coupon opens ActivityOrderCoupon with request code 1, and a
 * result of 12 carrying couponCode is sent to dealCoupon, whose reply replaces total and
 * couponCode. updatePayMoney derives payMoney from total and the balance toggle and locks or
 * unlocks the channel rows to match, so it must run after any change to either. Submit sends
 * payTimeSplitOrder with a per-channel tag. The WEIXIN reply starts the WeChat SDK, whose outcome
 * returns through onPayResult, and the UPMP reply starts the UnionPay plugin, whose outcome
 * returns through onActivityResult.
 */
package com.bravario.car.ui.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.Utils;
import com.bravario.car.wxapi.PayResultBroadcastReceiver;
import com.bravario.car.wxapi.UtilWxPay;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

/**
 * Pays a time-split order. The order total, an optional coupon and optional account balance give
 * the amount due. A zero amount is paid as "BRAVARIO" without a channel; otherwise WEIXIN, UPMP or
 * ZHIFUBAO must be chosen.
 */
public class ActivityOrderPay extends BaseActivity implements ActionListener, PayResultBroadcastReceiver.OnPayResultListener, View.OnClickListener {

	private RelativeLayout lytBack;
	private TextView txtTitle;
	private OrderAction mOrderAction;

	private TextView txt_order_name,txt_order_money,txt_discount,txt_discount_num;
	private ProgressBar progress_bar_coupon;
	private ViewGroup ll_discount,ll_account_balance;
	private TextView tvaccountbalance,tvpaymoney;
	private RelativeLayout rlweixin,rlupmp,rlzhifubao;
	private TextView tv_balance_icon,tv_weixin_icon,tv_upmp_icon,tv_zhifubao_icon;
	private TextView tvsubmit;

	private OrderBean mOrderBean;
	private OtherAction mOtherAction;
	private UserAction mUserAction;

	private PayResultBroadcastReceiver payResultBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_time_split_order_pay);
		initView();
		controller();
	}

	/**
	 * category is the chosen channel (null or empty when none); total is the order amount, later
	 * replaced by the coupon-adjusted amount; payMoney is what remains to be paid;
	 * balance_available is balance text from the launching Intent; couponCode is set only by a
	 * successful dealCoupon.
	 */
	private String category;
	private double payMoney,total;
	private String balance_available,couponCode;

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.pay_order);

		txt_order_name = (TextView) findViewById(R.id.tv_order_name);
		txt_order_money= (TextView) findViewById(R.id.tv_order_money);

		ll_discount = (ViewGroup) findViewById(R.id.ll_discount);
		txt_discount= (TextView) findViewById(R.id.tv_discount);
		txt_discount_num= (TextView) findViewById(R.id.tv_discount_num);
		progress_bar_coupon= (ProgressBar) findViewById(R.id.progress_bar_coupon);

		ll_account_balance= (ViewGroup) findViewById(R.id.ll_account_balance);
		tvaccountbalance= (TextView) findViewById(R.id.tv_account_balance);
		tv_balance_icon= (TextView) findViewById(R.id.tv_balance_icon);
		tvpaymoney= (TextView) findViewById(R.id.tv_pay_money);
		rlweixin= (RelativeLayout) findViewById(R.id.rl_weixin);
		tv_weixin_icon= (TextView) findViewById(R.id.tv_weixin_icon);
		rlupmp= (RelativeLayout) findViewById(R.id.rl_upmp);
		tv_upmp_icon= (TextView) findViewById(R.id.tv_upmp_icon);
		rlzhifubao= (RelativeLayout) findViewById(R.id.rl_zhifubao);
		tv_zhifubao_icon= (TextView) findViewById(R.id.tv_zhifubao_icon);
		tvsubmit= (TextView) findViewById(R.id.tv_submit);


		ll_discount.setOnClickListener(this);
		ll_account_balance.setOnClickListener(this);
		rlweixin.setOnClickListener(this);
		rlupmp.setOnClickListener(this);
		rlzhifubao.setOnClickListener(this);
		tvsubmit.setOnClickListener(this);

		// The receiver passes WeChat payment outcomes to onPayResult and is unregistered in
		// onDestroy.
		initReceiver();
	}

	private void controller() {
		// The balance arrives as text and is parsed only in updatePayMoney, through
		// Utils.formatData.
		balance_available = getIntent().getStringExtra("balance_available");

		mOrderAction = (OrderAction) mAppModel.getAction(AppModel.ActionType.OrderAction);
		mOrderAction.attach(this);
		mOrderBean = mOrderAction.getOrder();
		total = mOrderBean.total;

		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
		mOtherAction.attach(this);

		txt_order_name.setText(mOrderBean.brand + mOrderBean.model);
		txt_order_money.setText(total + "元");

		progress_bar_coupon.setVisibility(View.VISIBLE);
		txt_discount_num.setVisibility(View.GONE);
		mOtherAction.listCoupons(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
				"UNUSED", "OtherAction_listCoupons");

		tvaccountbalance.setText(balance_available + "元");
		// The balance row is clickable only when balance text was passed. In both cases the toggle
		// starts off, so the first payMoney equals total.
		if (balance_available == null || balance_available.isEmpty()) {
			ll_account_balance.setClickable(false);
			tv_balance_icon.setSelected(false);
		} else {
			ll_account_balance.setClickable(true);
			tv_balance_icon.setSelected(false);
		}

		// Runs once with the balance toggle off, so payMoney and the channel rows match the raw
		// order total before any user input.
		updatePayMoney();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOrderAction.detach(this);
		mOtherAction.detach(this);
		// Releases the receiver built in initReceiver; the two detach calls pair the attach calls
		// made in controller.
		unregisterReceiver(payResultBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_discount:
				Intent intentDiscount = new Intent();
				intentDiscount.setClass(ActivityOrderPay.this, ActivityOrderCoupon.class);
				startActivityForResult(intentDiscount, 1);
				break;
			case R.id.ll_account_balance:
				// Flips the icon's selected state, which updatePayMoney reads as the use-balance
				// flag.
				tv_balance_icon.setSelected(tv_balance_icon.isSelected() ? false : true);
				updatePayMoney();
				break;
			case R.id.rl_weixin:
				category = "WEIXIN";
				payStyleIcon(category);
				break;
			case R.id.rl_upmp:
				category = "UPMP";
				payStyleIcon(category);
				break;
			case R.id.rl_zhifubao:
				category = "ZHIFUBAO";
				payStyleIcon(category);
				break;
			case R.id.tv_submit:
				// A payMoney of zero skips the channel check and pays under "BRAVARIO", which is
				// possible when the total is zero or when coupon and balance cover it.
				if (payMoney == 0) {
					showProgress();
					mOrderAction.payTimeSplitOrder(mOrderBean.order_no,
							"BRAVARIO", String.valueOf(payMoney),
							String.valueOf(total), couponCode,
							mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
							"OrderAction_payTimeSplitOrder_bravario");
				} else {
					// A positive amount with no channel chosen stops here with a prompt and sends
					// nothing.
					if (TextUtils.isEmpty(category)) {
						Toast.makeText(this, R.string.please_choose_pay_way,
								Toast.LENGTH_SHORT).show();
					} else {
						if ("WEIXIN".equals(category)) {
							// The WEIXIN request is sent only when Utils.isWeixinSupport passes;
							// otherwise the user is asked to pick another channel.
							if (Utils.isWeixinSupport(this)) {
								showProgress();
								// The fourth argument is the whole balance text when the toggle is
								// on and "0" otherwise; UPMP and ZHIFUBAO below use the same
								// pattern.
								mOrderAction.payTimeSplitOrder(mOrderBean.order_no,
										"WEIXIN", String.valueOf(payMoney),
										tv_balance_icon.isSelected() ? balance_available
												: "0", couponCode,
										mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
										"OrderAction_payTimeSplitOrder_weinxin");
							} else {
								Toast.makeText(
										this,
										R.string.have_not_weixin_and_choose_other_pay_way,
										Toast.LENGTH_SHORT).show();
							}
						} else if ("UPMP".equals(category)) {
							showProgress();
							mOrderAction.payTimeSplitOrder(mOrderBean.order_no,
									"UPMP", String.valueOf(payMoney),
									tv_balance_icon.isSelected() ? balance_available
											: "0", couponCode,
									mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
									"OrderAction_payTimeSplitOrder_upmp");
						} else if ("ZHIFUBAO".equals(category)) {
							showProgress();
							mOrderAction.payTimeSplitOrder(mOrderBean.order_no,
									"ZHIFUBAO", String.valueOf(payMoney),
									tv_balance_icon.isSelected() ? balance_available
											: "0", couponCode,
									mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
									"OrderAction_payTimeSplitOrder_zhifubao");
						}
					}
				}
				break;
			case R.id.lyt_back:
				finish();
				break;
		}
	}

	private void initReceiver() {
		payResultBroadcastReceiver = new PayResultBroadcastReceiver(this, this);
	}

	private void payStyleIcon(String category) {
		// One icon is selected, or none for an empty category, so the icons mirror the category
		// field.
		tv_weixin_icon.setSelected("WEIXIN".equals(category));
		tv_upmp_icon.setSelected("UPMP".equals(category));
		tv_zhifubao_icon.setSelected("ZHIFUBAO".equals(category));
	}

	private void updatePayMoney() {
		// 订单金额为0时
		if (total == 0) {
			payMoney = 0;
			ll_account_balance.setClickable(false);
			rlweixin.setClickable(false);
			rlupmp.setClickable(false);
			rlzhifubao.setClickable(false);
			tv_balance_icon.setSelected(false);
			tv_weixin_icon.setSelected(false);
			tv_upmp_icon.setSelected(false);
			tv_zhifubao_icon.setSelected(false);
			category = "";
		} else {
			if (tv_balance_icon.isSelected()) {
				// With total 50 and balance "30" this gives 20, and the channel rows keep whatever
				// clickability they had. With total 20 and balance "30" it gives -10, which is
				// clamped to 0 below and locks the channel rows.
				payMoney = total - Utils.formatData(balance_available);
				payMoney = Utils.formatTwoDecimal(payMoney);
				// 金额满足时
				if (payMoney <= 0) {
					payMoney = 0;
					ll_account_balance.setClickable(true);
					rlweixin.setClickable(false);
					rlupmp.setClickable(false);
					rlzhifubao.setClickable(false);
					tv_weixin_icon.setSelected(false);
					tv_upmp_icon.setSelected(false);
					tv_zhifubao_icon.setSelected(false);
					category = "";
				}
			}else{
				// With the balance off, the full total is due and every channel row is unlocked
				// again, undoing the locks set by a zero result.
				payMoney = total;
				ll_account_balance.setClickable(true);
				rlweixin.setClickable(true);
				rlupmp.setClickable(true);
				rlzhifubao.setClickable(true);
			}
		}
		tvpaymoney.setText(payMoney + "元");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.Log.d("ActivityOrderDetailForOwner onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
		// UPMP 支付结果
		if(requestCode == 10 ){
			// A null Intent ends handling here. The pay_result extra then selects the outcome:
			// "success" shows a dialog that sets result 21 and closes, "fail" only shows a toast,
			// and "cancel" shows a toast and reports the cancellation through
			// orderDepositePayCancel.
			if (data == null) {
				return;
			}
			String res = data.getExtras().getString("pay_result");
			if (res.equalsIgnoreCase("success")) {
				new AlertDialog.Builder(this)
						.setTitle("支付结果")
						.setMessage(getResources().getString(R.string.pay_success))
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(21, new Intent());
								finish();
							}
						}).show();
			} else if (res.equalsIgnoreCase("fail")) {
				Toast.makeText(this, R.string.pay_fail, Toast.LENGTH_SHORT).show();
			} else if (res.equalsIgnoreCase("cancel")) {
				Toast.makeText(this, R.string.pay_cancel, Toast.LENGTH_SHORT).show();
				mOrderAction.orderDepositePayCancel(mOrderBean.order_no, mOrderBean.car_no, mUserAction.getUser().getToken(),
						"OrderAction_orderDepositePayCancel");
			}
		}

		// 选择优惠券返回
		if (1 == requestCode) {
			// Only result code 12 is handled; any other result from the coupon screen leaves total
			// and couponCode unchanged.
			switch (resultCode) {
				case 12:
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							// The coupon is not applied on the device: dealCoupon sends it to the
							// server, and its reply in onSuccess sets total and couponCode.
							String code = bundle.getString("couponCode");
							showProgress();
							mOrderAction.dealCoupon(mOrderBean.order_no, code, mUserAction.getUser().getToken(),
									"OrderAction_dealCoupon");
						}
					}
					break;
			}
		}
	}

	@Override
	public void onPayResult(int resultCode, String resultString) {
		// 支付失败
		if (resultCode == -2 || resultCode == -1) {
			// Both codes report the cancellation to the server first, then show a dialog that the
			// back key can't dismiss; pressing its button closes the screen.
			mOrderAction.orderDepositePayCancel(mOrderBean.order_no, mOrderBean.car_no, mUserAction.getUser().getToken(),
					"OrderAction_orderDepositePayCancel");
			new AlertDialog.Builder(this)
					.setTitle("支付结果")
					.setMessage(getString(R.string.pay_result_callback_msg, "支付失败" + ";code=" + String.valueOf(resultCode)))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).show();
		}
		// 支付成功
		if (resultCode == 0) {
			// A zero code does not mark the order as paid on the device; it asks the server for
			// the WeChat status and shows that status in onSuccess.
			showProgress();
			mOrderAction.getWeiXinPayStatus(mOrderBean.order_no, mUserAction.getUser().getToken(),
					"OrderAction_getWeiXinPayStatus");
		}
	}

	@Override
	public void onSuccess(String operation) {
		if ("OtherAction_listCoupons".equals(operation)) {
			progress_bar_coupon.setVisibility(View.GONE);
			txt_discount_num.setVisibility(View.VISIBLE);
			// This local total holds the coupon count and does not change the total field used for
			// payment.
			int total = mOtherAction.getCouponTotal();
			txt_discount_num.setText("可用" + total + "张优惠券");
		} else if ("OrderAction_payTimeSplitOrder_weinxin".equals(operation)) {
			dismissProgress();
			UtilWxPay.init(this);
			// The WeChat request is built from the parameters that payTimeSplitOrder returned; its
			// outcome later arrives through the receiver at onPayResult.
			PayReq req = UtilWxPay.genPayReq(mOrderAction.getReqPay());
			UtilWxPay.sendPayReq(req);
		} else if ("OrderAction_payTimeSplitOrder_upmp".equals(operation)) {
			dismissProgress();
			// 构造UPMP支付入参
			if (mOrderAction.getUPMPTN() != null) {
				Class<?> clazz = PayActivity.class;
				String mode = "00";
				String spId = "YOUR_UPMP_SP_ID";
				String sysProvider = "Example Provider Co.";
				UPPayAssistEx.startPayByJAR(ActivityOrderPay.this, clazz, spId, sysProvider, mOrderAction.getUPMPTN(), mode);
			}
		} else if ("OrderAction_payTimeSplitOrder_bravario".equals(operation)) {
			dismissProgress();
			new AlertDialog.Builder(this)
					.setTitle("支付结果")
					.setMessage(getResources().getString(R.string.pay_success))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(21, new Intent());
							finish();
						}
					}).show();
		} else if ("OrderAction_payTimeSplitOrder_zhifubao".equals(operation)) {
			// A ZHIFUBAO success only dismisses the progress here; no further payment step starts.
			dismissProgress();
		} else if ("OrderAction_getWeiXinPayStatus".equals(operation)) {
			dismissProgress();
			new AlertDialog.Builder(this)
					.setTitle("支付结果")
					.setMessage(getString(R.string.pay_result_callback_msg, mOrderAction.getWeiXinStatus().getTradeStateDesc()))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(21, new Intent());
							finish();
						}
					}).show();
		} else if ("OrderAction_dealCoupon".equals(operation)) {
			dismissProgress();
			// The server's total replaces the order total; for example, if it returns 80 for an
			// order of 100, updatePayMoney recomputes payMoney and the channel locks from 80,
			// while the shown order amount stays 100.
			total = mOrderAction.getDealCoupon().total;
			couponCode = mOrderAction.getDealCoupon().couponCode;
			txt_discount.setText(String.valueOf(mOrderAction.getDealCoupon().save));
			updatePayMoney();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		// Each failed operation dismisses its progress and shows the reason. A failed coupon count
		// hides the spinner but leaves the count text hidden.
		if ("OtherAction_listCoupons".equals(operation)) {
			progress_bar_coupon.setVisibility(View.GONE);
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("OrderAction_payTimeSplitOrder_weinxin".equals(operation)) {
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("OrderAction_payTimeSplitOrder_upmp".equals(operation)) {
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("OrderAction_payTimeSplitOrder_bravario".equals(operation)) {
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if("OrderAction_payTimeSplitOrder_zhifubao".equals(operation)){
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if("OrderAction_getWeiXinPayStatus".equals(operation)){
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}else if("OrderAction_dealCoupon".equals(operation)){
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}


}
