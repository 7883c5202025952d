/*
 * Wraps a list of cars and a remaining count; toString concatenates each car's own toString for
 * logging.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

public class Gson_MyCarList {
	public List<Gson_MyCar> mycar_list;
	
	public int mycar_remaining;
	@Override
	public String toString() {
		String mycars = "";
		if (mycar_list != null) {
			for (Gson_MyCar mycar : mycar_list) {
				mycars += mycar;
			}
		}
		
		return "{ mycar_list:" + mycars + " }";
	}
}
