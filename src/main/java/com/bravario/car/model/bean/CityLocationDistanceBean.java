/*
 * Holder pairing a city and a location with a distance, filled through its constructor, with a
 * toString that prints all three fields.
 */
package com.bravario.car.model.bean;

public class CityLocationDistanceBean {

    public String city;
    public String location;
    public double distance;

    public CityLocationDistanceBean(String city, String location, double distance) {
        this.city = city;
        this.location = location;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "{ city:" + city + ", location:" + location + ", distance:" + distance + "}";
    }
}
