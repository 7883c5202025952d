/*
 * Holds search conditions: pick-up and return times, price range, gear box, car level, brand,
 * volume, carriable, optional equipment, and filter and order levels. setGetTime and setBackTime
 * fill the time fields from a Calendar. The getString* and getFilter* methods turn the fields into
 * display text from Android resources, and the *Value methods turn them into string codes for a
 * request. Index and level fields select entries of resource arrays, while car_level_value and
 * optional_value are bit masks whose bit i matches entry i of their arrays.
 */
package com.bravario.car.model.item.gson;

import android.content.Context;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

import java.util.Calendar;

/*
 * Gson Class to carry on car list condition during search.
 */
public class Gson_CarListCondition {
	/**
	 * A null get_time means no pick-up time is set, and it is then shown as the no-limit text.
	 */
	public String get_time;
	public int get_year;
	/**
	 * Holds Calendar.MONTH, which is zero-based; both the text form and the display string add 1.
	 */
	public int get_month;
	public int get_day;
	public int get_hour;
	public int get_minute;
	
	public String back_time;
	public int back_year;
	public int back_month;
	public int back_day;
	public int back_hour;
	public int back_minute;
	
	/**
	 * Zero at either end leaves that end open, as getStringPrice shows.
	 */
	public int price_from 		= 0;
	public int price_to 		= 0;
	public String price;
	
	public String location;
	public String city;
	
	public int gear_box_index 	= 0;
	public String gear_box;
	public int rent_period_index = 0;
	
	/**
	 * Bit mask over the items_carlevel array.
	 */
	public int car_level_value	= 0;
	public String car_level;
	
	public String brand;
	
	public int volume_index 	= 0;
	public String volume;

	public int carriable_index 	= 0;
	public String carriable;
	
	/**
	 * Bit mask over the items_car_config array.
	 */
	public int optional_value;
	public String optional;
	
	public int	location_by_level;
	public int  order_by_level;
	public int  price_by_range_level;
	public boolean price_by_define;
	public int rating_by_level;
	
	public Gson_CarListCondition(){}
	
	/**
	 * Copies only the selector indexes, the bit masks and the price range; times, text fields,
	 * brand, location and the filter levels keep their defaults. A null argument gives an
	 * all-default condition.
	 */
	public Gson_CarListCondition(Gson_CarListCondition condition){
		if(condition != null){
			gear_box_index 	= condition.gear_box_index;
			volume_index 	= condition.volume_index;
			carriable_index = condition.carriable_index;
			optional_value 	= condition.optional_value;
			car_level_value = condition.car_level_value;
			price_from = condition.price_from;
			price_to = condition.price_to;
		}
	}
	
	public void setGetTime(Calendar cal){
		get_year 	= cal.get(Calendar.YEAR);
		get_month 	= cal.get(Calendar.MONTH);
		get_day 	= cal.get(Calendar.DAY_OF_MONTH);
		get_hour 	= cal.get(Calendar.HOUR_OF_DAY);
		get_minute 	= cal.get(Calendar.MINUTE);
        // Example: month 2, day 5 at 9:07 in the calendar gives get_month 2 and text ending "-3-5
        // 9:7", with no zero padding.
        get_time =  String.format("%d-%d-%d %d:%d",get_year, get_month+1,get_day,get_hour,get_minute);
        Utils.Log.d("Gson_CarListCondition setGettime time:"+get_time);
	}
    public void setBackTime(Calendar cal){
		back_year 	= cal.get(Calendar.YEAR);
		back_month 	= cal.get(Calendar.MONTH);
		back_day 	= cal.get(Calendar.DAY_OF_MONTH);
		back_hour 	= cal.get(Calendar.HOUR_OF_DAY);
		back_minute = cal.get(Calendar.MINUTE);
        back_time =  String.format("%d-%d-%d %d:%d",back_year, back_month+1,back_day,back_hour,back_minute);
        Utils.Log.d("Gson_CarListCondition setBackTime time:"+back_time);
    }
    /**
     * Resets only the year and the text. The other get_* parts keep their values until setGetTime
     * or clearAll overwrites them.
     */
    public void clearGetTime(){
    	get_year 	= 0;
    	get_time 	= null;
    }
    public void clearBackTime(){
    	back_year 	= 0;
    	back_time 	= null;
    }
    /**
     * Leaves city, price_by_range_level and price_by_define unchanged.
     */
    public void clearAll(){
    	get_time = null;
    	get_year 	= 0;
    	get_month 	= 0;
    	get_day 	= 0;
    	get_hour 	= 0;
    	get_minute 	= 0;
    	
    	back_time 	= null;
		back_year 	= 0;
		back_month 	= 0;
		back_day 	= 0;
		back_hour 	= 0;
		back_minute = 0;
		
		price 		= null;
		price_from 	= 0;
		price_to 	= 0;
		
		location 	= null;
		
		gear_box 		= null;
		gear_box_index 	= 0;
		
		car_level 		= null;
		car_level_value = 0;
		
		brand = null;
		
		volume			= null;
		volume_index 	= 0;
		
		carriable 		= null;
		carriable_index = 0;
		
		optional 		= null;
		optional_value 	= 0;
		
		location_by_level = 0;
		order_by_level 	= 0;
		rating_by_level	= 0;
    	rent_period_index = 0;
    }
    
