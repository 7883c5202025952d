/*
 * Holds an uploaded image URL; toString prints it, showing "null" when it is unset.
 */
package com.bravario.car.model.bean;

public class UploadResultBean {
	public String img_url;

	@Override
	public String toString() {
		return "{ img_url:" + img_url + " }";
	}
}
