/*
 * Car count and price for time-share rental, held as public fields.
 */
package com.bravario.car.model.bean;

public class TimeSplitCarBean {
	public int car_nums;
	public double price;
}
