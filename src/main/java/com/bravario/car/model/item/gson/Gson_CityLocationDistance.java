/*
 * Holds a city, a location and a distance, set together by the constructor and printed by
 * toString.
 */
package com.bravario.car.model.item.gson;

public class Gson_CityLocationDistance {
	public String city;
	public String location;
	public double distance;
	public Gson_CityLocationDistance(String city, String location, double distance) {
		this.city = city;
		this.location = location;
		this.distance = distance;
	}
	
	@Override
	public String toString() {
		return "{ city:" + city + ", location:" + location + ", distance:" + distance + "}";
	}
}
