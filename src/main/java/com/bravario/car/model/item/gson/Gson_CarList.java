/*
 * Maps a page of search results as summary items in car_list plus car_remaining. Each item can
 * turn its numeric gear_box code into a label from the items_car_gearbox resource array.
 */
package com.bravario.car.model.item.gson;

import android.content.Context;

import com.bravario.car.R;

import java.util.List;

/*
 * Gson Class to mapped car list in response from server.
 */
public class Gson_CarList {
	public List<CarListItem> car_list;
	public int car_remaining;
	
	public static class CarListItem {
		public String car_no;
		public String cover;
		public String model;
		public int price_per_day;
		public String gear_box;
		public String location;
		public double longitude;
		public double latitude;
		public int rating;
		public String brand;
		public int comment_count;
		
		@Override
		public String toString() {
			return "{ car_no:"+car_no+", cover:"+cover+", model:"+model+
					", price_per_day:"+price_per_day+", gear_box:"+gear_box+
					", location:"+location+", longitude:"+longitude+", latitude:"+latitude+"}";
		}
		
		/**
		 * gear_box is a 1-based code into the array, so "2" picks entry 1. A null, unparsable or
		 * out-of-range code falls back to entry 0.
		 */
		public String getGearBoxString(Context context){
			String [] gear_boxes = context.getResources().getStringArray(R.array.items_car_gearbox);
			int index = 0; 
			if(gear_box != null) {
				// When parsing fails the assignment is skipped and index stays 0.
				try{
					index = Integer.parseInt(gear_box) - 1;
				}catch(Exception e){
					
				}
				if(index < 0 || index >= gear_boxes.length)
					index = 0;
			}
			return gear_boxes[index];
		}
	}

	@Override
	public String toString() {
		String items = "";
		for(CarListItem item: car_list) {
			items += item;
		}
		return "{ car_list:"+items+", car_remaining:"+car_remaining+" }";
	}
}
