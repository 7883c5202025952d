/*
 * Holds a car's available and rented time ranges as two lists of Gson_MyCar.Time filled from JSON.
 * It also builds a debug string that joins the entries of each list.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

/**
 * 车辆的可用时间与出租时间列表
 */
public class Gson_MyCarTimeList {
    /**
     * 车辆可用时间, 对应的json字段: available_time_list
     */
    public List<Gson_MyCar.Time> available_time_list;

    /**
     * 车辆已出租时间, 对应的json字段: rent_time_list
     */
    public List<Gson_MyCar.Time> rent_time_list;

    /**
     * A null list prints as empty, and entries are joined with no separator, each using
     * Gson_MyCar.Time's own toString.
     */
    @Override
    public String toString() {
        String available = "";

        if (available_time_list != null) {
            for (Gson_MyCar.Time t : available_time_list) {
                available += t;
            }
        }

        String rent = "";

        if (rent_time_list != null) {
            for (Gson_MyCar.Time t : rent_time_list) {
                rent += t;
            }
        }

        return "{ available_time_list:" + available + ", rent_time_list:" + rent + " }";
    }
}
