/*
 * Holds the server's authentication reply as a result code with its reason. isPass treats only the
 * exact, case-sensitive text "PASS" as success.
 */
package com.bravario.car.model.item.gson;

import com.bravario.car.AppConstants;

/*
 * Gson to mapped authentication result.
 */
public class Gson_AuthResult implements AppConstants {
	public String result;
	public String reason;
	
	@Override
	public String toString() {
		return "{ result:"+result+", reason:"+reason+" }";
	}
	
	public boolean isPass(){
		return result.equals("PASS");
	}
}
