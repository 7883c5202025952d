/*
 * Holds a verification code's validity period, which toString prints.
 */
package com.bravario.car.model.bean;

public class VeriCodeBean {
	public int valid_period;

	@Override
	public String toString() {
		return "{ valid_period:" + valid_period + " }";
	}
}
