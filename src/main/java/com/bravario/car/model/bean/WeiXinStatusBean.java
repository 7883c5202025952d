/*
 * WeChat payment query result; getTradeStateDesc reports success only when trade_state equals
 * "SUCCESS", so null or any other value reports failure.
 */
package com.bravario.car.model.bean;

public class WeiXinStatusBean {
    public String trade_state;
    public String total_fee;
    public String transaction_id;

    public String getTradeStateDesc() {
        return (trade_state == null || trade_state.isEmpty() || !trade_state.equals("SUCCESS")) ? "订单支付失败" : "订单支付成功";
    }
}
