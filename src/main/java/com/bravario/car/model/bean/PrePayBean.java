/*
 * Prepay result with available balance; isPass is true only when result is exactly "PASS".
 */
package com.bravario.car.model.bean;

public class PrePayBean {
	public String result;
	public String balance_available;
	
	public boolean isPass() {
		return "PASS".equals(result);
	}
}
