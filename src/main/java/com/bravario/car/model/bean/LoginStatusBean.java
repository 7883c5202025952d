/*
 * Holds a phone, a password and the wasLogin flag behind plain getters and setters; wasLogin is
 * false until setWasLogin(true) is called.
 */
package com.bravario.car.model.bean;

/**
 * The last login, kept in SharedPreferences so that a later start can log in again.
 */
public class LoginStatusBean {
	private String phone;
	private String password;
	private boolean wasLogin;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isWasLogin() {
		return wasLogin;
	}

	public void setWasLogin(boolean wasLogin) {
		this.wasLogin = wasLogin;
	}
}
