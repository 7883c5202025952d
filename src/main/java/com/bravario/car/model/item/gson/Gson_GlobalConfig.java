/*
 * Holds the global configuration response: server and contact fields, insurance settings, sharing
 * text, and a nested list of cities, each with named locations and coordinates. toString joins the
 * cities and their locations into one string for logging.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

public class Gson_GlobalConfig {
	public int server_version;
	public String custom_service;
	public String insurer_switch_ind;
	public int base_insurer_amount;
	public List<City> city_list;
	public String share_title;
	public String share_content;
	public String share_pic;	
	
	@Override
	public String toString() {
		String citys = "";
		if(city_list != null){
			for(City c: city_list){
				citys += c;
			}
		}
		
		return "{ server_version:" + server_version +
				", custom_service:" + custom_service +
				", insurer_switch_ind:" + insurer_switch_ind +
				", base_insurer_amount:" + base_insurer_amount + 
				", city_list:" + "[" + citys + "]" +
				"}";
	}
	
	public boolean isBasicInsuranceByDays(){
		// Only the exact string "0" means by days; null or any other value gives false.
		return (insurer_switch_ind != null && 
				insurer_switch_ind.equals("0"));
	}
	
	public static class City{
		public String city;
		public List<Location> location_list;
		
		@Override
		public String toString() {
			String locations = "";
			// location_list is iterated directly here, so this toString needs it to be non-null.
			for(Location l: location_list){
				locations += l;
			}
			
			return "{ city:" + city + 
					", location_list:[" + locations + "]" +
					"}";
		}
	}
	
	public static class Location{
		public String location;
		public double longitude;
		public double latitude;
		public String assistant;
		
		@Override
		public String toString() {
			return "{ location:" + location +
					", longitude:" + longitude +
					", latitude:" + latitude +
					", assistant:" + assistant + 
					"}";
		}
	}
}