	public String getStringGetTime(Context context) {	
		return get_time == null ?
				context.getString(R.string.search_nolimit) : 
				String.format(context.getString(R.string.picker_date_summary),get_year, get_month+1,get_day,get_hour,get_minute);
	}
	public String getStringBackTime(Context context) {	
		return back_time == null ? 
				context.getString(R.string.search_nolimit) : 
				String.format(context.getString(R.string.picker_date_summary),back_year, back_month+1,back_day,back_hour,back_minute);
	}
	/**
	 * Example: price_from 0 with price_to 300 uses the "below" format filled with 300, and two
	 * positive ends use the "between" format.
	 */
	public String getStringPrice(Context context){
		String summary;
		if(price_from == 0 && price_to == 0) {
			summary = context.getString(R.string.search_nolimit);
		}else if(price_from == 0 && price_to > 0) {
			summary = String.format(context.getString(R.string.search_price_summary_below), price_to);
		}else if(price_from > 0 && price_to == 0) {
			summary = String.format(context.getString(R.string.search_price_summary_above), price_from);
		}else {
			summary = String.format(context.getString(R.string.search_price_summary_between), price_from, price_to);
		}
		return summary;
	}
	
	/**
	 * Always returns the no-limit text, whatever location holds.
	 */
	public String getStringLocation(Context context){
		return context.getString(R.string.search_nolimit);
	}
	
	public String getStringGearBox(Context context) {
		String [] gearbox_items = context.getResources().getStringArray(R.array.items_car_gearbox_condition);
		return gearbox_items[gear_box_index];
	}
	
	/**
	 * Shows the first selected level and appends " 等" once when two or more levels are selected.
	 * Bits beyond the array length are ignored, so mask 5 (bits 0 and 2) gives entry 0 followed by
	 * " 等".
	 */
	public String getStringCarLevel(Context context) {
		String summary = "";
		String [] car_levels = context.getResources().getStringArray(R.array.items_carlevel);
		int summary_count = 0;
		for(int i = 0; i < car_levels.length; i ++){
			if( (car_level_value & (1<<i) ) > 0){
				summary_count ++;
				if(summary_count == 1)
					summary = car_levels[i];
				else if(summary_count == 2)
					summary += " 等";
			}
		}
		if(summary_count == 0)
			summary = context.getString(R.string.search_nolimit);
		return summary;
	}
	
	public String getStringBrand(Context context){
		return brand == null ? context.getString(R.string.search_nolimit) : brand;
	}
	
	public String getStringVolume(Context context){
		String [] volume_items = context.getResources().getStringArray(R.array.items_car_volume_condition);
		return volume_items[volume_index];
	}
	
