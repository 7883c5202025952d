/*
 * Connection callback: onSuccess receives the raw response string, and onFailure carries no
 * details.
 */
package com.bravario.car.model.conn;

public interface ConnListener {

	public void onSuccess(String responseStr);
	public void onFailure();
}
