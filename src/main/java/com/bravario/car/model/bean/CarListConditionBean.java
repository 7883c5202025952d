/*
 * Keeps the user's car search and filter choices, both as fields shown in the search form and as
 * values sent with the car list request. Pickup and return times are split into calendar parts by
 * setGetTime and setBackTime, and the string fields act as the set or unset flag. Multi-choice
 * filters such as car level and optional equipment are bitmasks, and single-choice ones are
 * indexes into string arrays. The get...Value methods translate these into request values, and
 * clearAll returns the form to its unlimited defaults.
 */
package com.bravario.car.model.bean;

import android.content.Context;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

import java.util.Calendar;

public class CarListConditionBean {
    /* 以下部分纯为显示用途 */
    public String store;
    public String get_time;
    public int get_year;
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
    public String price;
    /**
     * price_from 0 together with price_to 5000 means no price limit; getStringPrice and clearAll
     * rely on these same bounds.
     */
    public int price_from = 0;
    public int price_to = 5000;
    public String location;
    public String gear_box;
    public int gear_box_index = 0;
    public String car_level;
    /**
     * Bitmask: bit i selects entry i of items_carlevel, so 5 selects entries 0 and 2.
     */
    public int car_level_value = 0;
    public String brand;
    public String model;

    public String volume;
    public int volume_index = 0;
    public String carriable;
    public int carriable_index = 0;
    public String optional;
    /**
     * Bitmask over items_car_config, read the same way as car_level_value.
     */
    public int optional_value = 0;
    public String city;
    public double latitude;
    public double longitude;
    public String mileage;

    /* 以下部分为接口中需要的值 */
    // filter 对话框对应的储存值
    // 排序
    public int price_by_range_level;
    public boolean price_by_define;
    public int location_by_level;
    public int order_by_level;
    public int rent_period_index = 0;

    public int rating_by_level;


    public CarListConditionBean() {
    }

    /**
     * Copies only the filter indexes, bitmasks and price range; times, texts, location and sort
     * levels keep their defaults, and a null source leaves a default instance.
     */
    public CarListConditionBean(CarListConditionBean gson){
        if(gson != null){
            this.gear_box_index = gson.gear_box_index;
            this.volume_index = gson.volume_index;
            this.carriable_index = gson.carriable_index;
            this.optional_value = gson.optional_value;
            this.car_level_value = gson.car_level_value;
            this.price_from = gson.price_from;
            this.price_to = gson.price_to;
        }
    }

    public void setGetTime(Calendar cal) {
        get_year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so display code adds 1 to get_month and back_month.
        get_month = cal.get(Calendar.MONTH);
        get_day = cal.get(Calendar.DAY_OF_MONTH);
        get_hour = cal.get(Calendar.HOUR_OF_DAY);
        get_minute = cal.get(Calendar.MINUTE);
        get_time = Utils.Time.stringFrom(cal);
        Utils.Log.d("CarListConditionBean setGettime time:" +  get_time);
    }

    public void setBackTime(Calendar cal) {
        back_year = cal.get(Calendar.YEAR);
        back_month = cal.get(Calendar.MONTH);
        back_day = cal.get(Calendar.DAY_OF_MONTH);
        back_hour = cal.get(Calendar.HOUR_OF_DAY);
        back_minute = cal.get(Calendar.MINUTE);
        // Built by hand with unpadded numbers, so minute 7 prints as 7, not 07, and seconds are
        // fixed at 00.
        back_time = String.format("%d-%d-%d %d:%d:00", back_year, (back_month + 1), back_day, back_hour, back_minute);
        Utils.Log.d("CarListConditionBean setBackTime time:" +  back_time);
    }

    public void clearGetTime() {
        // Only the year and string are reset; getStringGetTime and getGet_time test get_time, so
        // the other parts are ignored until set again.
        get_year = 0;
        get_time = null;
    }

    public void clearBackTime() {
        back_year = 0;
        back_time = null;
    }

    public void clearAll() {
        // Resets the form fields and sort levels; model, city, coordinates, mileage,
        // price_by_range_level and price_by_define keep their values.
        store = null;

        get_time = null;
        get_year = 0;
        get_month = 0;
        get_day = 0;
        get_hour = 0;
        get_minute = 0;

        back_time = null;
        back_year = 0;
        back_month = 0;
        back_day = 0;
        back_hour = 0;
        back_minute = 0;

        price = null;
        price_from = 0;
        price_to = 5000;

        location = null;

        gear_box = null;
        gear_box_index = 0;

        car_level = null;
        car_level_value = 0;

        brand = null;

        volume = null;
        volume_index = 0;

        carriable = null;
        carriable_index = 0;

        optional = null;
        optional_value = 0;

        // 排序
        location_by_level = 0;
        order_by_level = 0;
        rating_by_level = 0;
        rent_period_index = 0;
    }