	public String getStringCarriable(Context context){
		String [] carriable_items = context.getResources().getStringArray(R.array.items_car_carriable_condition);
		return carriable_items[carriable_index];
	}
	
	/**
	 * Lists every selected entry, each followed by ";"; an empty mask gives the no-limit text.
	 */
	public  String getStringOptional(Context context){
		String summary = "";
		String [] optional_items = context.getResources().getStringArray(R.array.items_car_config);
		int summary_count = 0;
		for(int i = 0; i < optional_items.length; i ++){
			if( (optional_value & (1<<i) ) > 0){
				summary_count ++;
				summary += optional_items[i] + ";";		
			}
		}
		if(summary_count == 0)
			summary = context.getString(R.string.search_nolimit);
		return summary;
	}

	/**
	 * price_by_define takes precedence over price_by_range_level.
	 */
	public String getFilterPriceString(Context context){
		String string;
		if(price_by_define)
			string = context.getString(R.string.filter_price_define);		
		else {
			String [] items = context.getResources().getStringArray(R.array.items_filter_price);
			string = items[price_by_range_level];
		}
		return string;
	}
	
	public String getFilterLocationString(Context context){
		String [] items = context.getResources().getStringArray(R.array.items_filter_location);
		return items[location_by_level];
	}

	public String getFilterOrderString(Context context){
		String [] items = context.getResources().getStringArray(R.array.items_filter_order);
		return items[order_by_level];
	}
	
	/**
	 * Only levels 1, 3, 4 and 5 map to a field name; any other level, including 0 and 2, gives an
	 * empty string.
	 */
	public  String getOrderValue(){
		String value = "";
		switch(order_by_level){
		case 5:  value = "publish_time"; break;
		case 3:  value = "price_per_day"; break;
		case 1:  value = "comment_rate"; break;
		case 4:  value = "accept_rate"; break;
		}
		return value;
	}

	/**
	 * Maps levels 1 to 4 onto the codes shown; any other level gives an empty string.
	 */
	public String getDistanceValue() {
		String value = "";
		if(location_by_level == 1)
			value = "1";
		else if(location_by_level == 2)
			value = "2";
		else if(location_by_level == 3)
			value = "4";
		else if(location_by_level == 4)
			value = "5";
		return value;
	}
	
	/**
	 * Index 0 and any index above 2 give an empty string.
	 */
	public String getGearBoxValue() {
		String value = "";
		if(gear_box_index == 1)
			value = "1";
		else if(gear_box_index == 2)
			value = "2";
		return value;
	}

	/**
	 * Only indexes 1 and 2 are mapped; any other index gives an empty string.
	 */
	public String getRentPeriodValue() {
		String value = "";
		if(rent_period_index == 1)
			value = "12";
		else if(rent_period_index == 2)
			value = "13";
		return value;
	}
	/**
	 * Sends the whole bit mask as a decimal string, so mask 5 becomes "5".
	 */
	public String getCarLevelValue() {
		String value =  String.valueOf(car_level_value);
		Utils.Log.d("Gson_CarListCondition getCarLevelValue value:"+value);
		return value;
	}
	
	/**
	 * Indexes 1 to 5 map to the codes shown; any other index gives an empty string.
	 */
	public String getCarriableValue() {
		String value = "";
		if(carriable_index == 1)
			value = "2";
		else if(carriable_index == 2)
			value = "4";
		else if(carriable_index == 3)
			value = "5";
		else if(carriable_index == 4)
			value = "7";
		else if(carriable_index == 5)
			value = "9";
		Utils.Log.d("Gson_CarListCondition getCarriableValue:"+value);
		return value;
	}
	public String getConfigValue() {
		String value =  String.valueOf(optional_value);
		Utils.Log.d("Gson_CarListCondition getConfigValue:"+value);
		return value;
	}
	/**
	 * Unlike the mapped values, index 0 is sent as "0" rather than as an empty string.
	 */
	public String getVolumeValue() {
		String value =  String.valueOf(volume_index);
		Utils.Log.d("Gson_CarListCondition getVolumeValue:"+value);
		return value;
	}
}
