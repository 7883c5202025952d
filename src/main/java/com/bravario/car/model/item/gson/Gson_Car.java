/*
 * Extends the owner's car record with rating figures, a favourite flag and a comment list, and
 * adds display helpers and availability checks. isDateRentable and getPeriodRentableConflict both
 * read the inherited available and rented time lists. They convert each entry's time_from and
 * time_to with Utils.Time.calendarFrom and test overlap with strict before and after comparisons,
 * so ranges that only touch do not count as overlapping.
 */
package com.bravario.car.model.item.gson;

import com.bravario.car.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * A sub class of Gson_MyCar, with some additional fields.
 */
public class Gson_Car extends Gson_MyCar {
	public int accept_rate;
	public int total_rate;
	public int responsive;
	/**
	 * Stored as 1 for favourite and 0 otherwise; isFavor and setFavor convert it to and from a
	 * boolean.
	 */
	public int favor;
	public List<CarComment> comment_list;
	
	public static class CarComment{
		public String content;
		public int rating;
		public String time;
		public String real_name;
		public String sex;
		
		@Override
		public String toString() {
			return "{ content:"+content+", rating:"+rating+", time:"+time+", real_name:"+real_name+"}";
		}
		
		/**
		 * Initial of real_name plus the honorific chosen by sex; a null or empty name gives a
		 * blank initial.
		 */
		public String getCommenter(){
			String sex_string = "先生";
			if(sex != null && sex.trim().equals("女"))
				sex_string = "女士";
			String name = real_name == null || real_name.length() == 0 ? " " : real_name;
			return name.substring(0, 1) + sex_string;
		}
	}
	
	/**
	 * Returns the first character of owner_name, or an empty string when the name is null or
	 * empty.
	 */
	public String getCarOwnerFirstName(){
		String name = owner_name == null ? "" : owner_name;
		if(name.length() > 0)
			return name.substring(0, 1);
		else
			return name;
	}
	
	/**
	 * Unlike getCommenter, an empty owner name gives the honorific alone, with no leading blank.
	 */
	public String getCarOwnerName(){
		String sex_string = "先生";
		if(sex != null && sex.trim().equals("女"))
			sex_string = "女士";
		return getCarOwnerFirstName() + sex_string;
	}
	
	@Override
	public String toString() {
		String mycar = super.toString();
		String car_comments = "";
		for(CarComment car_comment: comment_list) {
			car_comments += car_comment;
		}
		return "["+
			mycar +
			car_comments+
			"accept_rate:"+accept_rate+", responsive:"+responsive+", total_rate:"+total_rate+"]";
	}
	
	/**
	 * Keeps the order of getPhotos but drops entries that are null or empty after trimming.
	 */
	public ArrayList<String> getValidPhotos(){
		ArrayList<String> valid_photos = new ArrayList<String>();
		String[] photos = getPhotos();
		for(int i = 0 ; i < photos.length; i ++){
			if(photos[i] != null && photos[i].trim().length() > 0)
				valid_photos.add(photos[i]);
		}
		return valid_photos;
	}
	
	public boolean isFavor(){
		return favor == 1;
	}
	
	public void setFavor(boolean favored){
		favor = favored ? 1 : 0;
	}
	
    /**
     * Result codes returned by isDateRentable.
     */
    public static final int DATE_RENTABLE_FULLY 	 = 1;
    public static final int DATE_RENTABLE_PARTIALLY  = 2;
    public static final int DATE_RENTABLE_NO 		 = 3;
    
	/**
	 * Keeps the first two characters and the last one and puts four asterisks between them
	 * whatever the length, so "AB12345" becomes "AB****5"; car_no is expected to have at least two
	 * characters.
	 */
	public String getFormattedCarNo(){
		String formatted_carno = car_no;
		if(formatted_carno != null) {
			int len = formatted_carno.length();
			formatted_carno = formatted_carno.substring(0, 2) +  "****" + formatted_carno.substring(len-1, len);
		}
		return formatted_carno;
	}
	
	/**
	 * reg_time is parsed as a year and subtracted from the current year; a null reg_time returns
	 * the fallback 8.
	 */
	public int getAge(){
		int age = 8;
		if(reg_time != null) {
			Calendar cal = Calendar.getInstance();
			int car_reg_time = Integer.parseInt(reg_time);
			age = cal.get(Calendar.YEAR) - car_reg_time;
		}
		return age;
	}
	
	/**
	 * Returns the first rented range that overlaps the request widened by six hours each way.
	 * Returns null when no range overlaps or when rent_time_list is null.
	 */
	public Calendar[] getPeriodRentableConflict(Calendar start_time, Calendar end_time){
		
		// The widening is done on copies, so the caller's start_time and end_time are left
		// unchanged.
		Calendar start_time_expanded = Calendar.getInstance();
		Calendar end_time_expanded = Calendar.getInstance();
		start_time_expanded.setTime(start_time.getTime());
		end_time_expanded.setTime(end_time.getTime());
		// Example: a 10:00 to 12:00 request is tested as 04:00 to 18:00, so a rental from 16:00 to
		// 20:00 counts as a conflict.
		start_time_expanded.add(Calendar.HOUR_OF_DAY, -6);
		end_time_expanded.add(Calendar.HOUR_OF_DAY, 6);
		
		Calendar[] result = null;
		if(rent_time_list != null) {
			Calendar time_from, time_to;
			for(Time time: rent_time_list) {
				time_from = Utils.Time.calendarFrom(time.time_from);
				time_to = Utils.Time.calendarFrom(time.time_to);
				if(end_time_expanded.after(time_from) && start_time_expanded.before(time_to)){
					result = new Calendar[]{time_from, time_to};
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Starts from DATE_RENTABLE_NO, so a null available_time_list means the date is not rentable.
	 * The first available range that overlaps the day gives FULLY if it covers the whole day and
	 * PARTIALLY otherwise. Only after that is the first overlapping rental checked: it gives NO if
	 * it covers the whole day and PARTIALLY if it covers only part.
	 */
	public int isDateRentable(Calendar date){
		int available = DATE_RENTABLE_NO;
		if(available_time_list != null) {
			Calendar day_start = Calendar.getInstance();
			Calendar day_end = Calendar.getInstance();
			day_start.setTime(date.getTime());
			Utils.Time.setMidnight(day_start);
			day_end.setTime(date.getTime());
			Utils.Time.setMaxOfDay(day_end);
			Calendar time_from, time_to;
			for(Time time: available_time_list) {
				time_from = Utils.Time.calendarFrom(time.time_from);
				time_to = Utils.Time.calendarFrom(time.time_to);
				if(day_end.after(time_from) && day_start.before(time_to)){
					if(day_start.before(time_from) || day_end.after(time_to))
						available = DATE_RENTABLE_PARTIALLY;
					else
						available = DATE_RENTABLE_FULLY;
					break;
				}
			}
			// Example: a day that is fully available but has a rental from 14:00 to 16:00 drops to
			// PARTIALLY, while a rental spanning the whole day drops it to NO.
			if(available != DATE_RENTABLE_NO && rent_time_list != null){
				for(Time time: rent_time_list) {
					time_from = Utils.Time.calendarFrom(time.time_from);
					time_to = Utils.Time.calendarFrom(time.time_to);
					if(day_end.after(time_from) && day_start.before(time_to)){
						if(day_start.before(time_from) || day_end.after(time_to))
							available = DATE_RENTABLE_PARTIALLY;
						else
							available = DATE_RENTABLE_NO;
						break;
					}
				}
			}
		}
		return available;
	}
}
