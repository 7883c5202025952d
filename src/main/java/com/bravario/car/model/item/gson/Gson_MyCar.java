/*
 * Holds one car listing as parsed from JSON and converts its string-coded fields into display
 * text, numeric levels and flags, and back again. Spinner-style fields (gear box, volume, mileage,
 * seats) are stored as level strings that index Android string arrays. config is a decimal bit
 * mask of optional equipment, and photos is a ';'-separated list of up to eight slots. The
 * completion checks feed completedPercentage, and the rent-time config values index fixed 14-step
 * tables. The calendar logic tests a day against available_time_list and rent_time_list and
 * converts between day lists and contiguous Time ranges through Utils.Time.
 */
package com.bravario.car.model.item.gson;

import android.content.Context;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Gson_MyCar {	
	public String car_no;
	public String owner_phone;
	public String owner_name;
	public String driving_license;
	public String insurance;
	public String verify_status;
	public String description;
	public String how_get;
	public String model;
	public String brand;
	public String gear_box;
	public String mileage;
	public String volume;
	public String reg_time;
	public String carriable;
	public String config;
	public String photos;
	public int price_per_hour;
	public int price_per_day;
	public int price_per_week;
	public String city;
	public String location;
	public double longitude;
	public double latitude;
	public List<Time> available_time_list;
	
	public String sex;
	public String trust;
	public int rating;
	public int comment_count;
	
	public String rent_indicator;
	public String short_rent_config;
	public String long_rent_config;
	public String auto_accept;
	public String start_time;
	public String end_time;
	
	public List<Time> rent_time_list;
	
	@Override
	public String toString() {
		String timelist = "";
		if(available_time_list != null){
			for (Time time : available_time_list) {
				timelist += time;
			}	
		}

		String renttimelist = "";
		if(rent_time_list != null){
			for (Time time : rent_time_list) {
				renttimelist += time;
			}
		}
		
		return "{ car_no:" + car_no +
				", owner_phone:" + owner_phone + 
				", owner_name:" + owner_name + 
				", driving_license:" + driving_license + 
				", insurance:" + insurance +
				", verify_status:" + verify_status +
				", desciption:" + description + 
				", how_get:" + how_get + 
				", model:" + model + 
				", gear_box:" + gear_box + 
				", reg_time:" + reg_time + 
				", carriable:" + carriable + 
				", config:" + config + 
				", price_per_hour:" + price_per_hour +
				", price_per_day:" + price_per_day +
				", price_per_week:" + price_per_week +
				", city:" + city + 
				", location:" + location + 
				", longitude:" + longitude +
				", latitude:" + latitude + 
				", available_time_list:" + timelist +
				", rent_time_list:" + renttimelist +
				", trust" + trust + 
				", rent_indicator:" + rent_indicator +
				", short_rent_config:" + short_rent_config +
				", long_rent_config:" + long_rent_config + 
				", auto_accept:" + auto_accept +
				", start_time" + start_time + 
				", end_time:" + end_time + " }";
	}
	
	public boolean isGearBoxManual(){
		// Only the code "2" means manual; any other value, including null, does not.
		return (gear_box != null && gear_box.equals("2")); 
	}
	/**
	 * Level n maps to array entry n - 1, so gear_box "2" gives entry 1. Null, unparsable and
	 * out-of-range values all fall back to entry 0.
	 */
	public String getGearBoxString(Context context){
		String[] gearbox = context.getResources().getStringArray(R.array.items_car_gearbox);
		int pos = 0;
		if(gear_box != null){
			try{
				pos = Integer.parseInt(gear_box) - 1;
			}catch (Exception e) {
			}
			
			if(pos < 0 || pos >= gearbox.length){
				pos = 0;
			}
		}
		return gearbox[pos];
	}
	
	/**
	 * Returns the stored number as it is, or 1 when the value is null or unparsable. Unlike the
	 * string lookup, the result is not range-checked.
	 */
	public int getGearBoxLevel(){
		if(gear_box != null){
			try{
				return Integer.parseInt(gear_box);
			}catch (Exception e) {
			}
		}
		
		return 1;
	}
	
	public void setGearBoxByLevel(int level){
		gear_box = String.valueOf(level);
	}
	
	/**
	 * Uses the same lookup as the gear box: level n is entry n - 1, with entry 0 as the fallback.
	 */
	public String getVolumeString(Context context){
		String[] volume_str = context.getResources().getStringArray(R.array.items_car_volume);
		int pos = 0;
		if(volume != null){
			try{
				pos = Integer.parseInt(volume) - 1;
			}catch (Exception e) {
			}
			
			if(pos < 0 || pos >= volume_str.length){
				pos = 0;
			}
		}
		return volume_str[pos];
	}
	
	/**
	 * Defaults to 1 when the value is null or unparsable.
	 */
	public int getVolumeLevel(){
		if(volume != null){
			try{
				return Integer.parseInt(volume);
			}catch (Exception e) {
			}
		}
		
		return 1;
	}
		
	public void setVolumeByLevel(int level){
		volume = String.valueOf(level);
	}
	
	/**
	 * Uses the same level-to-entry rule as volume.
	 */
	public String getMilesString(Context context){
		String[] mileage_str = context.getResources().getStringArray(R.array.items_car_miles);
		int pos = 0;
		if(mileage != null){
			try{
				pos = Integer.parseInt(mileage) - 1;
			}catch (Exception e) {
			}
			
			if(pos < 0 || pos >= mileage_str.length){
				pos = 0;
			}
		}
		return mileage_str[pos];
	}
	
	public int getMilesLevel(){
		if(mileage != null){
			try{
				return Integer.parseInt(mileage);
			}catch (Exception e) {
			}
		}
		
		return 1;
	}
	
	public void setMilesByLevel(int level){
		mileage = String.valueOf(level);
	}

	/**
	 * Seat counts 2, 4, 5 and 7 map to entries 0 to 3. Any other non-null value, 9 included, gives
	 * entry 4, and null gives entry 0.
	 */
	public String getCarriableString(Context context){
		String[] carriable_str = 
				context.getResources().getStringArray(R.array.items_car_carriable);
		int pos = 0;
		if(carriable != null){
			if(carriable.equals("2")){
				pos = 0;
			}else if(carriable.equals("4")){
				pos = 1;
			}else if(carriable.equals("5")){
				pos = 2;
			}else if(carriable.equals("7")){
				pos = 3;
			}else{
				pos = 4;
			}
		}
		return carriable_str[pos];
	}
	
	/**
	 * Maps seat counts 2, 4, 5, 7 and 9 to levels 1 to 5. Null or an unknown count gives 3, which
	 * is five seats.
	 */
	public int getCarriableLevel(){
		int ret = 3;
		if(carriable != null){
			if(carriable.equals("2")){
				ret = 1;
			}else if(carriable.equals("4")){
				ret = 2;
			}else if(carriable.equals("5")){
				ret = 3;
			}else if(carriable.equals("7")){
				ret = 4;
			}else if(carriable.equals("9")){
				ret = 5;
			}
		}
		return ret;
	}
	
	/**
	 * Reverses getCarriableLevel. A level outside 1 to 5 stores five seats, which matches that
	 * method's default.
	 */
	public void setCarriableByLevel(int level){
		switch (level) {
		case 1:
			carriable = "2";
			break;
		case 2:
			carriable = "4";
			break;
		case 3:
			carriable = "5";
			break;
		case 4:
			carriable = "7";
			break;
		case 5:
			carriable = "9";
			break;
		default:
			carriable = "5";
			break;
		}
	}
	
	public static final int OPTIONAL_NAVIGATOR = 1;
	public static final int OPTIONAL_MP3 = 2;
	public boolean hasOptionalNavigator(){
		return hasOptionalByLevel(OPTIONAL_NAVIGATOR);
	}
	
	public boolean hasOptionalMP3(){
		return hasOptionalByLevel(OPTIONAL_MP3);
	}
	
	// config is a bit mask: level n is bit (n - 1)
	public boolean hasOptionalByLevel(int level){
		boolean ret = true;
		level -= 1;
		// For example, config "3" has bits 0 and 1 set, so levels 1 and 2 both return true. An
		// empty or unparsable config reads as having no options.
		if(config == null || config.length() <= 0){
			ret = false;
		} else {
			int opt = 0;
			try{
				opt = Integer.parseInt(config);
			}catch (Exception e) {
			}
			int bits = 1 << level;
			if((opt & bits) <= 0){
				ret = false;
			}
		} 
		return ret;
	}
	
	/**
	 * Sets bit level - 1 in the decimal config string. Level 2 on an empty config gives "2", and
	 * on "1" gives "3". An unparsable config is treated as 0 and overwritten.
	 */
	public void setOptionalByLevel(int level){
		level -= 1;
		if(config == null || config.length() <= 0){
			config = String.valueOf(1 << level);
		}else {
			int opt = 0;
			try{
				opt = Integer.parseInt(config);
			}catch (Exception e) {
			}
			config = String.valueOf(opt | (1 << level));
		} 
	}

	/**
	 * Clears bit level - 1, so level 1 on "3" gives "2". An empty config is left as it is.
	 */
	public void clearOptionalByLevel(int level){
		level -= 1;
		if(config == null || config.length() <= 0){
			
		}else {
			int opt = 0;
			try{
				opt = Integer.parseInt(config);
			}catch (Exception e) {
			}
			config = String.valueOf(opt & ~(1 << level));
		} 
	}
	
	/**
	 * Lists the name of each config array entry i whose level i + 1 is set, each followed by ';'.
	 * Config "3" yields the first two names.
	 */
	public String getOptionalString(Context context){
		String[] optional_str = 
				context.getResources().getStringArray(R.array.items_car_config);
		String ret = "";
		if(config == null || config.length() <= 0){
			
		} else {
			for (int i = 0; i < optional_str.length; i++) {
				if (hasOptionalByLevel(i + 1)) {
					ret += optional_str[i] + ";";
				}
			}
		}

		return ret;
	}
	
	public boolean hasNoConfig(){
		// Only null or exactly "0" count as having no config.
		return (config == null || config.equals("0"));
	}
	
	/**
	 * Returns the trimmed text before the first ';'. Returns null when photos is null, has no ';',
	 * or starts with ';'.
	 */
	public String getPhotoCover(){
		String ret = null;
		if(photos != null){
			int index = photos.indexOf(";");
			if(index > 0){
				ret = photos.substring(0, index).trim();
			}
		}
		return ret;
	}
	
	/**
	 * Splits photos into a fixed array of 8 slots, reading one ';'-terminated entry per slot. Text
	 * after the last ';' is not read, and slots beyond the entries found stay null. For example,
	 * "a.jpg;b.jpg;" gives "a.jpg", "b.jpg" and six nulls.
	 */
	public String[] getPhotos(){
		String[] ret = null;
		if(photos != null){
			ret = new String[8];
			String left = photos.trim();
			int last = 0;
			Utils.Log.d("GsonMyCar getPhotos photos:" + left);
			for(int i = 0; i < ret.length; i++){
				int index = left.indexOf(';');
				if(index < 0){
					break;
				}
				// last stays 0 because left is cut after each entry, so this test gives an empty
				// slot whenever the entry before the ';' is one character or shorter.
				ret[i] = (last >= index - 1)?"":
					left.substring(last, index).trim();
				index += 1;
				// Stops when the ';' was the last character; otherwise cuts the consumed entry off
				// the front of left.
				if (index == left.length()) {
					break;
				}
				left = left.substring(index).trim();
			}
		}
		return ret;
	}
	
	/**
	 * index must be 0 to 7. An empty photos value is first seeded with eight blank ';'-terminated
	 * slots, so getPhotos returns a non-null array. The array is then rejoined with every slot
	 * ending in ';' and nulls written as empty; setting slot 0 to "a" on empty photos gives
	 * "a;;;;;;;;".
	 */
	public void updatePhoto(int index, String value){
		if(photos == null || photos.length() == 0){
			photos = " ; ; ; ; ; ; ; ;";
		}
		String[] temp = getPhotos();
		temp[index] = value;
		photos = "";
		for(int i = 0; i < temp.length; i++){
			photos = photos + (temp[i] == null ? "" : temp[i]) + ";";
		}
		Utils.Log.d("GsonMyCar updatePhoto photos:" + photos);
	}
	
	public boolean isBasicCompleted(){
		// All six core fields must be non-null and non-empty.
		return (car_no != null && car_no.length() > 0 &&
				model != null && model.length() > 0 &&
				brand != null && brand.length() > 0 &&
				gear_box != null && gear_box.length() > 0 &&
				carriable != null && carriable.length() > 0 &&
				reg_time != null && reg_time.length() > 0);
	}
	
	public boolean isCoverCompleted(){
		String cover = getPhotoCover();
		return (cover != null && cover.length() > 0);
	}
	
	public boolean isLocationCompleted(){
		return (location != null && location.length() > 0);
	}
	
	public boolean isAuthenticationCompleted(){
		return (driving_license != null && driving_license.length() > 0 && 
				insurance != null && insurance.length() > 0);
	}
	
	public boolean isPriceCompleted(){
		// All three prices must be positive.
		return (price_per_day > 0 && 
				price_per_hour > 0 && 
				price_per_week > 0);
	}
	
	public boolean isDescCompleted(){
		return (description != null && description.length() > 0);
	}

	public boolean isHowGetCompleted(){
		return (how_get != null && how_get.length() > 0);
	}
	
	/**
	 * Counts seven separate checks, one point per item filled, and uses integer division, so 5 of
	 * 7 gives 500 / 7 = 71 and only all seven reach 100. idUrl comes from the caller. Driving
	 * license and insurance each count as their own item.
	 */
	public int completedPercentage(String idUrl){
		int total = 7;
		int completed = 0;
		if(isBasicCompleted()){
			completed++;
		}
		if(isLocationCompleted()){
			completed++;
		}
		if(idUrl != null && idUrl.length() > 0){
			completed++;
		}
		if(driving_license != null && driving_license.length() > 0){
			completed++;
		}
		if(insurance != null && insurance.length() > 0){
			completed++;
		}
		if(isPriceCompleted()){
			completed++;
		}
		if(isCoverCompleted()){
			completed++;
		}
		
		return completed * 100 / total;
	}
	
	public boolean isPassed() {
		// Matches "PASS" ignoring case, while getMyCarStatusInt compares in exact upper case.
		return (verify_status != null && 
				verify_status.equalsIgnoreCase("PASS"));
	}
	
	public boolean isTrust() {
		return (trust != null && 
				trust.equals("1"));
	}
	
	public void setTrust(boolean t) {
		if (t) {
			trust = "1";
		}else{
			trust = "0";
		}
	}
	
	/**
	 * Returns 0 for null or unknown, 1 for PENDING, 2 for PASS and 3 for REJECTED. The value
	 * indexes the four status strings in getMyCarStatusString, so both orders must stay aligned.
	 */
	public int getMyCarStatusInt(){
		int ret = 0;
		if(verify_status != null){
			if(verify_status.equals("PENDING")){
				ret = 1;
			}else if(verify_status.equals("PASS")){
				ret = 2;
			}else if(verify_status.equals("REJECTED")){
				ret = 3;
			}
		}
		return ret;
	}
	
	public String getMyCarStatusString(Context context) {
		int ret = getMyCarStatusInt();
		return context.getString(new int[] {
				R.string.mycar_status_idle,
				R.string.mycar_status_authing,
				R.string.mycar_status_pass,
				R.string.mycar_status_rejected }[ret]);
	}
	
	public boolean isRentable() {
		// A missing indicator counts as rentable; only null or "1" return true.
		return (rent_indicator == null || rent_indicator.equals("1"));
	}
	
	public void setRentable(boolean value) {
		rent_indicator = value ? "1" : "0";
	}
	
	public boolean isAutoAcceptEnabled() {
		return (auto_accept != null && auto_accept.equals("1"));
	}
	
	public void setAutoAcceptEnabled(boolean value) {
		auto_accept = value ? "1" : "0";
	}
	
	/**
	 * Parses short_rent_config and clamps it to 1 to 14 so it can index the 14-step tables. Null
	 * or unparsable values give 1.
	 */
	public int getRentTimeMinValue() {
		int ret = 1;
		if(short_rent_config != null){
			try{
				ret = Integer.parseInt(short_rent_config);
			}catch (Exception e) {
			}
			if(ret < 1){
				ret = 1;
			}
			if(ret > 14){
				ret = 14;
			}
		}
		return ret;
	}
	
	public void setRentTimeMinValue(int level){
		short_rent_config = String.valueOf(level);
	}
	
	/**
	 * Uses the same clamp as the minimum, but null or unparsable values give 14, the widest step.
	 */
	public int getRentTimeMaxValue() {
		int ret = 14;
		if(long_rent_config != null){
			try{
				ret = Integer.parseInt(long_rent_config);
			}catch (Exception e) {
			}
			if(ret < 1){
				ret = 1;
			}
			if(ret > 14){
				ret = 14;
			}
		}
		return ret;
	}
	
	public void setRentTimeMaxValue(int level){
		long_rent_config = String.valueOf(level);
	}
	
	/**
	 * Both values are one-based steps, so items_seekbar needs at least 14 entries to cover every
	 * value that can be stored.
	 */
	public String getRentTimeDurationString(Context context){
		String[] time_slot = context.getResources().getStringArray(R.array.items_seekbar);
		int min = getRentTimeMinValue();
		int max = getRentTimeMaxValue();
		String ret = time_slot[min - 1] + " - " + time_slot[max - 1];
		return ret;
	}
	
	/**
	 * The 14 hour values here line up with the 14 steps; for example, min 3 and max 9 give {4,
	 * 168}.
	 */
	public float[] getRentTimeDurationInHour(){
		float[] HOURS = new float[] {
			    1f, 2f, 4f, 8f,
			    24f, 48f, 72f,
			    120f, 168f, 336f, 
			    504f, 672f, 720f, 
			    2160f
			    };
		float[] ret = new float[2];
		int min = getRentTimeMinValue();
		int max = getRentTimeMaxValue();
		ret[0] = HOURS[min - 1];
		ret[1] = HOURS[max - 1];
		return ret;
	}
	
	public boolean isRentTimeDuarationAcceptable(final Calendar c1, final Calendar c2){
		boolean ret = false;
		int[] dhm = Utils.Time.calcOffset(c1, c2);
		// Turns the days, hours and minutes into hours, so 1 day 2 h 30 min becomes 26.5. That
		// total is then checked against the inclusive range.
		float hours = dhm[0] * 24f + dhm[1] + (float)dhm[2] / 60;
		float[] ranges = getRentTimeDurationInHour();
		ret = (hours >= ranges[0] && hours <= ranges[1]);
		return ret;
	}
	
	/**
	 * Returns a DATE_STATUS value for the span from the midnight to the end of date's day. The
	 * default 3 (unrentable) becomes 8 if any available range overlaps that span. The rent list is
	 * checked afterwards, so a rent overlap overrides this with 2, or with 1 when the rent range
	 * covers the whole day.
	 */
	public int getDateStatus(final Calendar date){
		int ret = 3;
		Calendar day_start = Calendar.getInstance();
		Calendar day_end = Calendar.getInstance();
		day_start.setTime(date.getTime());
		Utils.Time.setMidnight(day_start);
		day_end.setTime(date.getTime());
		Utils.Time.setMaxOfDay(day_end);
		
		if(available_time_list == null){
			ret = 3;
		}else{
			for (Time time : available_time_list) {
				Calendar time_from = Utils.Time.calendarFrom(time.time_from);
				Calendar time_to = Utils.Time.calendarFrom(time.time_to);
				// Two ranges overlap when the day ends after the range starts and starts before
				// the range ends.
				if(day_end.after(time_from) && 
						day_start.before(time_to)){
					ret = 8;
					break;
				}
			}
		}

		if (rent_time_list == null) {
			
		}else{
			// the first rent period overlapping the day decides the status
			for (Time time : rent_time_list) {
				Calendar time_from = Utils.Time.calendarFrom(time.time_from);
				Calendar time_to = Utils.Time.calendarFrom(time.time_to);
				if(day_end.after(time_from) && 
						day_start.before(time_to)){
					ret = 2;
					// The day counts as fully rented only when it neither starts before the range
					// nor ends after it.
					if((day_start.before(time_from) ||
							day_end.after(time_to))==false){
						ret = 1;
					}
					break;
				}
			}	
		}

		return ret;
	}
	
	public boolean isDateOnRenting(final Calendar date){
		boolean ret = false;
		int status = getDateStatus(date);
		ret = (status == DATE_STATUS_ONRENTING_FULLY || 
				status == DATE_STATUS_ONRENTING_PARTIALLY);
		return ret;
	}
	public static final int DATE_STATUS_ONRENTING_FULLY = 1;
	public static final int DATE_STATUS_ONRENTING_PARTIALLY = 2;
	public static final int DATE_STATUS_RENTABLE = 8;
	public static final int DATE_STATUS_SETAS_UNRENTABLE = 3;
	
	/**
	 * Splits a plate into its first character, its second character and the remainder, so "AB123"
	 * gives "A", "B" and "123". Input shorter than three characters gives null.
	 */
	public static String[] formatCarNo(String carno){
		String[] ret = null;
		if(carno != null && carno.length() >= 3){
			ret = new String[3];
			ret[0] = carno.substring(0, 1);
			ret[1] = carno.substring(1, 2);
			ret[2] = carno.substring(2);
			Utils.Log.d("Gson_MyCar formatMyCarNo" + 
					" ret0:" + ret[0] + 
					", ret1:" + ret[1] + 
					",ret2:" + ret[2]);			
		}
		return ret;
	}
	
	/**
	 * Merges dates into Time ranges and expects ascending order. A date exactly one day after
	 * from, with 0 hours and 0 minutes, extends the run, and from advances to it. Any other gap
	 * closes the range with time_to one day after the last date. Days D, D+1 and D+4 give D to D+2
	 * and D+4 to D+5. Null gives null, and an empty list gives an empty list.
	 */
	public List<Time> timeListFromDateList(List<Date> dateList){
		List<Time> ret = null;
		if(dateList != null){
			ret = new ArrayList<Time>();
			Calendar from = Calendar.getInstance();
			Calendar to = Calendar.getInstance();
			Time time = null;
			for (Date date : dateList) {
				Utils.Log.d("Gson_MyCar timeListFromDateList handle date:" + date);
				if(time == null){
					time = new Time();
					from.setTime(date);
					time.time_from = Utils.Time.stringFrom(from);
				}else{
					to.setTime(date);
					int[] offset = Utils.Time.calcOffset(from, to);
					Utils.Log.d("Gson_MyCar timeListFromDateList" + 
							" offset0:" + offset[0] + 
							", offset1:" + offset[1] + 
							", offset2:" + offset[2]);
					if(offset[0] == 1 &&
							offset[1] == 0 &&
							offset[2] == 0){
						from.add(Calendar.DAY_OF_MONTH, 1);
					}else{
						to.setTime(from.getTime());
						to.add(Calendar.DAY_OF_MONTH, 1);
						time.time_to = Utils.Time.stringFrom(to);
						ret.add(time);
						Utils.Log.d("Gson_MyCar timeListFromDateList add time:" + time);
						time = new Time();
						from.setTime(date);
						time.time_from = Utils.Time.stringFrom(from);
					}
				}
			}
			// Closes the last open range, which the loop itself never adds.
			if(time != null && time.time_to == null){
				to.setTime(from.getTime());
				to.add(Calendar.DAY_OF_MONTH, 1);
				time.time_to = Utils.Time.stringFrom(to);
				ret.add(time);
				Utils.Log.d("Gson_MyCar timeListFromDateList" +
						" add time finally:" + time);
			}
		}
		
		return ret;
	}
	
	/**
	 * Expands each range into one Date per day, from time_from up to and including time_to,
	 * keeping the time of day of time_from. Steps earlier than calCurrent, which is taken once as
	 * the current moment, are dropped. Null input gives null.
	 */
	public List<Date> dateListFromTimeList(List<Time> timeList){
		List<Date> ret = null;
		if(timeList != null){
			ret = new ArrayList<Date>();
			Calendar cal = Calendar.getInstance();
			Calendar calCurrent = Calendar.getInstance();
			for (Time time : timeList) {
				Utils.Log.d("Gson_MyCar dateListFromTimeList handle time:" + time);
				Calendar from = Utils.Time.calendarFrom(time.time_from);
				Calendar to = Utils.Time.calendarFrom(time.time_to);
				cal.setTime(from.getTime());
				while(cal.after(to) == false){
					if(cal.before(calCurrent) == false){
						ret.add(cal.getTime());
					}
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
		}
		return ret;
	}
	
	public static class Time {
		public String time_from;
		public String time_to;

		@Override
		public String toString() {
			return "{ time_from:" + time_from + ", time_to:" + time_to + " }";
		}
	}
}
