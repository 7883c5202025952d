/*
 * Wraps a server answer's result string and reason; isPass decides success by comparing against
 * one constant.
 */
package com.bravario.car.model.bean;

import com.bravario.car.AppConstants;

/**
 * The common answer of the server: result is "PASS" or "FAILED", reason says why it failed.
 */
public class ResultBean {
	private String result;
	private String reason;

	public boolean isPass() {
		// Calling equals on the constant makes a null or missing result count as not passed
		// instead of throwing.
		return AppConstants.AUTH_RESULT_PASS.equals(result);
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getReason() {
		return reason;
	}
}
