/*
 * Holds one extra condition entry as title and content text.
 */
package com.bravario.car.model.bean;

public class MoreConditionsBean {

	public String title;
	public String content;

}