    public String getStringGetTime(Context context) {
        if (this.get_time == null) {
            return context.getString(R.string.search_nolimit);
        }
        return String.format(context.getString(R.string.new_date_format), get_year, (get_month + 1), get_day, get_hour, get_minute);
    }

    public String getStringBackTime(Context context) {
        if (this.back_time == null) {
            return context.getString(R.string.search_nolimit);
        }
        return String.format(context.getString(R.string.new_date_format), back_year, (back_month + 1), back_day, back_hour, back_minute);
    }

    public String getStringPrice(Context context) {
        String text;
        // Both bounds at their defaults give the no-limit text, only a lowered upper bound gives
        // the below summary, and only a raised lower bound gives the above summary, e.g. 200 to
        // 5000 shows above 200; anything else shows both bounds.
        if (this.price_from == 0 && this.price_to == 5000) {
            text = context.getString(R.string.search_nolimit);
        } else if (this.price_from == 0 && this.price_to < 5000) {
            text = String.format(context.getString(R.string.search_price_summary_below), this.price_to);
        } else if (this.price_from > 0 && this.price_to == 5000){
            text = String.format(context.getString(R.string.search_price_summary_above), this.price_from);
        } else {
            text = String.format(context.getString(R.string.search_price_summary_between), this.price_from, this.price_to);
        }
        return text;
    }

    public String getStringLocation(Context context) {
        return context.getString(R.string.search_nolimit);
    }

