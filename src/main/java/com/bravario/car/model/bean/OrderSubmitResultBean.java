/*
 * Order submission result; isPass is true only when result is exactly "PASS", so null fails.
 */
package com.bravario.car.model.bean;

public class OrderSubmitResultBean {
	public String result;
	public String reason;
	public String order_no;
	
	public boolean isPass() {
		return "PASS".equals(result);
	}
}
