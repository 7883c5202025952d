/*
 * Holds the order number returned after a time-share rental order is created.
 */
package com.bravario.car.model.bean;

public class TimeSplitOrderBean {
	public String order_no;
}
