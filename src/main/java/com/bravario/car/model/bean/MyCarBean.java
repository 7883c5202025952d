/*
 * Holds one car listing as plain public fields and converts between the stored string codes and
 * the values screens show or edit. Level-style fields (gear box, volume, mileage, carriable, rent
 * duration) are kept as numeric strings: getters parse them with fallbacks and map them onto
 * string-array resources through a Context, and setters write the level back as a string. Photos
 * live in one semicolon-separated string, optional equipment in a decimal bit mask, and rentable
 * days in lists of Time ranges that the date helpers read and rebuild. Completeness checks feed
 * the progress counters. update and getUpdatedCar merge a partial bean in, treating null strings
 * and zero prices as unchanged.
 */
package com.bravario.car.model.bean;

import android.content.Context;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MyCarBean {
	/**
	 * These are passed to hasOptionalByLevel as levels, and that method shifts 1 by level-1. So
	 * level 1 tests bit 0x1 and level 2 tests bit 0x2; MP3's value 1<<1 equals 2, which is why it
	 * works as a level.
	 */
	public static final int OPTIONAL_NAVIGATOR = 1;
	public static final int OPTIONAL_MP3 = 1<<1;
	
	/**
	 * Codes returned by getDateStatus. A rented overlap replaces RENTABLE, and UNRENTABLE is the
	 * result when no range touches the day.
	 */
	public static final int DATE_STATUS_ONRENTING_FULLY = 1;
	public static final int DATE_STATUS_ONRENTING_PARTIALLY = 2;
	public static final int DATE_STATUS_SETAS_UNRENTABLE = 3;
	public static final int DATE_STATUS_RENTABLE = 8;
	
	/**
	 * getUpdatedCar always keeps this value from the receiver, and update never changes it;
	 * formatCarNo and getFormattedCarNo derive display forms from it.
	 */
	public String car_no;
	public String owner_phone;
  public String owner_name;
	public String sex;
	public String driving_license;
	public String insurance;
	public String verify_status;
	public String description;
	public String how_get;
	public String brand;
	public String model;
	/**
	 * A 1-based level string indexing items_car_gearbox; isGearBoxManual treats exactly "2" as
	 * manual.
	 */
	public String gear_box;
	public String volume;
	public String reg_time;
	public String carriable;
	public String mileage;
	public String config;
	/**
	 * Semicolon-separated slots, at most eight of which are read by getPhotos; the first slot is
	 * the cover.
	 */
	public String photos;
	/**
	 * Zero means unset: isPriceCompleted needs all three prices above zero, and the merge methods
	 * skip zero values.
	 */
	public int price_per_hour;
	public int price_per_day;
	public int price_per_week;
	public String city;
	public String location;
	public double longitude;
	public double latitude;
	public String area_type;
	public String service_type;
	public String trust;
	/**
	 * Each Time holds strings that Utils.Time.calendarFrom parses. getDateStatus and
	 * dateListFromTimeList read this list, and timeListFromDateList builds lists in the same form.
	 */
	public List<Time> available_time_list;
	public List<Time> rent_time_list;
	/**
	 * null counts as rentable in isRentable; only "1" counts otherwise.
	 */
	public String rent_indicator;
	/**
	 * Minimum rent duration as a level from 1 to 14, clamped on read by getRentTimeMinValue;
	 * long_rent_config holds the maximum the same way.
	 */
	public String short_rent_config;
	public String long_rent_config;
	public String auto_accept;	
	public String start_time;
	public String end_time;	

    public int comment_count;
    public int rating;
   
	/**
	 * @brief A time range with from time & to time.
	 */
	public static class Time {
		/**
		 * time_to stays null while timeListFromDateList is still extending a run, and that null is
		 * how it finds the last open range.
		 */
		public String time_from;
		public String time_to;
		@Override
		public String toString() {
			return "{ time_from:"+ time_from+ ", time_to:"+ time_to+ " }";
		}
	}
	
	@Override
	public String toString() {
		// Ranges are joined through Time.toString with no separator; a null list yields an empty
		// string.
		String timelist = "";
		if (available_time_list != null) {
			for (Time t : available_time_list)
				timelist += t;
		}
		
		String renttimelist = "";
		if (rent_time_list != null) {
			for (Time t : rent_time_list)
				renttimelist += t;
		}
		
		// sex, brand, volume, mileage, photos, area_type, service_type, comment_count and rating
		// are left out of this text.
		return "{ car_no:"+ car_no
				+ ", owner_phone:"+ owner_phone 
        + ", owner_name:" + owner_name
        + ", driving_license:"+ driving_license
				+ ", insurance:"+ insurance 
				+ ", verify_status:"+ verify_status 
				+ ", desciption:"+ description 
				+ ", how_get:"+ how_get 
				+ ", model:"+ model 
				+ ", gear_box:"+ gear_box 
				+ ", reg_time:"+ reg_time 
				+ ", carriable:"+ carriable 
				+ ", config:"+ config
				+ ", price_per_hour:"+price_per_hour
				+ ", price_per_day:"+price_per_day
				+ ", price_per_week:"+price_per_week
				+ ", city:"+ city
				+ ", location:"+ location
				+ ", longitude:"+ longitude
				+ ", latitude:"+ latitude
				+ ", available_time_list:"+ timelist
				+ ", rent_time_list:"+ renttimelist
        + ", trust" + trust
				+ ", rent_indicator:" + rent_indicator
				+ ", short_rent_config:" + short_rent_config
				+ ", long_rent_config:" + long_rent_config
				+ ", auto_accept:" + auto_accept
				+ ", start_time" + start_time
				+ ", end_time:" + end_time + " }";
	}
		
	/**
	 * @brief Check whether gear box of this car is Manual or not
	 */
	public boolean isGearBoxManual() {
		return ((gear_box != null) && (gear_box.equals("2")));// level 2 in array items_car_gearbox
	}
	
	/**
	 * @brief Get gear box as string and level of this car.
	 */
	public String getGearBoxString(Context context) {
		String[] gearboxes = context.getResources().getStringArray(R.array.items_car_gearbox);  
	
		// Index 0 is the fallback for a null level, an unparsable level (parseInt throws before
		// the decrement) and a level outside the array. For example, "3" gives index 2, while "0"
		// gives -1 and is reset to 0.
		int idx = 0;
		if (gear_box != null) {
			try {
				idx = Integer.parseInt(gear_box);
				idx -= 1;
			} catch (Exception e) {				
			}
			if (idx < 0 || idx >= gearboxes.length)
				idx = 0;// first item as default
		}
		
		return gearboxes[idx];
	}
	/**
	 * Returns the raw parsed number without clamping, so "0" or "99" comes back as is; 1 is the
	 * default only for null or unparsable text.
	 */
	public int getGearBoxLevel() {
		int level = 1;
		if (gear_box != null) {
			try {
				level = Integer.parseInt(gear_box);
			} catch (Exception e) {				
			}
		}
		
		return level;
	}
	/**
	 * No range check here; getGearBoxString clamps when it reads the value back.
	 */
	public void setGearBoxByLevel(int gearboxlevel) {
		gear_box = String.valueOf(gearboxlevel);
	}
	
	/**
	 * @brief Get volume as string and level of this car.
	 */
	public String getVolumeString(Context context) {
		String[] volumes = context.getResources().getStringArray(R.array.items_car_volume);  
	
		// Same level-to-index rule as getGearBoxString, using items_car_volume.
		int idx = 0;
		if (volume != null) {
			try {
				idx = Integer.parseInt(volume);
				idx -= 1;
			} catch (Exception e) {				
			}
			if (idx < 0 || idx >= volumes.length)
				idx = 0;// set level 1 as default
		}
		
		return volumes[idx];
	}
	/**
	 * Unclamped, with 1 as the fallback, like getGearBoxLevel.
	 */
	public int getVolumeLevel() {
		int level = 1;
		if (volume != null) {
			try {
				level = Integer.parseInt(volume);
			} catch (Exception e) {				
			}
		}
		
		return level;
	}
	public void setVolumeByLevel(int volumelevel) {
		volume = String.valueOf(volumelevel);
	}
	
	/**
	 * @brief Get miles as string and level of this car.
	 */
	public String getMilesString(Context context) {
		String[] miles = context.getResources().getStringArray(R.array.items_car_miles);  
	
		// Same level-to-index rule as getGearBoxString, using items_car_miles.
		int idx = 0;
		if (mileage != null) {
			try {
				idx = Integer.parseInt(mileage);
				idx -= 1;// levels start from 1
			} catch (Exception e) {				
			}
			if (idx < 0 || idx >= miles.length)
				idx = 0;// set level 1 as default
		}
		
		return miles[idx];
	}
	/**
	 * Unclamped, with 1 as the fallback, like getGearBoxLevel.
	 */
	public int getMilesLevel() {
		int level = 1;
		if (mileage != null) {
			try {
				level = Integer.parseInt(mileage);
			} catch (Exception e) {				
			}
		}
		
		return level;
	}
	public void setMilesByLevel(int mileslevel) {
		mileage = String.valueOf(mileslevel);
	}
	
	/**
	 * @brief Get carriable as string and level of this car.
	 */
	public String getCarriableString(Context context) {
		String[] carriables = context.getResources().getStringArray(R.array.items_car_carriable);
		
		// Maps seat counts "2", "4", "5" and "7" to positions 0 to 3, and any other non-null
		// value, including "9", to position 4. A null value stays at position 0, whereas
		// getCarriableLevel treats null as level 3.
		int idx = 0;
		if (carriable != null) {
			if (carriable.equals("2"))
				idx = 0;
			else if (carriable.equals("4"))
				idx = 1;
			else if (carriable.equals("5"))
				idx = 2;
			else if (carriable.equals("7"))
				idx = 3;
			else 
				idx = 4;
		}
		
		return carriables[idx];
	}
	/**
	 * @brief Get carriable level of this car for setting at next screen.
	 */
	public int getCarriableLevel() {
		// Level n stands for seat counts 2, 4, 5, 7 and 9 in order, the inverse of
		// setCarriableByLevel. Null or unrecognised values keep level 3, which is "5".
		int level = 3;// indicate 5 carriables
		if (carriable != null) {
			if (carriable.equals("2"))
				level = 1;
			else if (carriable.equals("4"))
				level = 2;
			else if (carriable.equals("5"))
				level = 3;
			else if (carriable.equals("7"))
				level = 4;
			else if (carriable.equals("9"))
				level = 5;
		}
		
		return level;
	}
	/**
	 * @brief Set the specified carriable to this car
	 *        param int @carriablelevel, the carriable level set by user
	 *        
	 */
	public void setCarriableByLevel(int carriablelevel) {
		// Any level outside 1 to 5 is stored as "5", so the setter always writes one of the five
		// known seat counts.
		switch (carriablelevel) {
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
			default:// default is 5 carriables
				carriable = "5";
				break;
		}
	}
	
	/**
	 * @brief the optional config of this car is a bit flag per item, 
	 * 	                   the items can be found at array items_car_config
	 */
	public boolean hasOptionalNavigator() {
		return hasOptionalByLevel(OPTIONAL_NAVIGATOR);
	}
	public boolean hasOptionalMP3() {
		return hasOptionalByLevel(OPTIONAL_MP3);
	}

	/**
	 * config is parsed as a decimal bit mask, and a non-numeric config gives mask 0. For example,
	 * config "3" has both level 1 (0x1) and level 2 (0x2); config "2" has only level 2. A null or
	 * empty config always returns false.
	 */
	public boolean hasOptionalByLevel(int optionallevel) {
		int index = optionallevel - 1;// navigator: 0x1, mp3: 0x2, 
		boolean has = false;
		if ((config != null) && ((config.length() > 0))) {
			int flag = 0;
			try {
				flag = Integer.parseInt(config);
			} catch (Exception e) {				
			}
			
			if ((flag & (1<<index)) > 0)// bit at @index must be 1
				has = true;
		}
		return has;
	}
	/**
	 * Non-numeric existing text is replaced by the parsed 0 plus the new bit. For example, config
	 * "1" with level 2 gives 1|2 = 3, stored as "3".
	 */
	public void setOptionalByLevel(int optionallevel) {
		int index = optionallevel - 1;// navigator: 0x1, mp3: 0x2, 
		
		if ((config != null) && ((config.length() > 0))) {
			int flag = 0;
			try {
				flag = Integer.parseInt(config);
			} catch (Exception e) {				
			}
			
			flag |= (1<<index);// bit at @index must be 1
			config = String.valueOf(flag);
		} else
			config = String.valueOf(1<<index);
	}
	/**
	 * A null or empty config is left as it is. For example, config "3" cleared at level 1 becomes
	 * 3 & ~1 = 2, stored as "2".
	 */
	public void clearOptionalByLevel(int optionallevel) {
		int index = optionallevel - 1;// navigator: 0x1, mp3: 0x2, 
		
		if ((config != null) && ((config.length() > 0))) {
			int flag = 0;
			try {
				flag = Integer.parseInt(config);
			} catch (Exception e) {				
			}
			
			flag &= ~(1<<index);// bit at @index must be 0
			config = String.valueOf(flag);
		}
	}
	/**
	 * Array position i is tested as level i+1, and each item present is appended with a trailing
	 * ";". For example, config "3" yields "first;second;" for the first two items.
	 */
	public String getOptionalString(Context context) {
		String s_optional = "";
		String[] opt_items = context.getResources().getStringArray(R.array.items_car_config);
		
		if ((config != null) && ((config.length() > 0))) {			
			for (int i=0; i<opt_items.length; i++) {
				if (hasOptionalByLevel(i+1))				
					s_optional += opt_items[i] +";"; 
			}
		}
		
		return s_optional;
	}
	
	/**
	 * Only null or exactly "0" counts as no config, so an empty string or "00" reports having one
	 * even though hasOptionalByLevel finds no bits in them.
	 */
	public boolean hasNoConfig() {
		return ((config == null) || (config.equals("0")));
	}

    /**
	 * @brief Operate photos of this car, the value can be filenames or http urls, 
	 * 	      the original value format is like "ABC.jpg;BCD.jpg;CDE.jpg;;;;;;"
	 */
	// Get cover photo
	public String getPhotoCover() {
		// Returns the trimmed text before the first ';', or null when there is no ';' or it sits
		// at position 0. For example, "ABC.jpg;BCD.jpg;" gives "ABC.jpg". The seed " ; ;..." gives
		// an empty string, which isCoverCompleted rejects.
		String ret = null;
		if (photos != null) {
			int idx = photos.indexOf(";");
			if (idx > 0)
				ret = photos.substring(0, idx).trim();
		}
		return ret;
	}
	
	// Get ACTUAL photos include empty element
	public String[] getPhotos() {
		// Returns null for a null photos string; otherwise always an array of eight, where slots
		// after the last parsed ';' stay null and text after the final ';' is dropped.
		String[] ret = null;
		if (photos != null) {
			ret = new String[8];// 8 photos at most
			int pos_prev_sep = 0;
			String s_tmp = photos.trim();
			Utils.Log.d("GsonMyCar getPhotos photos:" + s_tmp);
			// Each pass cuts at the first ';' of the trimmed remainder, so pos_prev_sep stays 0
			// and a ';' at position 0 or 1 yields "". For example, "A.jpg; ;B.jpg;" gives "A.jpg",
			// then ";B.jpg;" after the trim gives "", then "B.jpg". Then the ';' is last and the
			// loop stops, leaving slots 3 to 7 null.
			for (int idx = 0; idx<ret.length; idx++) {
				int pos_sep = s_tmp.indexOf(';');
				if (pos_sep < 0)
					break;
	
				ret[idx] = pos_prev_sep>=(pos_sep-1) ? "" : s_tmp.substring(pos_prev_sep, pos_sep).trim();
				if ((pos_sep + 1) == s_tmp.length())
					break;
	
				s_tmp = s_tmp.substring(pos_sep+1).trim();
			}
		}
		return ret;
	}
	
	/**
	 * A null or empty photos string is seeded with eight placeholder slots so getPhotos returns
	 * eight empty entries. An index outside 0 to 7 changes nothing.
	 */
	public void updatePhoto(int index, String photoInfo) {
		if ((photos == null) || (photos.length() == 0))
			photos = " ; ; ; ; ; ; ; ;";
		
		if ((index>=0) && (index<=7)) {
			String[] arrInfo = getPhotos();
			arrInfo[index] = photoInfo;
			
			// All eight slots are rewritten with null turned into "", so the result always ends
			// with eight ';'. For example, updating index 2 of the seed gives ";;X;;;;;;".
			photos = "";
			for (int i=0; i<arrInfo.length; i++) {
				photos += ((arrInfo[i] == null ? "" : arrInfo[i]) + ";");
			}
		}
	}
	
	/**
	 * Only checks that the eight fields are present and non-empty; their contents are not checked.
	 */
	public boolean isBasicCompleted() {
		return     (car_no != null) && (car_no.length() > 0)
				&& (model != null)  && (model.length() > 0)
				&& (brand != null) && (brand.length() > 0)
				&& (gear_box != null) && (gear_box.length() > 0)
				&& (carriable != null) && (carriable.length() > 0)
				&& (reg_time != null) && (reg_time.length() > 0)
				&& (volume != null) && (volume.length() > 0) 
				&& (mileage != null) && (mileage.length() > 0);
	}
	public boolean isCoverCompleted() {
		String cover = getPhotoCover();
		return (cover !=null) && (cover.length() > 0);
	}
	public boolean isLocationCompleted() {
		return (location != null) && (location.length() > 0);
	}
	public boolean isAuthenticationCompleted() {
		return   ((driving_license != null) && (driving_license.length() > 0))
			  && ((insurance != null) && (insurance.length() > 0));
	}
	/**
	 * All three prices must be positive; one zero price fails the whole check.
	 */
	public boolean isPriceCompleted() {
		return (price_per_day > 0) && (price_per_hour > 0) && (price_per_week > 0);
	}
	/**
	 * area_type "1" also needs service_type to convert to a positive number through
	 * Utils.stringToInt with 0 as its second argument. area_type "2" needs only city and location,
	 * and any other area_type, including null, is never complete.
	 */
	public boolean isServiceStyleCompleted() {
		boolean isCompleted = false;
		if("1".equals(area_type)) {
			isCompleted = Utils.stringToInt(service_type, 0) > 0 &&
					!TextUtils.isEmpty(city) &&
					!TextUtils.isEmpty(location);
		} else if("2".equals(area_type)) {
			isCompleted = !TextUtils.isEmpty(city) &&
					!TextUtils.isEmpty(location);
		}
		return isCompleted;
	}
	public boolean isDescCompleted() {
		return (description != null) && (description.length() > 0);
	}
	public boolean isHowGetCompleted() {
		return (how_get != null) && (how_get.length() > 0);
	}
	
	/**
	 * Seven checks each add one, and integer division truncates. For example, 3 of 7 gives 300/7 =
	 * 42 and 7 of 7 gives 100. Driving license and insurance count separately here, unlike
	 * isAuthenticationCompleted, which needs both.
	 */
	public int completedPercentage(String user_idUrl) {
		int total = 7;
		int completed = 0;
		
		// basic info:= brand + model + carno + gear_box + mileage + volume + carriable + reg_time
		if (isBasicCompleted())
			completed++;
		
		// location
		if (isLocationCompleted())
			completed++;
		
		// idUrl from user info
		if ((user_idUrl != null) && (user_idUrl.length() > 0))
			completed++;
		
		// driving license
		if ((driving_license != null) && (driving_license.length() > 0))
			completed++;
		
		// insurance
		if ((insurance != null) && (insurance.length() > 0))
			completed++;
		
		// prices per hour, day and week
		if (isPriceCompleted())
			completed++;
		
		// car picture: cover photo
         if (isCoverCompleted())
             completed++;
		
		int percentage = completed*100/total;
		return percentage;
	}
	
	/**
	 * Counts the same seven items as completedPercentage except that service style replaces
	 * location, and returns the raw count from 0 to 7.
	 */
	public int completedItem(String user_idUrl) {
		int completed = 0;
		
		// basic info:= brand + model + carno + gear_box + mileage + volume + carriable + reg_time
		if (isBasicCompleted())
			completed++;
		
		// service style
		if (isServiceStyleCompleted())
			completed++;
		
		// idUrl from user info
		if ((user_idUrl != null) && (user_idUrl.length() > 0))
			completed++;
		
		// driving license
		if ((driving_license != null) && (driving_license.length() > 0))
			completed++;
		
		// insurance
		if ((insurance != null) && (insurance.length() > 0))
			completed++;
		
		// prices per hour, day and week
		if (isPriceCompleted())
			completed++;
		
		// car picture: cover photo
         if (isCoverCompleted())
             completed++;
		
		return completed;
	}
	
   public boolean isPassed() {
      // Matches "PASS" in any letter case, while getMyCarStatusInt needs the exact upper-case
      // text, so "pass" passes here but maps to status 0 there.
      return (verify_status != null) && verify_status.equalsIgnoreCase("PASS");
   }

   /**
    * @brief Get Trust flag from this car.
    */
   public boolean isTrust() {

      // Only "1" means trusted; null and every other value mean not trusted.
      return  (trust != null) && trust.equals("1");
   }
   public void setTrust(boolean ctlTrust) {
      if (ctlTrust)
         trust = "1";
      else
         trust = "0";
   }
   
	/**
	 * @brief MyCar status int for items array 
	 */
   /*
    * 1< "PENDING": 待审核
      2< "PASS": 验证通过
      3< "REJECTED": 验证被驳回
      0< otherwise
    */
   public int getMyCarStatusInt() {
      // The result is used directly as an index into getMyCarStatusString's array, so it must stay
      // within 0 to 3; unrecognised or null status gives 0.
      int ret = 0;
      if ((verify_status != null)) {
         if ((verify_status.equals("PENDING")))
            ret = 1;
         else if ((verify_status.equals("PASS")))
            ret = 2;
         else if ((verify_status.equals("REJECTED")))
            ret = 3;
      }  
      
      return ret;
   }

   public String getMyCarStatusString(Context context) {
      // The order must match getMyCarStatusInt: 0 idle, 1 authing, 2 pass, 3 rejected.
      final int[] idStatus = {R.string.mycar_status_idle,
              R.string.mycar_status_authing,
              R.string.mycar_status_pass,
              R.string.mycar_status_rejected};
      int idx = getMyCarStatusInt();
      
      return context.getString(idStatus[idx]);
   }
   
   /**
    * @brief Check whether rentable for this car
    * @return BOOL
    */   
	public boolean isRentable() {
		// null counts as rentable here, unlike auto_accept, where null counts as disabled.
		return (rent_indicator == null) || (rent_indicator.equals("1"));
	}
	
	public void setRentable(boolean flag) {		
		rent_indicator =  flag ? "1" : "0";
	}	
	
	public boolean isAutoAcceptEnabled() {
		// Only "1" enables auto accept; null or any other value means off.
		return (auto_accept != null) && (auto_accept.equals("1"));
	}
	
	public void setAutoAcceptEnabled(boolean flag) {		
		auto_accept = flag ? "1" : "0";
	}
	
	/**
	 * @brief minimal rentable time duration level, from 1 to 14
	 * @return duration level
	 */
	public int getRentTimeMinValue() {
		// Defaults to 1 when the field is null or unparsable, and clamps into 1 to 14. For
		// example, "20" reads as 14 and "0" as 1.
		int value = 1;
		if (short_rent_config != null) {
			try {
				value = Integer.parseInt(short_rent_config);
			} catch (Exception e) {				
			}
			if (value < 1)
				value = 1;
			if (value > 14)
				value = 14;
		}
		
		return value;
	}
	
	/**
	 * Stored without clamping; getRentTimeMinValue clamps on read.
	 */
	public void setRentTimeMinValue(int minValue) {		
		short_rent_config = String.valueOf(minValue);
	}
	
	/**
	 * @brief maximal rentable time duration level, from 1 to 14
	 * @return duration level
	 */
	public int getRentTimeMaxValue() {
		// Defaults to 14 when null or unparsable, and clamps into 1 to 14 like the minimum.
		int value = 14;
		if (long_rent_config != null) {
			try {
				value = Integer.parseInt(long_rent_config);
			} catch (Exception e) {				
			}
			if (value < 1)
				value = 1;
			if (value > 14)
				value = 14;
		}
		
		return value;
	}
	
	public void setRentTimeMaxValue(int maxValue) {		
		long_rent_config = String.valueOf(maxValue);
	}
	
	/**
	 * The clamped levels index items_seekbar at level-1, so level 14 needs that array to have at
	 * least 14 entries.
	 */
	public String getRentTimeDurationString(Context context) {
		String[] s_Hours = context.getResources().getStringArray(R.array.items_seekbar); 

		int min = getRentTimeMinValue();
		int max = getRentTimeMaxValue();
		String s_duration = s_Hours[min-1] +" - " +s_Hours[max-1];
		return s_duration;
	}
	
	public float[] getRentTimeDurationInHour() {
		// Hour counts indexed by level-1. For example, level 1 is 1 hour, level 5 is 24, level 9
		// is 168 and level 14 is 2160.
		float[] Hours = {1,2,4,8,24,24*2,24*3,
			(5*24), (7*24), (2*7*24), (3*7*24), (4*7*24), (30*24), (3*30*24)};
		
		float[] s_duration = new float[2];
		int min = getRentTimeMinValue();// from 1
		int max = getRentTimeMaxValue();// to 14
		s_duration[0] = Hours[min-1];
		s_duration[1] = Hours[max-1];
		return s_duration;
	}
	
	public boolean isRentTimeDuarationAcceptable(Calendar from, Calendar to) {
		
		// At first, calculate rent hours between from time and to time
		int[] offset = Utils.Time.calcOffset(from, to);
		// The offset is read as days, hours and minutes. For example, {1, 2, 30} gives 24 + 2 +
		// 0.5 = 26.5 hours.
		float hours = offset[0] * 24.0f + offset[1] + (float)offset[2]/60;
		
		float[] rentTimeDuration = getRentTimeDurationInHour();
		
		// Both bounds are inclusive. With minimum level 5 and maximum level 9 the window is 24 to
		// 168 hours, so 26.5 hours is accepted and exactly 24 is too.
		final boolean isAcceptable = (hours >= rentTimeDuration[0]) && (hours <= rentTimeDuration[1]);
		
		return isAcceptable;
	}
	
	public int getDateStatus(Calendar cal) {
		// status, 1 fully rented, 2 partially rented 3 unrentable, 8 rentable
		int retval = DATE_STATUS_SETAS_UNRENTABLE;
		// Fresh Calendar instances receive cal's time, so the caller's Calendar is not moved to
		// midnight or end of day.
		Calendar day_start = Calendar.getInstance();
		Calendar day_end = Calendar.getInstance();
		day_start.setTime(cal.getTime());
        Utils.Time.setMidnight(day_start);
		day_end.setTime(cal.getTime());
        Utils.Time.setMaxOfDay(day_end);
		Calendar time_from, time_to;
		// Only the first available range overlapping the day matters. The overlap test is strict,
		// so a range ending exactly at the day's midnight does not count.
		if (available_time_list != null) {
			for (Time t : available_time_list) {
				time_from = Utils.Time.calendarFrom(t.time_from);
				time_to = Utils.Time.calendarFrom(t.time_to);
				// the day overlaps the available range
				if ((day_end.after(time_from)) && (day_start.before(time_to))) {
					retval = DATE_STATUS_RENTABLE;
					break;
				}				
			}
		}
		
		// Checked after the available list so a rented overlap always replaces RENTABLE or
		// UNRENTABLE. FULLY needs the range to cover the day from its midnight through
		// setMaxOfDay; for example, a range from that midnight to the next one qualifies.
		if (rent_time_list != null) {
			for (Time t : rent_time_list) {
				time_from = Utils.Time.calendarFrom(t.time_from);
				time_to = Utils.Time.calendarFrom(t.time_to);
				if ((day_end.after(time_from)) && (day_start.before(time_to))) {
					retval = DATE_STATUS_ONRENTING_PARTIALLY;
					if ((!day_start.before(time_from)) && (!day_end.after(time_to)))
						retval = DATE_STATUS_ONRENTING_FULLY;
					break;
				}				
			}
		}
		
		return retval;
	}
	
	public boolean isDateOnRenting(Calendar cal) {
		boolean retval = false;
		// True for either rented status; RENTABLE and UNRENTABLE days both give false.
		int daystatus = getDateStatus(cal);
		if ((daystatus == DATE_STATUS_ONRENTING_FULLY) || (daystatus == DATE_STATUS_ONRENTING_PARTIALLY))
			retval = true;
		
		return retval;
	}
	
   /**
    * @brief Split the Car No given by Car Owner into first char, second char and the rest.
    * @param myCarLic Car No.
    * @return array of the 3 parts, or null if the Car No is shorter than 3
    */
  public static String[] formatCarNo(String myCarLic) {
      String[] ret = null;

      // For example, "ABC123" splits into "A", "B" and "C123"; the first two parts are single
      // UTF-16 units.
      if ((myCarLic != null) && (myCarLic.length() >= 3)) {
          ret = new String[3];
          ret[0] = myCarLic.substring(0, 1); 
          ret[1] = myCarLic.substring(1, 2); 
          ret[2] = myCarLic.substring(2);
          Utils.Log.d("MyCarBean formatMyCarNo ret0:" + ret[0] 
          		+ ", ret1:" + ret[1] + ",ret2:" +ret[2]);
      }

      return ret;
  }
  
  /**
   * @brief Transfer list of Date to list of Time, merging consecutive days
   * @param rentables list of Date
   * @return list of Time
   */

  public List<Time> timeListFromDateList(List<Date> rentables) {
      // Expects dates in ascending order. A date joins the current run only if it is exactly 1
      // day, 0 hours and 0 minutes after the run's last date, so dates also need the same time of
      // day. For example, D, D+1, D+2 and D+5 give the ranges D to D+3 and D+5 to D+6. An empty
      // list gives an empty result, and null gives null.
      if (rentables == null) {
          return null;
      }

      List<Time> rentTimes = new ArrayList<Time>();
      // cal_from tracks the last date of the open run, and cal_to is reused for the offset test
      // and for building each range end.
      Calendar cal_from = Calendar.getInstance();
      Calendar cal_to = Calendar.getInstance();     
      Time t = null;
      for (Date date : rentables) {
          Utils.Log.d("MyCarBean timeListFromDateList handle date:" + date);    
          if (t == null) {
              t = new Time();
              cal_from.setTime(date);
              t.time_from = Utils.Time.stringFrom(cal_from);                    
          } else {
  			cal_to.setTime(date);
              int[] offset = Utils.Time.calcOffset(cal_from, cal_to);
              Utils.Log.d("MyCarBean timeListFromDateList offset0:" + offset[0] + ", offset1:" 
                      + offset[1] + ", offset2:" + offset[2]);
              if ((offset[0] == 1) && (offset[1] == 0) && (offset[2] == 0)) {
                  // Advancing by one day equals the new date here, because the offset test has
                  // just shown they are exactly one day apart.
                  cal_from.add(Calendar.DATE, 1);
              } else {
                  cal_to.setTime(cal_from.getTime()); // end of range is the day after the last day
                  cal_to.add(Calendar.DATE, 1);
                  t.time_to = Utils.Time.stringFrom(cal_to); 
                  rentTimes.add(t);
                  Utils.Log.d("MyCarBean timeListFromDateList add time:" + t);      
                  
                  // prepare for next handing
                  t = new Time();
                  cal_from.setTime(date);
                  t.time_from = Utils.Time.stringFrom(cal_from);                    
              }                
          }            
      }                 
      
      // Close the last open range
      if ((t != null) && (t.time_to == null)) {
          cal_to.setTime(cal_from.getTime());
          cal_to.add(Calendar.DATE, 1);
          t.time_to = Utils.Time.stringFrom(cal_to); 
          rentTimes.add(t);
          Utils.Log.d("MyCarBean timeListFromDateList add time finally:" + t);      
      }
      
      return rentTimes;
  }
   
  /**
   * @brief Transfer list of Time to list of Date with available_time_list
   * @return list of Rentables
   */
  public List<Date> dateListFromTimeList() {
	  
	  // Returns null rather than an empty list when no available ranges are set.
	  if (available_time_list == null) {
		  return null;
	  }
	  
	  List<Date> availableDates = new ArrayList<Date>();
	  // One Calendar is reused for every range; getTime returns a new Date each time, so the list
	  // entries do not share state.
	  Calendar cal = Calendar.getInstance();
      Calendar today = Calendar.getInstance();
      Utils.Time.setMidnight(today);
      
      Iterator<Time> iter = available_time_list.iterator();
      while (iter.hasNext()) {
          Time t = iter.next();
          Utils.Log.d("MyCarBean dateListFromTimeList handle time:" + t);

          Calendar from = Utils.Time.calendarFrom(t.time_from);
          Calendar to = Utils.Time.calendarFrom(t.time_to);
          
          cal.setTime(from.getTime());
          // Walks day by day from time_from up to and including a day that falls exactly on
          // time_to. Days before today's midnight are skipped but still stepped over.
          while (cal.after(to) == false) {
          	  // skip dates before today
        	  if (cal.before(today) == false) {
        		  availableDates.add(cal.getTime());        		  
        	  }
              cal.add(Calendar.DATE, 1);
          }     
      }   
      
      return availableDates;
  }
  
    public String getPricePerDay() {
        // Builds the text from a fixed escaped prefix, the integer price and a fixed escaped unit,
        // with no resource lookup, unlike getPricePerDay(Context).
        return "\uffe5" + price_per_day + "/\u5929";
    }

    public String getPricePerWeek() {
        return "\uffe5" + price_per_week + "/\u5468";
    }
    public String getPricePerHour() {
        return "\uffe5" + price_per_hour + "/\u65f6";
    }
    public String getCommentCount() {
        return comment_count + "\u6761\u8bc4\u8bba";
    }

    public boolean isShowCommentMore() {
        // True only for two or more comments.
        return comment_count > 1;
    }

    /**
     * String concatenation prints a null brand, model or car number as "null".
     */
    public String getCarNameBrandCarno() {
        // format: brand model masked-car-no
        return brand + " " + model + " " + String.format("%1$s", getFormattedCarNo());
    }

    /**
     * Returns "" when brand is null, and appends model only when it is non-empty.
     */
    public String getBrandModel() {
        String brandModel = "";
        if (brand != null) {
            if (model != null && !model.isEmpty()) {
                brandModel = brand + " " + model;
            } else {
                brandModel = brand;
            }
        }
        return brandModel;
    }

    /**
     * Keeps the first two characters and the last one. For example, "ABC1234" becomes "AB****4"; a
     * null car_no is returned as null.
     */
    public String getFormattedCarNo() {
        String carNo = this.car_no;
        if (carNo != null) {
            int carNoLength = carNo.length();
            carNo = carNo.substring(0, 2) + "****"
                    + carNo.substring(carNoLength - 1, carNoLength);
        }
        return carNo;
    }

    /**
     * Same prefix as getPricePerDay(), but the unit comes from the mycar_price_daily_unit
     * resource.
     */
    public String getPricePerDay(Context context) {
        return "\uffe5" + this.price_per_day
                + context.getString(R.string.mycar_price_daily_unit);
    }

    /**
     * Builds a new bean and leaves both inputs unchanged. car_no always comes from this bean,
     * strings come from updateInfo unless null, and prices come from updateInfo unless zero, so a
     * price cannot be reset to 0 this way. The time lists, comment_count and rating are not
     * copied, so the result holds null lists and zero counts.
     */
    public MyCarBean getUpdatedCar(MyCarBean updateInfo) {
    	MyCarBean updatedCar = new MyCarBean();
    	updatedCar.car_no = this.car_no;
    	
		if (updateInfo.owner_phone == null)
			updatedCar.owner_phone = this.owner_phone;
		else
			updatedCar.owner_phone = updateInfo.owner_phone;
		
		if (updateInfo.owner_name == null)
			updatedCar.owner_name = this.owner_name;
		else
			updatedCar.owner_name = updateInfo.owner_name;
		
		if (updateInfo.sex == null)
			updatedCar.sex = this.sex;
		else
			updatedCar.sex = updateInfo.sex;
		
		if (updateInfo.driving_license == null)
			updatedCar.driving_license = this.driving_license;
		else
			updatedCar.driving_license = updateInfo.driving_license;
		
		if (updateInfo.insurance == null)
			updatedCar.insurance = this.insurance;
		else
			updatedCar.insurance = updateInfo.insurance;
		
		if (updateInfo.verify_status == null)
			updatedCar.verify_status = this.verify_status;
		else
			updatedCar.verify_status = updateInfo.verify_status;
		
		if (updateInfo.description == null)
			updatedCar.description = this.description;
		else
			updatedCar.description = updateInfo.description;
		
		if (updateInfo.how_get == null)
			updatedCar.how_get = this.how_get;
		else
			updatedCar.how_get = updateInfo.how_get;
		
		if (updateInfo.photos == null)
			updatedCar.photos = this.photos;
		else
			updatedCar.photos = updateInfo.photos;
		
		if (updateInfo.brand == null)
			updatedCar.brand = this.brand;
		else
			updatedCar.brand = updateInfo.brand;
		
		if (updateInfo.model == null)
			updatedCar.model = this.model;
		else
			updatedCar.model = updateInfo.model;
		
		if (updateInfo.gear_box == null)
			updatedCar.gear_box = this.gear_box;
		else
			updatedCar.gear_box = updateInfo.gear_box;
		
		if (updateInfo.volume == null)
			updatedCar.volume = this.volume;
		else
			updatedCar.volume = updateInfo.volume;
		
		if (updateInfo.reg_time == null)
			updatedCar.reg_time = this.reg_time;
		else
			updatedCar.reg_time = updateInfo.reg_time;
		
		if (updateInfo.carriable == null)
			updatedCar.carriable = this.carriable;
		else
			updatedCar.carriable = updateInfo.carriable;
		
		if (updateInfo.mileage == null)
			updatedCar.mileage = this.mileage;
		else
			updatedCar.mileage = updateInfo.mileage;
		
		if (updateInfo.config == null)
			updatedCar.config = this.config;
		else
			updatedCar.config = updateInfo.config;		
		
		if (updateInfo.price_per_hour == 0)
			updatedCar.price_per_hour = this.price_per_hour;
		else
			updatedCar.price_per_hour = updateInfo.price_per_hour;

		if (updateInfo.price_per_day == 0)
			updatedCar.price_per_day = this.price_per_day;
		else
			updatedCar.price_per_day = updateInfo.price_per_day;
		
		if (updateInfo.price_per_week == 0)
			updatedCar.price_per_week = this.price_per_week;
		else
			updatedCar.price_per_week = updateInfo.price_per_week;

		if (updateInfo.city == null)
			updatedCar.city = this.city;
		else
			updatedCar.city = updateInfo.city;
		
		// Coordinates follow location as one unit: a non-null location brings its longitude and
		// latitude even when they are 0.
		if (updateInfo.location == null) {
			updatedCar.location = this.location;
			updatedCar.longitude = this.longitude;
			updatedCar.latitude = this.latitude;
		} else {
			updatedCar.location = updateInfo.location;
			updatedCar.longitude = updateInfo.longitude;
			updatedCar.latitude = updateInfo.latitude;
		}

		if (updateInfo.area_type == null)
			updatedCar.area_type = this.area_type;
		else
			updatedCar.area_type = updateInfo.area_type;
		if (updateInfo.service_type == null)
			updatedCar.service_type = this.service_type;
		else
			updatedCar.service_type = updateInfo.service_type;
		if (updateInfo.trust == null)
			updatedCar.trust = this.trust;
		else
			updatedCar.trust = updateInfo.trust;
		if (updateInfo.rent_indicator == null)
			updatedCar.rent_indicator = this.rent_indicator;
		else
            updatedCar.rent_indicator = updateInfo.rent_indicator;
		if (updateInfo.short_rent_config == null)
			updatedCar.short_rent_config = this.short_rent_config;
		else
			updatedCar.short_rent_config = updateInfo.short_rent_config;
		if (updateInfo.long_rent_config == null)
			updatedCar.long_rent_config = this.long_rent_config;
		else
			updatedCar.long_rent_config = updateInfo.long_rent_config;
		if (updateInfo.auto_accept == null)
			updatedCar.auto_accept = this.auto_accept;
		else
			updatedCar.auto_accept = updateInfo.auto_accept;
		if (updateInfo.start_time == null)
			updatedCar.start_time = this.start_time;
		else
			updatedCar.start_time = updateInfo.start_time;
		if (updateInfo.end_time == null)
			updatedCar.end_time = this.end_time;
		else
			updatedCar.end_time = updateInfo.end_time;
		return updatedCar;
	}

    /**
     * The in-place form of getUpdatedCar with the same null and zero rules; car_no, both time
     * lists, comment_count and rating are left untouched.
     */
    public void update(MyCarBean updateInfo) {
		if (updateInfo.owner_phone != null)
			owner_phone = updateInfo.owner_phone;
		
		if (updateInfo.owner_name != null)
			owner_name = updateInfo.owner_name;
		
		if (updateInfo.sex != null)
			sex = updateInfo.sex;
		
		if (updateInfo.driving_license != null)
			driving_license = updateInfo.driving_license;
		
		if (updateInfo.insurance != null)
			insurance = updateInfo.insurance;
		
		if (updateInfo.verify_status != null)
			verify_status = updateInfo.verify_status;
		
		if (updateInfo.description != null)
			description = updateInfo.description;
		
		if (updateInfo.how_get != null)
			how_get = updateInfo.how_get;
		
		if (updateInfo.photos != null)
			photos = updateInfo.photos;
		
		if (updateInfo.brand != null)
			brand = updateInfo.brand;
		
		if (updateInfo.model != null)
			model = updateInfo.model;
		
		if (updateInfo.gear_box != null)
			gear_box = updateInfo.gear_box;
		
		if (updateInfo.volume != null)
			volume = updateInfo.volume;
		
		if (updateInfo.reg_time != null)
			reg_time = updateInfo.reg_time;
		
		if (updateInfo.carriable != null)
			carriable = updateInfo.carriable;
		
		if (updateInfo.mileage != null)
			mileage = updateInfo.mileage;
		
		if (updateInfo.config != null)
			config = updateInfo.config;
		
		if (updateInfo.price_per_hour != 0)
			price_per_hour = updateInfo.price_per_hour;
		
		if (updateInfo.price_per_day != 0)
			price_per_day = updateInfo.price_per_day;
		
		if (updateInfo.price_per_week != 0)
			price_per_week = updateInfo.price_per_week;
		
		if (updateInfo.city != null)
			city = updateInfo.city;
		
		// As in getUpdatedCar, longitude and latitude are replaced only together with a non-null
		// location.
		if (updateInfo.location != null) {
			location = updateInfo.location;
			longitude = updateInfo.longitude;
			latitude = updateInfo.latitude;
		}
		

		if (updateInfo.area_type != null)
			area_type = updateInfo.area_type;
		if (updateInfo.service_type != null)
			service_type = updateInfo.service_type;
		if (updateInfo.trust != null)
			trust = updateInfo.trust;
		if (updateInfo.rent_indicator != null)
			rent_indicator = updateInfo.rent_indicator;
		if (updateInfo.short_rent_config != null)
			short_rent_config = updateInfo.short_rent_config;
		if (updateInfo.long_rent_config != null)
            long_rent_config = updateInfo.long_rent_config;
		if (updateInfo.auto_accept != null)
            auto_accept = updateInfo.auto_accept;
		if (updateInfo.start_time != null)
            start_time = updateInfo.start_time;
		if (updateInfo.end_time != null)
            end_time = updateInfo.end_time;
    }
}
