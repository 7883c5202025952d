/*
 * Holds an order total, the amount saved and the applied coupon code.
 */
package com.bravario.car.model.bean;

public class DealCouponBean {

	public double total;
	public double save;
	public String couponCode;

}