    // Auto
    public String getStringGearBox(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_car_gearbox_condition);
        // Expects gear_box_index to stay within the array; the same holds for the other index
        // lookups below.
        return items[gear_box_index];
    }

    // Large Car, ...
    public String getStringCarLevel(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_carlevel);
        String summary = "";
        int summaryCount = 0;
        // Only the first set bit contributes its label; a second set bit appends a space and the 等
        // marker once, and later bits add nothing, so value 5 gives items[0] followed by a space
        // and 等.
        for (int i = 0; i < items.length; i++) {
            int bitValue = car_level_value & (1 << i);
            if (bitValue > 0) {
                summaryCount++;
                if (summaryCount == 1) {
                    summary = items[i];
                } else if (summaryCount == 2) {
                    summary += ' ';
                    summary += '等';
                }
            }
        }
        if (summaryCount == 0) {
            summary = context.getString(R.string.search_nolimit);
        }
        return summary;
    }

    public String getStringBrand(Context context) {
        return brand == null ? context.getString(R.string.search_nolimit) : brand;
    }

    public String getStringVolume(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_car_volume_condition);
        return items[volume_index];
    }

    // No limit, ...
    public String getStringCarriable(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_car_carriable_condition);
        return items[carriable_index];
    }

    // GPS, ...
    public String getStringOptional(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_car_config);
        String summary = "";
        int summaryCount = 0;
        // Every set bit adds its label followed by a semicolon, so value 3 gives
        // items[0];items[1]; with a trailing semicolon.
        for (int i = 0; i < items.length; i++) {
            int bitValue = optional_value & (1 << i);
            if (bitValue > 0) {
                summaryCount++;
                summary += items[i];
                summary += ";";
            }
        }
        if (summaryCount == 0) {
            summary = context.getString(R.string.search_nolimit);
        }
        return summary;
    }

    /* 以下部分是condition接口使用的一些值 */
    // 排序
    public String getFilterPriceString(Context context) {
        String price;
        // A custom price range takes priority over the preset level index.
        if (price_by_define) {
            price = context.getString(R.string.filter_price_define);
        } else {
            String[] items = context.getResources().getStringArray(R.array.items_filter_price);
            price = items[price_by_range_level];
        }
        return price;
    }

    public String getFilterLocationString(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_filter_location);
        return items[location_by_level];
    }

    public String getFilterOrderString(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_filter_order);
        return items[order_by_level];
    }

    public String getOrderValue() {
        String value = "";
        // Levels 0 and 2 and any unlisted level give an empty sort key.
        switch (order_by_level) {
            case 1:
                value = "comment_rate";
                break;
            case 2:
                value = "";
                break;
            case 3:
                value = "price_per_day";
                break;
            case 4:
                value = "accept_rate";
                break;
            case 5:
                value = "publish_time";
                break;
            default:
                break;
        }

        return value;
    }

    public String getDistanceValue() {
        String value = "";
        // Distance levels 1 to 4 map to the request values 1, 2, 4 and 5; level 0 or any other
        // level sends an empty value.
        if (location_by_level == 1) {
            value = "1";
        } else if (location_by_level == 2) {
            value = "2";
        } else if (location_by_level == 3) {
            value = "4";
        } else if (location_by_level == 4) {
            value = "5";
        }
        return value;
    }

    public String getGearBoxValue() {
        String value = "";
        if (gear_box_index == 1) {
            value = "1";
        } else if (gear_box_index == 2) {
            value = "2";
        }
        return value;
    }


    public String getRentPeriodValue() {
        String value = "";
        // Only indexes 1 and 2 produce a value, 12 and 13 respectively; other indexes give an
        // empty string.
        if (rent_period_index == 1) {
            value = "12";
        } else if (rent_period_index == 2) {
            value = "13";
        }
        return value;
    }

    public String getCarLevelValue() {
        // The bitmask is sent as its decimal number, e.g. 5 for entries 0 and 2.
        String value = String.valueOf(car_level_value);
        Utils.Log.d("CarListConditionBean getCarLevelValue value:" + value);
        return value;
    }

    public String getCarriableValue() {
        String value = "";
        // Indexes 1 to 5 map to 2, 4, 5, 7 and 9; index 0 and others give an empty value.
        if (carriable_index == 1) {
            value = "2";
        } else if (carriable_index == 2) {
            value = "4";
        } else if (carriable_index == 3) {
            value = "5";
        } else if (carriable_index == 4) {
            value = "7";
        } else if (carriable_index == 5) {
            value = "9";
        }

        Utils.Log.d("CarListConditionBean getCarriableValue:" + value);

        return value;
    }

    public String getConfigValue() {
        String value = String.valueOf(optional_value);
        Utils.Log.d("CarListConditionBean getConfigValue:" + value);
        return value;
    }

    public String getVolumeValue() {
        // Unlike gearbox and carriable, the volume index itself is sent, including 0.
        String value = String.valueOf(volume_index);
        Utils.Log.d("CarListConditionBean getVolumeValue:" + value);
        return value;
    }

    public void setMilesByLevel(int level) {
        // The level is stored as text in mileage; getMilesString and getMilesLevel parse it back.
        this.mileage = String.valueOf(level);
    }

    public String getMilesString(Context context) {
        String[] items = context.getResources().getStringArray(R.array.items_car_miles);
        int index = 0;
        if (mileage != null) {
            try {
                // Level 1 maps to items[0]; null, unparseable or out-of-range levels also fall
                // back to items[0].
                index = Integer.parseInt(mileage) - 1;
            } catch (Exception e) {

            }
            if (index < 0 || index >= items.length) index = 0;
        }
        return items[index];
    }

    public int getMilesLevel() {
        int level = 1;
        if (mileage != null) {
            try {
                // Defaults to level 1 when mileage is null or not a number; any parsed number is
                // returned, even one outside the array range.
                level = Integer.parseInt(mileage);
            } catch (Exception e) {

            }
        }
        return level;
    }

    /* 以下部分是城市选择器 */

    public String getCityValue(Context context) {
        return TextUtils.isEmpty(city) ? context.getString(R.string.selector_city_title) : city;
    }

    public String getLocationValue(String gps) {
        // The passed gps text is only a fallback, returned when no location is set; getGet_time
        // and getBack_time follow the same pattern.
        if (TextUtils.isEmpty(location) == false) {
            gps = location;
        }
        return gps;
    }

    public String getGet_time(String gps){
        if (!TextUtils.isEmpty(get_time)) {
            gps = get_time;
        }
        return gps;
    }

    public String getBack_time(String gps) {
        if (!TextUtils.isEmpty(back_time)) {
            gps = back_time;
        }
        return gps;
    }

    public String getCondition(String whichCondition, Context mContext) {
        String condition;

        // Dispatches on the displayed title by comparing it with each title resource in turn; an
        // unmatched title gives the please-choose prompt.
        if (mContext.getString(R.string.search_carbrand_title).equals(whichCondition)) {
            condition = getStringBrand(mContext);
        } else if (mContext.getString(R.string.search_carlevel_title).equals(whichCondition)) {
            condition = getStringCarLevel(mContext);
        } else if (mContext.getString(R.string.car_gearbox).equals(whichCondition)) {
            condition = getStringGearBox(mContext);
        } else if (mContext.getString(R.string.car_volume).equals(whichCondition)) {
            condition = getStringVolume(mContext);
        } else if (mContext.getString(R.string.car_carriable).equals(whichCondition)) {
            condition = getStringCarriable(mContext);
        } else if (mContext.getString(R.string.car_config).equals(whichCondition)) {
            condition = getStringOptional(mContext);
        } else if (mContext.getString(R.string.filter_more_distance).equals(whichCondition)) {
            condition = getFilterLocationString(mContext);
        } else {
            condition = mContext.getString(R.string.str_please_choose);
        }
        return condition;
    }
}
