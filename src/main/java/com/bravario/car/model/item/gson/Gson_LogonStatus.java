/*
 * Records the phone, password and logged-on flag. logon is kept as the string "on" or "off" so it
 * serializes as plain text. setLogon and clear write those constants, and wasLoggedOn reads them
 * back.
 */
package com.bravario.car.model.item.gson;

public class Gson_LogonStatus {
	public final static String LOGGED_ON = "on";
	public final static String LOGGED_OFF = "off";
	
	public final static String LOCAL_PHONE = "";
	public final static String LOCAL_PASSWORD = "";
	
	public String phone;
	public String password;
	public String logon;
	
	public Gson_LogonStatus(){
		
	}
	
	public Gson_LogonStatus(String p, String pw, String logged){
		phone = p;
		password = pw;
		logon = logged;
	}
	
	public boolean wasLoggedOn(){
		// Null or any value other than "on" counts as logged off.
		return (logon != null && logon.equals(LOGGED_ON));
	}
	
	@Override
	public String toString() {
		return "{ phone:" + phone + 
				", password:" + password + 
				", logon:" + logon + "}";
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLogon(boolean logged) {
		this.logon = (logged)?LOGGED_ON:LOGGED_OFF;
	}
	
	/**
	 * Resets the credentials to empty strings rather than null and sets logon to "off".
	 */
	public void clear(){
		phone = "";
		password = "";
		logon = LOGGED_OFF;
	}
}
