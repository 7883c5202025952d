/*
 * Holds a fee calculation result; OrderBean.setOrderCalcfee copies most of these fields into an
 * order.
 */
package com.bravario.car.model.bean;

public class OrderCalcfeeBean {

	public double total;
	public int save;
	public double violation_deposite;
	public double insurar_fee;
	public double insurance_pay; // 保险费用
	public String order_no;
	public String rent_fee;
	public String service_fee;
	public String insurer;
	public String reason;
	public String result;

}
