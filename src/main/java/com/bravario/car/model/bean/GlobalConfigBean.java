/*
 * Holds global settings sent by the server: version, booking and service values, insurance
 * switches, and lists of cities, rental categories and time-split pricing entries. Each City lists
 * its locations and stores. The lookup methods walk city_list or timing_list and match by city
 * name, store name or Timing.value. handlePictureUrl trims photo fields in place, so a photo read
 * before that call may still hold several entries.
 */
package com.bravario.car.model.bean;

import android.text.TextUtils;

import java.util.List;

public class GlobalConfigBean {
    public int server_version;
    public int booking_advanced;
    public String custom_service;
    public String insurer_switch_ind;
    public int base_insurer_amount;
    public List<City> city_list;
    public String tip_ind;
    public List<Category> category_list;
    public List<Timing> timing_list;
    public String open_from;// 开始营业时间
    public String open_to;// 结束营业时间

    public static class Category {
        public String title;
        public String value;
        public int size;
        public String slogan;
        public String photo;
        public String area_type;
    }

    public static class Timing {
        public String title;
        public String value;
        public String slogan;
        public String photo;
        public String area_type;
        public String power_type;
        public double price;
        public double discount;
        public double nightfee;//夜间费用
        public double weekendfee;//周末费用
        public double per_mile_fee;//每公里收费

        public String toString() {
            return "{ " + "title:" + title
                    + ", slogan:" + slogan + "}";
        }
    }

    public static class City {
        public String city;
        public List<Location> location_list;
        public List<StoreBean> store_list;

        public String toString() {
            String location_list_str = "";
            for (Location location : location_list)
            {
                location_list_str = location_list_str + location;
            }
            return "{ " + "city:" + city
                    + ", location_list:" + "[" + location_list_str + "]" + "}";
        }
    }

    public static class Location {
        public String location;
        public double longitude;
        public double latitude;
        public String assistant;

        public String toString() {
            return "{ " + "location:" + location + ", longitude:" + longitude
                    + ", latitude:" + latitude + ", assistant:" + assistant + "}";
        }
    }

    /**
     * Prints only the version, service, insurance and city fields; categories, timings and opening
     * hours are left out. A null city_list prints as empty brackets.
     */
    public String toString() {
        String city_list_str = "";
        if (city_list != null) {
            for (City city : city_list) {
                city_list_str = city_list_str + city;
            }
        }
        return "{ " + "server_version:" + server_version
                + ", custom_service:" + custom_service
                + ", insurer_switch_ind:" + insurer_switch_ind
                + ", base_insurer_amount:" + base_insurer_amount
                + ", city_list:[" + city_list_str + "]}";
    }

    /**
     * True only when insurer_switch_ind is exactly "0"; null or any other value gives false.
     */
    public boolean isBasicInsuranceByDays() {
        return insurer_switch_ind != null && insurer_switch_ind.equals("0");
    }

    /**
     * Keeps the text before the first ';' in each photo, so "a.jpg;b.jpg" becomes "a.jpg". The cut
     * happens only when the index is above 0, so a ';' at position 0, or no ';' at all, leaves the
     * photo unchanged.
     */
    public void handlePictureUrl() {
        if (category_list != null) {
            for (Category category : category_list) {
                int length = category.photo.indexOf(";");
                if (length > 0) {
                    category.photo = category.photo.substring(0, length);
                }
            }
        }

        if (timing_list != null) {
            for (Timing timing : timing_list) {
                int length = timing.photo.indexOf(";");
                if (length > 0) {
                    timing.photo = timing.photo.substring(0, length);
                }
            }
        }

    }

    /**
     * Returns the first City whose name equals the argument, or null when nothing matches or the
     * name is null or empty.
     */
    public City getCity(String name) {
        City ret = null;
        if (!TextUtils.isEmpty(name)) {
            for (City city : city_list) {
                if (name.equals(city.city)) {
                    ret = city;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Searches each city's store_list in order and stops at the first store whose getStore()
     * equals the name. Unlike getCity, it never returns null: a missing or empty name, or no
     * match, yields a new empty StoreBean.
     */
    public StoreBean getStore(String name) {
        StoreBean ret = null;
        if (!TextUtils.isEmpty(name)) {
            for (City city : city_list) {
                // The flag carries the inner break out to the city loop, so later cities are not
                // searched.
                boolean found = false;
                for (StoreBean store : city.store_list) {
                    if (name.equals(store.getStore())) {
                        ret = store;
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
            }
        }
        if (ret == null) {
            ret = new StoreBean();
        }
        return ret;
    }

    /**
     * Returns the discount of the first Timing whose value equals checkName, and 1 when checkName
     * is empty or nothing matches.
     */
    public double getTimeSplitDiscount(String checkName) {
        double ret = 1;
        if (!TextUtils.isEmpty(checkName)) {
            for (Timing timing : timing_list) {
                if (checkName.equals(timing.value)) {
                    ret = timing.discount;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Uses the same lookup as getTimeSplitDiscount but reads nightfee, and falls back to 0 instead
     * of 1.
     */
    public double getTimeSplitNightFee(String checkName) {
        double ret = 0;
        if (!TextUtils.isEmpty(checkName)) {
            for (Timing timing : timing_list) {
                if (checkName.equals(timing.value)) {
                    ret = timing.nightfee;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Weekend fee found by the same value match, or 0 when there is none.
     */
    public double getTimeSplitWeekendFee(String checkName) {
        double ret = 0;
        if (!TextUtils.isEmpty(checkName)) {
            for (Timing timing : timing_list) {
                if (checkName.equals(timing.value)) {
                    ret = timing.weekendfee;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Per-kilometre fee found by the same value match, or 0 when there is none.
     */
    public double getTimeSplitPermileFee(String checkName) {
        double ret = 0;
        if (!TextUtils.isEmpty(checkName)) {
            for (Timing timing : timing_list) {
                if (checkName.equals(timing.value)) {
                    ret = timing.per_mile_fee;
                    break;
                }
            }
        }
        return ret;
    }
}
